/*
 * Carries a certificate either as a storage path (delivery type 1) or as signing certificate and
 * private key strings with an optional second certificate and key pair (type 2), and converts it
 * to and from JSON with Gson. fromJSON, toJSON and toJSONPrettyFormat all run validCheckData. An
 * object that breaks the delivery-type rules is therefore rejected both on the way in and on the
 * way out.
 */
package com.ellazo.android.exp.fido.uaf.protocol.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class KICACertificate {
	public static final short DELIVERY_TYPE_PATH = 1;   // 경로 전송 -> 공인인증서 경로 저장경로 사용   
	public static final short DELIVERY_TYPE_BINARY = 2;      // 공인인증서 바이너리 값이 포함 되어있음. ( 서명용 인증서 바이너리 + 개인키 )

	/**
	 * Defaults to 0, which validCheckData rejects, so every instance needs setDeliveryType before
	 * it can be serialized.
	 */
	private short deliveryType; 		// 공인 인증서 전달 구분
	private String certPath = "";		// 공인인증서가 저장된 경로
	
	private String signCert = "";
	private String signPri = "";
	private String kmCert = "";
	private String kmPri = "";

	/**
	 * Syntax errors are rethrown as a plain Exception; an empty string makes Gson return null, so
	 * the following call throws NullPointerException.
	 */
	static public KICACertificate fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		KICACertificate obj = null;
		try {
			obj = gson.fromJson(jsonString, KICACertificate.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		obj.validCheckData();
		return obj;
	}

	public String getCertPath() {
		return certPath;
	}

	public short getDeliveryType() {
		return deliveryType;
	}

	public String getKmCert() {		
		return kmCert;
	}

	public String getKmPri() {
		return kmPri;
	}

	public String getSignCert() {
		return signCert;
	}

	public String getSignPri() {
		return signPri;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	public void setDeliveryType(short deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setKmCert(String kmCert) {
		this.kmCert = kmCert;
	}

	public void setKmPri(String kmPri) {
		this.kmPri = kmPri;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setSignPri(String signPri) {
		this.signPri = signPri;
	}

	public String toJSON() throws Exception {

		validCheckData();

		String result;
		Gson gson = new GsonBuilder().create();

		result = gson.toJson(this);
		return result;

	}

	public String toJSONPrettyFormat() throws Exception { 
		validCheckData();
		String result;
		Gson gson = new GsonBuilder().setPrettyPrinting().create();

		result = gson.toJson(this);
		return result;  	
	}

	@Override
	public String toString() {
		return "KCertificate [deliveryType=" + deliveryType + ", certPath="
				+ certPath + ", signCert=" + signCert + "signPri=" + signPri
				+ ", kmCert=" + kmCert + "kmPri=" + kmPri + "]";
	}

	public void validCheckData() throws Exception {
		// Type 1 checks only certPath and ignores the key strings. For type 2, kmCert "a" with
		// kmPri "" fails the pair check, while both empty or both set passes.
		if(deliveryType == DELIVERY_TYPE_PATH) {
			if(certPath.length() <= 0) {
				throw new Exception("공인인증서 전달형태가 1이면 공인인증서가 저장된 경로가는(certPath) 설정되어야 함");
			}
		} else if(deliveryType == DELIVERY_TYPE_BINARY) {
			if(signCert.length() <= 0 || signPri.length() <= 0) {
				throw new Exception("공인인증서 전달형태가 2면 서명용 인증서(signCert)/개인키(signPri)는 반드시 포함되어야 함");
			}
			if((kmCert.length() > 0 && kmPri.length() <= 0) || (kmCert.length() <= 0 && kmPri.length() > 0)) {
				throw new Exception("암호화용 인증서와 개인키는 모두 포함되거나 포함되지 않아야 함");
			}
		} else {
			throw new Exception("공인인증서 전달형태는 1 또는 2의 가져야 함");
		}
	}

}
