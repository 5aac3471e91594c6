/*
 * Wraps a GetInfo result: ASMResponse supplies the common response fields and responseData holds
 * the GetInfoOut with the authenticator list, so the JSON nests that object under "responseData".
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class GetInfoResponse extends ASMResponse {
	/**
	 * Stays null until it is set or parsed; Gson omits null fields by default, so a response
	 * without data serializes with no responseData key at all.
	 */
	private GetInfoOut responseData;

	@Override
	public String toString() {
		return "GetInfoResponse [" +
				super.toString() + ", " +
				                            "responseData=" + responseData
				                            +                "]";
	}

	public GetInfoOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetInfoOut pResponseData) {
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

	static public GetInfoResponse fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetInfoResponse.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
