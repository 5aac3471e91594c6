/*
 * Specialises ASMRequest for authentication by fixing requestType and adding an AuthenticateIn
 * under args. Gson serialises superclass and subclass fields together, so the JSON is one flat
 * object holding requestType, asmVersion, authenticatorIndex, exts and args.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.ASMRequest;
import com.ellazo.android.exp.fido.asm.api.ASMRequestTypeCode;

public class AuthenticateRequest extends ASMRequest {

	private AuthenticateIn args;
	
	/**
	 * The implicit super() call runs first and sets version 1.0, and then requestType becomes
	 * Authenticate. A parsed JSON value for requestType overwrites it.
	 */
	public AuthenticateRequest(){
		this.setRequestType(ASMRequestTypeCode.Authenticate);
	}
	
	public static AuthenticateRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
				.create();
		
		try {
			return gson.fromJson(json, AuthenticateRequest.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public AuthenticateIn getArgs() {
		return args;
	}

	public void setArgs(AuthenticateIn args) {
		this.args = args;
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
		return "AuthenticateRequest [" + super.toString() + ", args=" + args + "]";
	}
}
