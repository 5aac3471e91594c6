/*
 * Pairs an appID with its keyIDs and converts them to and from JSON with a fresh default Gson on
 * each call.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AppRegistration {
	private String appID;
	private String[] keyIDs;
	
	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}

	/**
	 * Copies both fields from a parsed temporary, so keys absent from the JSON leave them null.
	 */
	public void fromJSON(String jsonStr) {
		AppRegistration tmpApp;
		GsonBuilder builder;
		Gson gson;
		
		builder = new GsonBuilder();
		gson = builder.create();
		
		tmpApp = gson.fromJson(jsonStr, getClass());
		appID = tmpApp.getAppID();
		keyIDs = tmpApp.getKeyIDs();
	}

	public String getAppID() {
		return appID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}
	
}
