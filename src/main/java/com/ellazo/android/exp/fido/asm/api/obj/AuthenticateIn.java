/*
 * Carries the arguments of an authentication request as a Gson-mapped bean: the appID, the key IDs
 * to use, the final challenge and any transactions. AuthenticateRequest nests it as args, so its
 * JSON appears as an object under that key.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AuthenticateIn {

	private String appID;
    /**
     * Arrays are passed by reference through the setters and getters, with no copy or check. A
     * missing key leaves the field null.
     */
    private String[] keyIDs;
    private String finalChallenge;
    /**
     * Transaction resolves from this package without an import, and Gson maps each element of the
     * JSON array into one.
     */
    private Transaction[] transaction;
    
    public static AuthenticateIn fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, AuthenticateIn.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public String getAppID() {
		return appID;
	}

	public String getFinalChallenge() {
		return finalChallenge;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public Transaction[] getTransaction() {
		return transaction;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setFinalChallenge(String finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}

	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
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
		return "AuthenticateIn [appID=" + appID + ", keyIDs="
				+ Arrays.toString(keyIDs) + ", finalChallenge="
				+ finalChallenge + ", transaction="
				+ Arrays.toString(transaction) + "]";
	}
}
