package com.ellazo.android.exp.fido.uaf.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RP Server에서 받은 데이터를 저장하는 클래스 
 */
public class ServerResponse {

	private int statusCode;						// Web Server로부터 받은 HTTP Status Code
	private String newUAFRequest;				// 새로 갱신된 UAF Request
	private String description;					// Description
	private String postData;					// Post 전송데이터
	private String location;					// Redirect location
	private Token[] additionalTokens = null;	// Additional Token

	/**
	 * ServerResponse에 새로운 additionalToken 추가하는 Method (클라이언트에 제공되어야 하는 추가적인 토큰들 – 다중 인증 케이스)
	 * @param token additional Token
	 */
	public void setAdditionalToken(Token token) {
		// The array grows by one per call, so n calls give n tokens in call order.
		if(additionalTokens == null){
			additionalTokens = new Token[1];
			additionalTokens[0] = token;
		}else {
			additionalTokens =  (Token[])addObject(token,additionalTokens);
		}	
	}
	
	/**
	 * 새로운 Object를 기존 Object에 추가하는 Method
	 * @param object 추가할 객체
	 * @param array 추가 대상 객체
	 * @return Object[] 기존 객체 + 새로운 객체 (기존 배열과 같은 타입의 배열)
	 */
	private Object[] addObject(Object object, Object[] array){   
        // Arrays.asList is fixed-size, so the elements are copied into an ArrayList before adding.
        List<Object> list = new ArrayList<Object>(Arrays.asList(array));   
        
        list.add(object);
        
        // Copying the original array keeps its runtime type, such as Token[], so the caller's cast
        // succeeds. Passing a plain Object[] would throw ClassCastException.
        Object[] t = list.toArray(Arrays.copyOf(array, list.size()));
        
        return t;   
    } 	
	
	/**
	 * JSON 문자열을 객체로 변환하는 Method
	 * @param jsondata JSON 문자열
	 * @return ServerResponse ServerResponse 객체
	 */
	public static ServerResponse fromJSON(String jsondata) {
		// No exception is wrapped here. A syntax error is thrown as JsonSyntaxException, and a
		// null or empty input returns null.
		return GJson.gson.fromJson(jsondata, ServerResponse.class);
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public Token[] getAdditionalTokens() {
		return additionalTokens;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * newUAFRequest 반환하는 Method
	 * @return newUAFRequest
	 */
	public String getNewUAFRequest() {
		return newUAFRequest;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getPostData() {
		return postData;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public int getStatusCode() {
		return statusCode;
	}


	/**
	 * Member Field에 대한 Setters
	 */
	public void setAdditionalTokens(Token[] additionalTokens) {		
		this.additionalTokens = additionalTokens;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setNewUAFRequest(String newUAFRequest) {
		this.newUAFRequest = newUAFRequest;
	}	

	/**
	 * Member Field에 대한 Setters
	 */
	public void setPostData(String postData) {
		this.postData = postData;
	}


	/**
	 * Member Field에 대한 Setters
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}


	/**
	 * 멤버 필드의 값을 JSON 문자열로 변환하는 Method
	 * @return json 문자열
	 */
	public String toJSON() {
		return GJson.gson.toJson(this);
	}	

	
}
