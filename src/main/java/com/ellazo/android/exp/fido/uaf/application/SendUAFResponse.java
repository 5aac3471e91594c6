package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * FIDO Client로 부터 받은 sendUAFResponse() Json Data를 멤버필드로 저장하는 데이터 클래스
 */
public class SendUAFResponse {

	private String uafResponse;
	private String context;

	/**
	 * Member Field에 대한 Getters
	 */
	public String getContext() {
		return context;
	}

	/**
	 * UAF Operation을 반환하는 Method
	 * @return operation
	 */
	public String getOperation() {
		JsonParser parser = new JsonParser();
		// uafResponse must hold a JSON array. A null value or a non-array makes parsing throw.
		JsonArray responses = parser.parse(uafResponse).getAsJsonArray();	
		
		// Only the first response is read. An empty array throws IndexOutOfBoundsException.
		JsonObject oresponse = responses.get(0).getAsJsonObject();
		// The op value comes from header.op, and a missing header or op throws
		// NullPointerException.
		String operation= oresponse.getAsJsonObject("header").get("op").getAsString();
		
		return operation;
	}	
	
	/**
	 * Member Field에 대한 Getters
	 */
	public String getUafResponse() {
		return uafResponse;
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
	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}
	
	/**
	 * Json String을 SendUAFResponse 객체에 대한 멤버필드에 할당하는 Method
	 */
	public static SendUAFResponse fromJSON(String jsondata) throws Exception {
		try{	
			// A null or empty input returns null rather than throwing.
			SendUAFResponse request = GJson.gson.fromJson(jsondata, SendUAFResponse.class);		
			return request;
		}catch(JsonSyntaxException e){
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	/**
	 * 멤버 필드의 값을 Json Data로 변환하는 Method
	 * @return json data
	 */
	public 	String toJSON() {
		return GJson.gson.toJson(this);
	}

	/**
	 * 멤버 필드 내용 String으로 반환
	 */
	@Override
	public String toString() {
		return "SendUAFResponse [uafResponse=" + uafResponse + ", context="
				+ context + "]";
	}
	
	
	
}
