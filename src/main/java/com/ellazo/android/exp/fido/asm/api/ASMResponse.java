/*
 * Models the common envelope of an ASM response as a Gson-mapped bean with a status code,
 * extensions and an optional GetInfoOut payload. Subclasses such as AuthenticateResponse add their
 * own response data beside these, and JSON keys follow the field names.
 */
package com.ellazo.android.exp.fido.asm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoOut;

import java.util.Arrays;

/**
 * TERMINOLOGY 
 * ASM Response Message 지칭 
 *
 */
public class ASMResponse {

	/**
	 * This is a primitive short, so a response parsed without statusCode reads 0, the same value
	 * as UAF_ASM_Status_Ok.
	 */
	private short statusCode;
	private Extension[] exts;
	private GetInfoOut getInfoOut;
	
	public static ASMResponse fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
				.create();
		
		try {
			return gson.fromJson(json, ASMResponse.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public Extension[] getExts() {
		return exts;
	}

	public short getStatusCode() {
		return statusCode;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public void setGetInfoOut(GetInfoOut getInfoOut) {
		this.getInfoOut = getInfoOut;
	}

	public void setStatusCode(short statusCode) {
		this.statusCode = statusCode;
	}
	
	//IO
	public String toJSON() {
		// Serialises the runtime object, so subclass fields are included. getInfoOut appears only
		// when it has been set, because nulls are omitted.
		Gson gson = new GsonBuilder()
				.create();
		return gson.toJson(this);
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		return "ASMResponse [statusCode=" + statusCode
				+ ", exts=" + Arrays.toString(exts) + "]";
	}
}
