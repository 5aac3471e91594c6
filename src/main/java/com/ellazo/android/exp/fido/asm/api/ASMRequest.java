/*
 * Models the common envelope of an ASM request as a Gson-mapped bean: request type, ASM version,
 * authenticator index and extensions. Field names double as JSON keys, so fromJSON and toJSON
 * round-trip the same shape, and subclasses add their own fields beside these.
 */
package com.ellazo.android.exp.fido.asm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

/**
 * TERMINOLOGY 
 * ASM Request Message 지칭 
 *
 */
public class ASMRequest {
	private String requestType;
	private Version asmVersion;
	private Short authenticatorIndex;
	private Extension[] exts;
	
	public ASMRequest() {
		// Gson builds objects through an available no-argument constructor, so a parsed message
		// whose JSON omits asmVersion still reports 1.0 rather than null.
		asmVersion = new Version();
		
		// default 1.0 
		asmVersion.setMajor((short)1);
		asmVersion.setMinor((short)0);
	}
	
	/**
	 * Parses with a fresh default Gson. A syntax error surfaces as a plain Exception with a fixed
	 * message and no cause attached. Missing keys leave fields at their constructor values or
	 * null.
	 */
	public static ASMRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
				.create();
		
		try {
			return gson.fromJson(json, ASMRequest.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON Parsing Error");
		}
	}

	public Version getAsmVersion() {
		return asmVersion;
	}

	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public Extension[] getExts() {
		return exts;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	//IO
	public String toJSON() {
		// Default Gson omits null fields, so an unset authenticatorIndex or exts is left out of
		// the output, while asmVersion is always written because the constructor sets it.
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
		return "ASMRequest [requestType=" + requestType + ", asmVersion="
				+ asmVersion + ", authenticatorIndex=" + authenticatorIndex + ", exts=" + Arrays.toString(exts) + "]";
	}
}
