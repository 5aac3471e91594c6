/*
 * Response object that pairs the ASMResponse fields with a GetInfoOut payload, the same shape
 * GetInfoResponse has, so the same JSON text can be parsed into either class.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class ResponseData extends ASMResponse {
	/**
	 * Holds the authenticator list; Gson nests it under "responseData" and leaves the key out
	 * while it is null.
	 */
	private GetInfoOut	responseData;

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

	/**
	 * Returns null for null or empty input.
	 */
	static public ResponseData fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, ResponseData.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
