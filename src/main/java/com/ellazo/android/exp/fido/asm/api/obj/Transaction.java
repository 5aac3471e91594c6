/*
 * Holds a transaction as a content type, a content string and a
 * DisplayPNGCharacteristicsDescriptor; values arrive through the three-argument constructor or the
 * setters, Gson writes the descriptor as a nested JSON object under "tcDisplayPNGCharacteristics",
 * and fromJSON rebuilds the whole tree.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class Transaction {
	private String contentType;

	private String  content;

	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

	/**
	 * Lets callers and Gson create an empty instance, which the setters or the JSON fields then
	 * fill in.
	 */
	public Transaction() {
	}

	/**
	 * Stores the three references as given, with no checks, so any of them may be null.
	 */
	public Transaction(String poContentType, String poContent,
			DisplayPNGCharacteristicsDescriptor poDisplayPNGCharacteristics) {
		contentType = poContentType;
		content = poContent;
		tcDisplayPNGCharacteristics = poDisplayPNGCharacteristics;
	}

	@Override
	public String toString() {
		return "Transaction [" +
								  "contentType="
				+ contentType + ", " +
				                            "content="
				+ content + ", " +
				                            "tcDisplayPNGCharacteristics="
				+ tcDisplayPNGCharacteristics
				+ "]";
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setContent(String poContent) {
		content = poContent;
	}


	public void setContentType(String poContentType) {
		contentType = poContentType;
	}

	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor pTcDisplayPNGCharacteristics) {
		tcDisplayPNGCharacteristics = pTcDisplayPNGCharacteristics;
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
	 * Only a JsonSyntaxException is caught and rethrown as a plain Exception with a fixed message;
	 * null or empty input returns null.
	 */
	static public Transaction fromJSON(String pJson) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(pJson, Transaction.class);
		} catch (JsonSyntaxException e) {
			Exception err = new Exception("JSON 문자열에 오류가 있음");
			throw err;
		}
	}


}
