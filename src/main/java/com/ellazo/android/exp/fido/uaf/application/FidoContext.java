package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;

/**
 * FIDO Context Data를 저장하기 위한 클래스 (Extend Objects)
 */
public class FidoContext {
	private String userID;										// userId
	private String channelBinding;								// Channel Binding Value
	private String deviceID;									// Device ID
	private String policyID;									// Policy ID
	private String transactionText;								// Transaction Text
	private boolean jsonTypeObject;								// RP Context Data를 JSON 형태가 맞는지를 체크

	/**
	 * FIDO Context JSON 문자열을 Parsing 하는 Method
	 * @param jsondata JSON 문자열
	 * @return FidoContext Fido 컨텍스트 데이터
	 */
	public static FidoContext fromJSON(String jsondata) throws Exception {		
		try{	
			// Only JsonSyntaxException is turned into the generic Exception. A null or empty input
			// returns null instead of throwing.
			FidoContext context = GJson.gson.fromJson(jsondata, FidoContext.class);
			return context;
		}catch(JsonSyntaxException e){
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	/**
	 * Member Field에 대한 Getters
	 */
	public String getChannelBinding() {
		return channelBinding;
	}
	
	/**
	 * Member Field에 대한 Getters
	 */
	public String getDeviceID() {
		return deviceID;
	}
	
	/**
	 * Member Field에 대한 Getters
	 */
	public String getPolicyID() {
		return policyID;
	}

	/**
	 * Member Field에 대한 Getters
	 */
	public String getTransactionText() {
		
		// The field holds Base64URL text, so an unset value gives null instead of decoded bytes.
		if(transactionText == null){
			return null;
		}
		
		String retstr = null;		
		byte[] decodeText = Base64URLHelper.decode(transactionText);
		try {
			// The decoded bytes are read as UTF-8. If that throws, the method returns null.
			retstr = new String(decodeText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return retstr;
	}
	
	/**
	 * Member Field에 대한 Getters
	 */
	public String getUserID() {
		return userID;
	}	
	
	/**
	 * 멤버 필드의 값이 모두 null인지 아닌지를 반환하는 Method
	 * @return true(null 값) / false
	 */
	public boolean isEmpty(){
		// jsonTypeObject is not checked, so a context whose only change is that flag still counts
		// as empty.
		if(userID == null && deviceID == null && policyID == null && transactionText == null && channelBinding == null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * JSON 형태의 RP Context인지 문자열(non JSON)형태의 RP Context인지 체크
	 * @return true(JSON 타입) / false(문자열 타입)
	 */
	public boolean isJsonTypeObject() {
		return jsonTypeObject;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setChannelBinding(String channelBinding) {
		this.channelBinding = channelBinding;
	}

	/**
	 * Member Field에 대한 Setters
	 */
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	/**
	 * Member Field에 대한 Setters
	 */
	public void setJsonTypeObject(boolean jsonTypeObject){
		this.jsonTypeObject = jsonTypeObject;
	}
	
	/**
	 * Member Field에 대한 Setters
	 */
	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}	

	/**
	 * Member Field에 대한 Setters
	 */
	public void setTransactionText(String txtext) {	
		// A null argument leaves any earlier value in place, so this setter cannot clear the text.
		if(txtext != null) {							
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
		if(txtbytes != null) {							
			// The bytes are encoded as they are, with no UTF-8 step. A null argument leaves the
			// old value untouched.
			this.transactionText = Base64URLHelper.encodeToString(txtbytes);
		}
	}
	
	/**
	 * Member Field에 대한 Setters
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}


	/**
	 * 멤버 필드의 값을 FIDO Context JSON을 생성하는 Method
	 * @return json 형태의 Context Object
	 */
	public String toJSON(){
		return GJson.gson.toJson(this);
	}	
}
