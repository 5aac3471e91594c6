/*
 * Holds an authenticate result as an assertion string with the name of its assertion scheme,
 * converted to and from JSON with a default Gson.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthenticateOut {
	private String assertionScheme;
	private String assertion;
	
	/**
	 * Replaces both fields with those of a temporary parsed by Gson, so members missing from
	 * jsonText become null.
	 */
	public void fromJSON(String jsonText) {
		GsonBuilder builder;
		Gson gson;
		AuthenticateOut tmpAuth;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpAuth = gson.fromJson(jsonText, getClass());
		
		assertionScheme = tmpAuth.getAssertionScheme();
		assertion = tmpAuth.getAssertion();
	}


	public String getAssertion() {
		return assertion;
	}


	public String getAssertionScheme() {
		return assertionScheme;
	}


	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}


	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
}
