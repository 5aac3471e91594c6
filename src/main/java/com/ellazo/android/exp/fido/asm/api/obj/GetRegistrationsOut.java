/*
 * Payload of a GetRegistrations response that holds the app registrations as an AppRegistration
 * array, which Gson emits as a JSON array under "appRegs".
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class GetRegistrationsOut {
	private AppRegistration[]	appRegs;

	@Override
	public String toString() {
		// Arrays.toString prints "null" when the array is missing and otherwise calls toString on
		// each element.
		return "GetRegistrationsOut [" +
				  "appRegs=" + Arrays.toString(appRegs)
				+ "]"
				;
	}

	/**
	 * Hands out the array itself, not a copy, so edits by the caller change this object.
	 */
	public AppRegistration[] getAppRegs() {
		return appRegs;
	}

	public void setAppRegs(AppRegistration[] pAuthenticators) {
		appRegs = pAuthenticators;
	}

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	static public GetRegistrationsOut fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetRegistrationsOut.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
