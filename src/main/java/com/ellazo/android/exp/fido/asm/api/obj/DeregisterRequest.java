/*
 * Holds a deregistration request for the ASM: the constructor fixes the request type to
 * "Deregister", args carries the DeregisterIn payload, and the Gson-based methods convert the
 * whole object to and from JSON text, including fields inherited from ASMRequest.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMRequest;

public class DeregisterRequest extends ASMRequest {
	private DeregisterIn args;

	/**
	 * Gson calls this no-argument constructor when deserializing, so parsed instances also start
	 * with the "Deregister" type.
	 */
	public DeregisterRequest() {
		super();
		setRequestType("Deregister");
	}

	@Override
	public String toString() {
		return "DeregisterRequest [" + super.toString() + ", args=" + args + "]";
	}

	public DeregisterIn getArgs() {
		return args;
	}

	public void setArgs(DeregisterIn args) {
		this.args = args;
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

	static public DeregisterRequest fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, DeregisterRequest.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
