/*
 * Names one registration by appID and keyID and converts it to and from JSON using a default Gson
 * built on each call.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DeregisterIn {
	private String appID;
	private String keyID;
	
	/**
	 * Overwrites both fields from the parsed copy; absent members become null.
	 */
	public void fromJSON(String jsonStr) {
		GsonBuilder builder;
		Gson gson;
		DeregisterIn tmpDereg;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpDereg = gson.fromJson(jsonStr, getClass());
		
		appID = tmpDereg.getAppID();
		keyID = tmpDereg.getKeyID();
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

	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
	
}
