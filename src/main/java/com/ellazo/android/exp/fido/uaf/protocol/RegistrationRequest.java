/*
 * Models a registration request: an operation header with op Reg, a username, a challenge and a
 * policy. The version constructor prepares the header so that setAppID can be called. setChallenge
 * stores a Base64URL string, which is random when no bytes are given. validate checks the header,
 * challenge, username and policy in that order. JSON always travels as an array holding one
 * request, written by toJSON and read back by fromJSON.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

@SuppressWarnings("unused")
public class RegistrationRequest implements UAFObject {
	private OperationHeader 		header;
	private String					username;
	private String					challenge;
	private Policy					policy;
	private final int				userNameSize = 128;
	private final int				challengeMaxSize = 64;
	private final int				challengeMinSize = 8;
	
	/**
	 * Default 생성자
	 */
	public RegistrationRequest() {
	}
	
	/**
	 * Only this constructor creates the header, so use it before setAppID. The default constructor
	 * leaves the header null until Gson or setHeader fills it.
	 */
	public RegistrationRequest(final int major, final int minor) {
		header = new OperationHeader();
		header.setVersion(major, minor);
		header.setOp(Operation.Reg);
	}
	
	@Override
	public void fromJSON(final String jsonStr) throws InvalidException {
		RegistrationRequest[] fromJSONs = null;
		try {
			// Expects a JSON array and keeps only its first request. Any parse failure becomes
			// InvalidException with code -12.
			fromJSONs = GJson.gson.fromJson(jsonStr, RegistrationRequest[].class);
		} catch (final Exception jse) {
			throw new InvalidException(-12);
		}
		
		final RegistrationRequest fromJSON = fromJSONs[0];
		header = fromJSON.getHeader();
		username = fromJSON.getUsername();
		challenge = fromJSON.getChallenge();
		policy = fromJSON.getPolicy();
	}
	public String getChallenge() {
		return challenge;
	}
	/**
	 * @return the header
	 */
	public OperationHeader getHeader() {
		return header;
	}
	/**
	 * @return the policy
	 */
	public Policy getPolicy() {
		return policy;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	public void setAppID(String appID) {
		header.setAppID(appID);
	}
	/**
	 * A null argument yields Operation.ChallengeSize random bytes, which Base64URL turns into 43
	 * or 44 characters depending on padding. A failure of the random source surfaces as
	 * IllegalStateException, since this method declares no checked exception.
	 */
	public void setChallenge(byte[] argChallenge) {
		if (argChallenge == null) {
			byte[] bChallenge = new byte[Operation.ChallengeSize];
			try {
				CryptoHelper.generateRandom(bChallenge);
			} catch (AuthException e) {
				throw new IllegalStateException(e);
			}
			argChallenge = bChallenge;
		}
		
		challenge = Base64URLHelper.encodeToString(argChallenge);
	}
	/**
	 * @param header the header to set
	 */
	public void setHeader(final OperationHeader header) {
		this.header = header;
	}
	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(final Policy policy) {
		this.policy = policy;
	}
	/**
	 * @param username the username to set
	 */
	public void setUserName(final String username) {
		this.username = username;
	}
	@Override
	public String toJSON () {
		// Wraps this object in a one-element array so the output has the shape fromJSON reads.
		final RegistrationRequest[] tmpRegReq = {this};
		return GJson.gson.toJson(tmpRegReq);
	}
	/**
	 * 규격에 맞도록 Register Request 설정 여부 확인한다.
	 * 
	 * @exception	InvalidException 
	 */
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());

		// Validate header.
		oc.setObject(header);
		oc.nullCheck();
		header.validate();

		// Validate challenge
		oc.setObject(challenge);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(challengeMaxSize);
		oc.bufferMinCheck(challengeMinSize);
		oc.checkBase64URL();
		
		// Validate user name
		oc.setObject(username);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(userNameSize);

		// Validate policy
		if (policy == null) {
			throw new InvalidException(-9, this.getClass().getName());
		}
		policy.validate();
	}
}
