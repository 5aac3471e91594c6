package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

/**
 * FIDO RP Client 에 Return하기 위한 객체 
 */
public class ReturnUAFRequest {
	private long statusCode;			// UAF Request의 상태값
	private String uafRequest;			// Return받은 UAF Request 토큰 
	private String op;					// Operation		
	/**
	 * The boxed Long stays null when the JSON has no lifetimeMillis.
	 */
	private Long lifetimeMillis;		// UAF Request에 대한 유효 시간
	
	/**
	 * ReturnUAFRequest 객체에서 Json 문자열을 객체로 변환해주는 Method
	 * @param jsondata JSON 문자열
	 * @return ReturnUAFRequest 요청정보를 포함하고 있는 객체
	 * @exception Exception JSON syntax 오류가 있을때 발생 
	 */
	public static ReturnUAFRequest fromJSON(String jsondata) throws Exception {		
		try{	
			// Only a syntax error becomes the generic Exception. A null or empty input yields
			// null.
			ReturnUAFRequest request = GJson.gson.fromJson(jsondata, ReturnUAFRequest.class);
			return request;
		}catch(JsonSyntaxException e){
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}	

	/**
	 * Member Field에 대한 Getters
	 */
	public long getLifetimeMillis() {
		// Returns 0 when lifetimeMillis was absent from the parsed
		// JSON.
		return lifetimeMillis == null ? 0L : lifetimeMillis;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getOp() {
		return op;
	}
	
	/**
	 * Member Field에 대한 Getters
	 */
	public long getStatusCode() {
		return statusCode;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getUafRequest() {
		return uafRequest;
	}
	
	
	/**
	 * Member Field에 대한 Setters
	 */
	public void setLifetimeMillis(long lifetimeMillis) {
		this.lifetimeMillis = lifetimeMillis;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setStatusCode(long statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setUafRequest(String uafRequest) {
		this.uafRequest = uafRequest;
	}
	
	/**
	 * 객체 내용을 Json 문자열로 변환
	 * @return 객체 내용을 포함하고 있는 Json 문자열
	 */
	public String toJSON() {
		return GJson.gson.toJson(this);
	}

	/**
	 * 멤버 필드 내용 String으로 반환
	 */
	@Override
	public String toString() {
		return "ReturnUAFRequest [statusCode=" + statusCode + ", uafRequest="
				+ uafRequest + ", op=" + op + ", lifetimeMillis="
				+ lifetimeMillis + "]";
	}	
	
	
}
