/*
 * Register response that combines the common ASMResponse fields with a RegisterOut payload; Gson
 * writes the payload as a nested object under "responseData" and reads it back into a RegisterOut.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class RegisterResponse extends ASMResponse {
	private RegisterOut responseData;

	@Override
	public String toString() {
		// Appends the superclass text and then the payload's own toString, which lists assertion
		// and assertionScheme.
		return "RegisterResponse [" +
				super.toString() + ", " +
				                            "responseData=" + responseData
				                            +                "]";
	}

	public RegisterOut getResponseData() {
		return responseData;
	}

	public void setResponseData(RegisterOut pResponseData) {
		responseData = pResponseData;
	}

	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	/**
	 * Malformed JSON raises a plain Exception with a fixed message; other Gson failures propagate
	 * unchanged.
	 */
	static public RegisterResponse fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, RegisterResponse.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
