/*
 * GetRegistrations request that carries no arguments; the constructor marks its type as
 * "GetRegistrations", and the JSON methods rely on Gson reflection, so the output contains only
 * fields inherited from ASMRequest.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMRequest;

public class GetRegistrationsRequest extends ASMRequest {

	/**
	 * Also runs when Gson parses JSON into this class, so parsed requests begin with this type
	 * string.
	 */
	public GetRegistrationsRequest() {
		super();
		setRequestType("GetRegistrations");
	}

	@Override
	public String toString() {
		return "GetRegistrationsRequest [" +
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

	static public GetRegistrationsRequest fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, GetRegistrationsRequest.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
