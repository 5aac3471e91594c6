/*
 * Wraps an array of AuthenticatorInfo entries and converts it to and from JSON with a default
 * Gson.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;

public class GetInfoOut {
	/**
	 * Gson uses the field name as written, so the JSON member is Authenticators with a capital A.
	 */
	private AuthenticatorInfo[] Authenticators;
	
	public void fromJSON(String jsonText) {
		GsonBuilder builder;
		Gson gson;
		GetInfoOut tmpInfo;
		 
		builder = new GsonBuilder();
		gson = builder.create();
		tmpInfo = gson.fromJson(jsonText, getClass());
		
		Authenticators = tmpInfo.getAuthenticators();
		
	}
	
	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}

	public void setAuthenticators(AuthenticatorInfo[] authenticators) {
		Authenticators = authenticators;
	}

	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
}
