/*
 * GetInfo request with no arguments: the constructor tags it "GetInfo", and the other methods only
 * format it as text or JSON, with Gson including fields inherited from ASMRequest.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMRequest;

public class GetInfoRequest extends ASMRequest {

	public GetInfoRequest() {
		super();
		setRequestType("GetInfo");
	}

	@Override
	public String toString() {
		return "GetInfoRequest [" +
				super.toString()
				+ "]";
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
	 * A JsonSyntaxException becomes an Exception with a fixed message; other Gson errors pass
	 * through unchanged.
	 */
	static public GetInfoRequest fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetInfoRequest.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
