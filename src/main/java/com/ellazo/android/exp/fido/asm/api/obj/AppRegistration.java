/*
 * Holds one appID with its array of keyIDs as a Gson-mapped bean. Instances come either from the
 * two-argument constructor or from fromJSON, and go back out through toJSON.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

/**
 * Deregister 동작에서 Getregistrations ASM Opreation Call을 통해 얻은 
 * Device의 등록정보를 담은 객체
 */
public class AppRegistration {

	private String appID;
    private String[] keyIDs;
    
    public AppRegistration() {
    	
    }
    
    /**
     * Stores the given array reference as is, so later changes to the caller's array show through
     * getKeyIDs and toJSON.
     */
    public AppRegistration(String appID, String[] keyIDs) {
    	this.appID = appID;
    	this.keyIDs = keyIDs;
    }
    
    public static AppRegistration fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, AppRegistration.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public String getAppID() {
		return appID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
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
		// Arrays.toString lists the key IDs element by element and prints null when keyIDs is
		// unset.
		return "AppRegistration [appID=" + appID + ", keyIDs="
				+ Arrays.toString(keyIDs) + "]";
	}
}
