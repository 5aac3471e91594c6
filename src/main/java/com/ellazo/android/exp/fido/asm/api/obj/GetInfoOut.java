/*
 * Payload of a GetInfo response that lists the available authenticators as an AuthenticatorInfo
 * array; Gson writes the field under the key "Authenticators", keeping its capital letter, and
 * reads it back from the same key.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class GetInfoOut {
	private AuthenticatorInfo[]	Authenticators;

	@Override
	public String toString() {
		return "GetInfoOut [" +
				  "authenticators=" + Arrays.toString(Authenticators)
				+ "]"
				;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in this object.
	 */
	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}

	public void setAuthenticators(AuthenticatorInfo[] pAuthenticators) {
		Authenticators = pAuthenticators;
	}

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	static public GetInfoOut fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetInfoOut.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
