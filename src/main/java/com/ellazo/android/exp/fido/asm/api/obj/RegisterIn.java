/*
 * Arguments of a Register request: an application identifier, a final challenge, a user name and a
 * numeric attestation type. Gson maps each field to a JSON key of the same name, and
 * RegisterRequest nests an instance of this class as its args.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterIn {
	private String appID;
	/**
	 * As a primitive short it reads 0 when the JSON omits it, and Gson always writes it, unlike
	 * the String fields, which are left out while null.
	 */
	private short  attestationType;
	private String finalChallenge;
	private String username;

	

	@Override
	public String toString() {
		// The text lists username before attestationType, which differs from the order the fields
		// are declared in.
		String rv = "";
		rv += "RegisterIn [";
		rv += "appID=" + appID;
		rv += ", username=" + username;
		rv += ", attestationType=" + attestationType;
		rv += ", finalChallenge=" + finalChallenge;
		rv += "]";

		return rv;
	}

	public String getAppID() {
		return appID;
	}

	public short getAttestationType() {
		return attestationType;
	}

	public String getFinalChallenge() {
		return finalChallenge;
	}

	public String getUsername() {
		return username;
	}

	public void setAppID(String pAppID) {
		appID = pAppID;
	}

	public void setAttestationType(short pAttestationType) {
		attestationType = pAttestationType;
	}

	public void setFinalChallenge(String pFinalChallenge) {
		finalChallenge = pFinalChallenge;
	}

	public void setUsername(String pUsername) {
		username = pUsername;
	}


	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	static public RegisterIn fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, RegisterIn.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
