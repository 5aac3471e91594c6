/*
 * Represents one extension entry, made of an id, a data string and a fail_if_unknown flag, and
 * converts to and from JSON with Gson.
 */
package com.ellazo.android.exp.fido.asm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Extension object Name
 *
 */
public class Extension {

	private String id;
    private String data;
    /**
     * Its JSON key is literally fail_if_unknown, taken from the field name, so renaming the field
     * changes the wire key. A missing key parses as false.
     */
    private boolean fail_if_unknown;
    
    public static Extension fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			// A null or empty string yields null from Gson rather than an exception; only
			// malformed JSON reaches the catch.
			return gson.fromJson(json, Extension.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	public boolean isFail_if_unknown() {
		return fail_if_unknown;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setFail_if_unknown(boolean fail_if_unknown) {
		this.fail_if_unknown = fail_if_unknown;
	}

	public void setId(String id) {
		this.id = id;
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
		return "Extension [id=" + id + ", data=" + data
				+ ", fail_if_unknown=" + fail_if_unknown + "]";
	}
}
