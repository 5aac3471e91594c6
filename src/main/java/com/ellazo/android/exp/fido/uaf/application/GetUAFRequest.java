package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * FIDO Client로 부터 받은 getUAFRequest() Json Data를 멤버필드로 저장하는 데이터 클래스
 */
public class GetUAFRequest {
	private String context;				
	private String op;								// Operation
	private String previousRequest;					// Current UAF Request data
	
	/**
	 * getUAFRequest에서 Return으로 받은 Json 형태를 Parsing해서 멤버필드(op, context, previousRequest)에 값을 할당
	 * @param jsondata JSON 문자열
	 * @return getUAFRequest로 받은 데이터를 담은 객체 
	 */
	public static GetUAFRequest fromJSON(String jsondata) throws Exception {

		// This local Gson has pretty printing on and keeps the default exclusions. Pretty printing
		// has no effect when parsing.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		try{	
			// A null or empty input returns null instead of throwing, so callers must check for
			// null.
			GetUAFRequest request = gson.fromJson(jsondata, GetUAFRequest.class);		
			return request;
		}catch(JsonSyntaxException e){
			throw new Exception("JSON 문자열에 오류가 있음");
		}

	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getContext() {
		return context;
	}

	/**
	 * op값을 반환하는 Method
	 * @return op
	 */
	public String getOp() {
		return op;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getPreviousRequest() {
		return previousRequest;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setOp(String operation) {
		this.op = operation;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setPreviousRequest(String previousRequest) {
		this.previousRequest = previousRequest;
	}

	/**
	 * 멤버 필드의 값을 JSON Data로 변환하는 Method
	 * @return json 문자열 
	 */
	public String toJSON()
	{
		// Serializes with the shared GJson instance, not the pretty-printing one used for parsing.
		return GJson.gson.toJson(this);
	}

	@Override
	public String toString() {
		return "GetUAFRequest [op=" + op + ", previousRequest="
				+ previousRequest + ", context=" + context + "]";
	}
}
