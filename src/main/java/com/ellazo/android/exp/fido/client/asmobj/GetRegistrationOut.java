/*
 * Wraps an array of AppRegistration entries and reads or writes it as JSON via a default Gson.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GetRegistrationOut {
	private AppRegistration[] appRegs;
	
	/**
	 * Replaces appRegs with the parsed array, or with null when the member is absent.
	 */
	public void fromJSON(String jsonStr) {
		GsonBuilder builder;
		Gson gson;
		GetRegistrationOut tmpGet;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpGet = gson.fromJson(jsonStr, getClass());
		
		appRegs = tmpGet.getAppRegs();
	}

	public AppRegistration[] getAppRegs() {
		return appRegs;
	}

	public void setAppRegs(AppRegistration[] appRegs) {
		this.appRegs = appRegs;
	}

	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
}
