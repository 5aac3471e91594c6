/*
 * Models the authentication response, which carries final-challenge parameters and a list of sign
 * assertions. The two-argument constructor creates an Auth header and an empty list, which
 * addAssertion and setAssertion need. The no-argument constructor leaves both null until fromJSON
 * or setHeader fills them. JSON uses a one-element array, as toJSON writes it.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

import java.util.ArrayList;

public class AuthenticationResponse implements UAFObject {

	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorSignAssertion> assertions;
	
	public AuthenticationResponse() {
		
	}
	
	public AuthenticationResponse(int major, int minor) {
		header = new OperationHeader();
		header.setVersion(major, minor);
		header.setOp("Auth");
		
		this.assertions = new ArrayList<AuthenticatorSignAssertion>();
	}
	
	public void addAssertion(AuthenticatorSignAssertion assertion) {
		this.assertions.add(assertion);
	}
	
	@Override
	public void fromJSON(String json) {
		AuthenticationResponse [] arr = GJson.gson.fromJson(json, AuthenticationResponse[].class);
		AuthenticationResponse instance = arr[0];
		
		this.header = instance.getHeader();
		this.fcParams = instance.getFcParams();
		this.assertions = instance.getAssertionList();
	}
	
	public ArrayList<AuthenticatorSignAssertion> getAssertionList() {
		return this.assertions;
	}
	
	/**
	 * Copies the list into a new array, so changing the returned array does not alter the list.
	 */
	public AuthenticatorSignAssertion [] getAssertions() {
		return this.assertions.toArray(new AuthenticatorSignAssertion[this.assertions.size()]);
	}
	
	/**
	 * Hashes fcParams with SHA-256 after String.getBytes(), which uses the platform default
	 * charset, and returns null if CryptoHelper throws AuthException.
	 */
	public byte[] getFCPHash() {
		byte[] hash = null;
		
		try {
			hash = CryptoHelper.hashWithSHA256(this.fcParams.getBytes());
		} catch (AuthException ex) {
			ex.printStackTrace();
		}
		return hash;
	}

	public String getFCParams() {
		return fcParams;
	}
	
	public String getFcParams() {
		return fcParams;
	}
	
	public OperationHeader getHeader() {
		return this.header;
	}
	
	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
	
	/**
	 * Appends each element after any assertions already held, rather than replacing them.
	 */
	public void setAssertion(AuthenticatorSignAssertion[] assertions) {
		for(int i=0; i<assertions.length; ++i) {
			this.assertions.add(assertions[i]);
		}
	}
	
	
	public void setFcParams(String fcpParams) {
		this.fcParams = fcpParams;
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}
	
	@Override
	public String toJSON() {
		AuthenticationResponse [] obj = new AuthenticationResponse[] { this };
		return GJson.gson.toJson(obj);
	}
	
	@Override
	public void validate() throws InvalidException {
		// Fails on the first problem found: a missing or invalid header, a null or empty fcParams,
		// code -9 for a null list, code -8 for an empty one, and then each assertion's validate in
		// list order.
		ObjectCheck checker = new ObjectCheck(this.getClass().getName());
		checker.setObject(header);
		checker.nullCheck();
		header.validate();
		
		checker.setObject(this.fcParams);
		checker.nullCheck();
		checker.emptyCheck();
		
		
		if ( this.assertions == null) 
			throw new InvalidException(-9, this.getClass()
					.getName());
		
		if ( this.assertions.size() == 0 ) 
			throw new InvalidException(-8, this.getClass().getName());
		
		for ( int i=0; i<this.assertions.size(); ++ i) {
			this.assertions.get(i).validate();
		}
	}
}
