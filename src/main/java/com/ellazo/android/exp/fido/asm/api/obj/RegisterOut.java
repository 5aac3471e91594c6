/*
 * Result of a registration, holding an assertion string and the name of its assertion scheme;
 * RegisterResponse carries an instance as responseData, and Gson maps the two fields to the keys
 * "assertion" and "assertionScheme".
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterOut {
	private String assertion;
	private String assertionScheme;

	@Override
	public String toString() {
		String rv = "";
		rv += "RegisterOut [";
		rv += "assertion=" + assertion;
		rv += ", assertionScheme=" + assertionScheme;
		rv += "]";

		return rv;
	}

	public String getAssertion() {
		return assertion;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertion(String pAssertion) {
		assertion = pAssertion;
	}

	public void setAssertionScheme(String pAssertionScheme) {
		assertionScheme = pAssertionScheme;
	}

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	/**
	 * A JsonSyntaxException is replaced by a plain Exception with a fixed message, while a null or
	 * empty string yields null.
	 */
	static public RegisterOut fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, RegisterOut.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}
}
