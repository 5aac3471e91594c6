/*
 * Carries the arguments of a deregistration as a Gson-mapped bean: a single appID and one keyID,
 * unlike AppRegistration, which holds an array of key IDs.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class DeregisterIn {

	private String appID;
	/**
	 * Both strings stay null when their keys are missing from parsed JSON, and toJSON then omits
	 * them.
	 */
	private String keyID;
	
	public static DeregisterIn fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, DeregisterIn.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public String getAppID() {
		return appID;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	
	//IO
	public String toJSON() {
		Gson gson = new GsonBuilder()
				.create();
		return gson.toJson(this);
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		return "DeregisterIn [appID=" + appID + ", keyID=" + keyID + "]";
	}
}
