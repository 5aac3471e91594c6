/*
 * Response to GetRegistrations: the common ASMResponse fields plus a GetRegistrationsOut that
 * holds the app registrations, which Gson serializes as a nested object under "responseData" and
 * parses back the same way.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class GetRegistrationsResponse extends ASMResponse {
	/**
	 * Null until setResponseData or fromJSON fills it; toString then prints "responseData=null".
	 */
	private GetRegistrationsOut	responseData;



	public GetRegistrationsOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetRegistrationsOut pResponseData) {
		responseData = pResponseData;
	}

	@Override
	public String toString() {
		return "GetRegistrationsResponse [" +
				super.toString() + ", " +
				                            "responseData=" + responseData
				                            +                "]";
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
	 * Returns null for null or empty input; malformed JSON raises a plain Exception with a fixed
	 * message instead of JsonSyntaxException.
	 */
	static public GetRegistrationsResponse fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetRegistrationsResponse.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
