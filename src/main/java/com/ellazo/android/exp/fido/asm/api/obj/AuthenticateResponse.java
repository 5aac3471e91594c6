/*
 * Specialises ASMResponse for authentication by adding an AuthenticateOut under responseData. Its
 * JSON holds statusCode, exts, getInfoOut when set, and responseData in one object.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class AuthenticateResponse extends ASMResponse {

	private AuthenticateOut responseData;
	
	/**
	 * Hides ASMResponse.fromJSON, so call it through this class to get responseData parsed; Gson
	 * skips unknown keys, so the parent's version drops responseData.
	 */
	public static AuthenticateResponse fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, AuthenticateResponse.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public AuthenticateOut getResponseData() {
		return responseData;
	}

	public void setResponseData(AuthenticateOut responseData) {
		this.responseData = responseData;
	}
	
	//IO
	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder()
				.create();
		return gson.toJson(this);
	}
	
	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		return "AuthenticateResponse [" + super.toString() + ", responseData="
				+ responseData + "]";
	}
}
