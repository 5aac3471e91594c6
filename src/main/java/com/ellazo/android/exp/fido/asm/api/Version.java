/*
 * Holds a major and minor version pair, used as ASMRequest's asmVersion and in AuthenticatorInfo's
 * asmVersions array, with Gson conversion to and from JSON.
 */
package com.ellazo.android.exp.fido.asm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class Version {
	private short major;
	private short minor;

	/**
	 * Leaves both parts at 0. Gson uses this constructor when parsing, so a missing major or minor
	 * key reads as 0.
	 */
	public Version() {

	}

	public Version(short major, short minor) {
		this.major = major;
		this.minor = minor;
	}

	public static Version fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, Version.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public short getMajor() {
		return major;
	}

	public short getMinor() {
		return minor;
	}

	public void setMajor(short major) {
		this.major = major;
	}

	public void setMinor(short minor) {
		this.minor = minor;
	}

	// IO
	public String toJSON() {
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
		return "Version [major=" + major + ", minor=" + minor + "]";
	}
}
