/*
 * Holds the result of an authentication, an assertion string and its assertionScheme, as a
 * Gson-mapped bean that AuthenticateResponse nests under responseData.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateOut {

	private String assertionScheme;
    private String assertion;
    
    /**
     * Parses with a fresh default Gson. Malformed JSON becomes a plain Exception with a fixed
     * message, while absent keys leave the strings null.
     */
    public static AuthenticateOut fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, AuthenticateOut.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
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
	
	//IO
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
		return "AuthenticateOut [assertion=" + assertion
				+ ", assertionScheme=" + assertionScheme + "]";
	}
}
