/*
 * Converts an assertion and its assertionScheme to and from JSON with a fresh default Gson, using
 * the field names as member names.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/*
ASM의 등록결과가 전달되는 형태
 */
public class RegisterOut {
	private String assertionScheme;
    private String assertion;
	
	/**
	 * Overwrites both fields from the parsed copy, so a member missing from jsonText becomes null.
	 */
	public void fromJSON(String jsonText) {
		GsonBuilder builder;
		Gson gson;
		RegisterOut tmpReg;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpReg = gson.fromJson(jsonText, getClass());
		
		assertionScheme = tmpReg.getAssertionScheme();
		assertion = tmpReg.getAssertion();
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
	
	/**
	 * Fields still null are left out of the output by Gson's default settings.
	 */
	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
}
