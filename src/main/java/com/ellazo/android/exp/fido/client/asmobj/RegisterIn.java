/*
 * Holds the input for a register operation (appID, username, final challenge and attestation type)
 * and converts it to and from JSON with a new default Gson per call.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RegisterIn {
	private String appID;
	private String username;
	private String finalChallenge;
	/**
	 * Boxed, so it stays null when the JSON omits it or it was never set, and Gson's default
	 * settings then leave it out of toJSON output.
	 */
	private Short attestationType;
	
	public void fromJSON(String jsonText) {
		GsonBuilder builder;
		Gson gson;
		RegisterIn tmpReg;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpReg = gson.fromJson(jsonText, getClass());
		
		appID = tmpReg.getAppID();
		username = tmpReg.getUsername();
		finalChallenge = tmpReg.getFinalChallenge();
		attestationType = tmpReg.getAttestationType();
	}

	public String getAppID() {
		return appID;
	}


	public Short getAttestationType() {
		return attestationType;
	}


	public String getFinalChallenge() {
		return finalChallenge;
	}


	public String getUsername() {
		return username;
	}


	public void setAppID(String appID) {
		this.appID = appID;
	}


	public void setAttestationType(Short attestationType) {
		this.attestationType = attestationType;
	}


	public void setFinalChallenge(String finalChallenge) {
		this.finalChallenge = finalChallenge;
	}


	public void setUsername(String username) {
		this.username = username;
	}

	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
}
