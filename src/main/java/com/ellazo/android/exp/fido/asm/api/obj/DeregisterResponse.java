/*
 * Response to a deregistration that carries no payload of its own, so its JSON holds only what
 * ASMResponse declares; the methods here just serialize it with Gson and parse it back.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;

public class DeregisterResponse extends ASMResponse {

	@Override
	public String toString() {
		return "DeregisterResponse [" + super.toString() + "]";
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
	 * Only a JsonSyntaxException is turned into a plain Exception with a fixed message; null or
	 * empty input gives null.
	 */
	static public DeregisterResponse fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, DeregisterResponse.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
