/*
 * Holds the input for an authenticate operation: the appID, the final challenge, optional
 * transactions and the keyIDs, written and parsed with a new default Gson per call.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.protocol.Transaction;

public class AuthenticateIn {
	private String appID;
	private String finalChallenge;
	private Transaction[] transaction;
	private String[] keyIDs;
	
	
	/**
	 * Overwrites all four fields from the parsed copy, so members missing from jsonText become
	 * null; a null jsonText makes Gson return null, and the first getter call then throws a
	 * NullPointerException.
	 */
	public void fromJSON(String jsonText) {
		GsonBuilder builder;
		Gson gson;
		AuthenticateIn tmpAuth;
		
		builder = new GsonBuilder();
		gson = builder.create();
		tmpAuth = gson.fromJson(jsonText, getClass());
		
		appID = tmpAuth.getAppID();
		keyIDs = tmpAuth.getKeyIDs();
		finalChallenge = tmpAuth.getFinalChallenge();
		transaction = tmpAuth.getTransaction();
		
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


	public String toJSON() {
		return new GsonBuilder().create().toJson(this);
	}
	
}
