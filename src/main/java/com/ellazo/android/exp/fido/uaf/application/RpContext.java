package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;

/**
 * FIDO Context Data를 저장하기 위한 클래스
 */
public class RpContext {
	private String version;										// 버전정보
	private String userId;										// 사용자 ID
	private String registrationData;							// 사용자 등록 데이터
	private String transactionText;								// 트랜잭션 텍스트 데이터
	private String deviceId;									// 사용자가 사용하는 모바일 디바이스의 식별자
	private String companyCode;									// 회사 코드
	private String authType;									// 본인확인 서비스 구분
	private String serviceCode;									// 서비스코드

	/**
	 * RP Context JSON 문자열을 Parsing 하는 Method
	 * @param jsondata JSON 문자열
	 * @return RpContext RP 컨텍스트 데이터
	 */
	public static RpContext fromJSON(String jsondata) throws Exception {		
		try{	
			// Only a syntax error is wrapped. A null or empty input returns null.
			RpContext context = GJson.gson.fromJson(jsondata, RpContext.class);
			return context;
		}catch(JsonSyntaxException e){
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	/**
	 * 멤버 필드의 값을 FIDO Context JSON을 생성하는 Method
	 * @return json 형태의 Context Object
	 */
	public String toJSON(){
		return GJson.gson.toJson(this);
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getRegistrationData() {
		return registrationData;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getTransactionText() {
		
		// transactionText is stored Base64URL-encoded, so an unset value stays null.
		if(transactionText == null){
			return null;
		}
		
		String retstr = null;		
		byte[] decodeText = Base64URLHelper.decode(transactionText);
		try {
			// The decoded bytes are read as UTF-8. If that throws, null is returned.
			retstr = new String(decodeText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return retstr;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getUserName() {
		// The getter is named for the user name but returns the userId field, which is the key the
		// JSON uses.
		return userId;
	}
	
	/**
	 * 멤버 필드의 값이 모두 null인지 아닌지를 반환하는 Method
	 * @return true(null 값) / false
	 */
	public boolean isEmpty(){
		// version, companyCode, authType and serviceCode are not checked, so a context holding
		// only those still counts as empty.
		if(deviceId == null && userId == null && registrationData == null&& transactionText == null ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setAuthType(String authType) {
		this.authType = authType;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setRegistrationData(String registrationData) {
		this.registrationData = registrationData;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setTransactionText(String txtext) {	
		// A null argument keeps the previous value, so the text cannot be cleared with this
		// setter.
		if(txtext!=null) {							
			try {
				this.transactionText = Base64URLHelper.encodeToString(txtext.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Member Field에 대한 Setters
	 */
	public void setTransactionText(byte[] txtbytes) {		
		if(txtbytes!=null) {							
			this.transactionText = Base64URLHelper.encodeToString(txtbytes);
		}
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setUserName(String userId) {
		this.userId = userId;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setVersion(String version) {
		this.version = version;
	}	
	
}
