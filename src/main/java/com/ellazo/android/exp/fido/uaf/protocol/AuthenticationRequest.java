/*
 * Models the authentication request message. The two-argument constructor starts a header with op
 * Auth, setChallenge stores a Base64URL challenge, and validate checks header, challenge and
 * policy before the request is used. JSON goes in and out as an array holding one request, so
 * fromJSON copies the first element's fields into this object.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

public class AuthenticationRequest implements UAFObject {
	private OperationHeader header;
	private String challenge;
	private Transaction[] transaction;
	private Policy policy;
	
	private final int challengeMaxSize=64;
	private final int challengeMinSize=8;
	
	public AuthenticationRequest() {	
	}

	public AuthenticationRequest(int major, int minor) {
        this.header = new OperationHeader();
        this.header.setVersion(major, minor);
        this.header.setOp("Auth");
	}
	
	@Override
	public void fromJSON(String json) {
		// Only element 0 is read, so further elements are ignored and an empty array fails with an
		// index error.
		AuthenticationRequest[] arr = GJson.gson.fromJson(json, AuthenticationRequest[].class);
		AuthenticationRequest instance = arr[0];
		this.header = instance.getHeader();
		this.challenge = instance.getChallenge();
		this.transaction = instance.getTransaction();
		this.policy = instance.getPolicy();
	}
	
	public String getChallenge() {
		return this.challenge;
	}
	
	public OperationHeader getHeader() {
		return this.header;
	}
	
	public Policy getPolicy() {
		return this.policy;
	}
	
	public Transaction[] getTransaction() {
		return this.transaction;
	}
	
	/**
	 * Needs a header first, from the two-argument constructor or setHeader, because the
	 * no-argument constructor leaves it null.
	 */
	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
	
	public void setChallenge(byte[] challenge) {
		// A null argument asks for a fresh challenge, so 32 random bytes are drawn before
		// encoding, and a random-source failure becomes an IllegalStateException.
		if ( challenge == null) {
			challenge = new byte[32];
			
			try {
				CryptoHelper.generateRandom(challenge);
			} catch (AuthException e) {
				// Critical error.(can not make NONCE)
				throw new IllegalStateException(e);
			}
		}
		this.challenge = Base64URLHelper.encodeToString(challenge);
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}
	
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public String toJSON() {
		AuthenticationRequest[] obj = new AuthenticationRequest[]{ this } ;
		return GJson.gson.toJson( obj );
	}
	
	@Override
	public void validate() throws InvalidException {	
		// Checks run in order and stop at the first InvalidException. The header must be present
		// and valid. The challenge must be non-null, non-empty, pass the 64 maximum and 8 minimum
		// buffer checks, and be Base64URL. The policy must be present, with code -9 when it is
		// missing, and then pass its own validate.
		ObjectCheck checker = new ObjectCheck(this.getClass().getName());
		checker.setObject(header);
		checker.nullCheck();
		header.validate();
		checker.setObject(challenge);
		checker.nullCheck();
		checker.emptyCheck();
		checker.bufferMaxCheck(challengeMaxSize);
		checker.bufferMinCheck(challengeMinSize);
		checker.checkBase64URL();
		
		
		if ( this.policy == null )
			throw new InvalidException(-9, this.getClass()
					.getName());
			
		policy.validate();
	}
}
