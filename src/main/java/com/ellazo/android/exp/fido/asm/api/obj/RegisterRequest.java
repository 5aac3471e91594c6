/*
 * Register request for the ASM: the constructor sets the type to "Register", args holds the
 * RegisterIn arguments, and Gson serializes the request with args as a nested object alongside the
 * fields from ASMRequest.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMRequest;

public class RegisterRequest extends ASMRequest {
	/**
	 * Null until setArgs is called; the setter stores the given object directly, so later changes
	 * to it appear in this request.
	 */
	private RegisterIn args;

	public RegisterRequest() {
		super();
		setRequestType("Register");
	}

	@Override
	public String toString() {
		return "RegisterRequest [" + super.toString() + ", args=" + args + "]";
	}

	public RegisterIn getArgs() {
		return args;
	}

	public void setArgs(RegisterIn pArgs) {
		args = pArgs;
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

	static public RegisterRequest fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, RegisterRequest.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
