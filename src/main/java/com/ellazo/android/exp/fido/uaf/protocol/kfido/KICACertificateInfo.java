/*
 * Describes a certificate by subject, issuer, validity period, policy ID, serial number, raw
 * certificate bytes and user identifiers, and converts it to and from JSON with Gson. fromJSON,
 * toJSON and toJSONPrettyFormat each run validCheckData. That check requires the four string
 * fields that default to "" to be non-empty; the remaining fields are optional.
 */
package com.ellazo.android.exp.fido.uaf.protocol.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class KICACertificateInfo {
	private String  subjectDN 			= "";			// 필수 (SubjectName)

	private String  issuer 			= ""; 		// 필수 (발급 기관)
	private String  validityNotBefore = "";	// 필수 (시작 일자)
	private String  validityNotAfter 	= ""; 	// 필수 (끝나는 일자)
	private String  policyID 		= "";     // 정책 ID
	// null 값을 가질 때 (본 상태가 되면 json 문자열로 표현할 경우 포함되지 않음)
	private String  serialNumber 			= null; // 인증서 시리얼 번호
	/**
	 * signCert, vid and virtualIDinVID are byte arrays, which Gson writes as JSON arrays of
	 * numbers, not as Base64 strings.
	 */
	private byte[]  signCert 				= null; // 인증서 바이너리 데이터 값
	private String  subjectIssuer			= null;	// 사용자 정보중 발급기관 명칭
	/**
	 * Has no initializer, but as a reference field it starts null like the optional fields around
	 * it.
	 */
	private String  subjectCN; 						// 사용자 정보중 사용자명
	// VID 내 사용자 정보
	private byte[] 	vid						= null;			// 사용자 가상ID
	private byte[] 	virtualIDinVID		= null;	// 가상App ID


	/**
	 * Syntax errors become a plain Exception; a parsed object missing a required field fails
	 * validCheckData before it is returned.
	 */
	static public KICACertificateInfo fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		KICACertificateInfo obj = null;
		try {
			obj = gson.fromJson(jsonString, KICACertificateInfo.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}		
		obj.validCheckData();
		return obj;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getPolicyID() {
		return policyID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	public byte[] getSignCert() {
		return signCert;
	}
	public String getSubjectCN() {
		return subjectCN;
	}
	public String getSubjectDN() {
		return subjectDN;
	}
	public String getSubjectIssuer() {
		return subjectIssuer;
	}
	public String getValidityNotAfter() {
		return validityNotAfter;
	}
	public String getValidityNotBefore() {
		return validityNotBefore;
	}
	public byte[] getVid() {
		return vid;
	}
	public byte[] getVirtualIDinVID() {
		return virtualIDinVID;
	}
	
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setSignCert(byte[] signCert) {
		this.signCert = signCert;
	}
	public void setSubjectCN(String subjectCN) {
		this.subjectCN = subjectCN;
	}
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}
	public void setSubjectIssuer(String subjectIssuer) {
		this.subjectIssuer = subjectIssuer;
	}
	public void setValidityNotAfter(String validityNotAfter) {
		this.validityNotAfter = validityNotAfter;
	}
	public void setValidityNotBefore(String validityNotBefore) {
		this.validityNotBefore = validityNotBefore;
	}
	public void setVid(byte[] vid) {
		this.vid = vid;
	}
	public void setVirtualIDinVID(byte[] virtualID) {
		this.virtualIDinVID = virtualID;
	}
	
	public String toJSON() throws Exception {
		validCheckData();
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
	public String toJSONPrettyFormat() throws Exception {
		validCheckData();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);	
	}

	 
	@Override
	public String toString() {
		// Lists only the five string fields that default to ""; serial number, subject issuer,
		// subject name and the byte arrays are left out.
		return "KCertificateInfo [SubjectDN=" + subjectDN
				+ ", Issuer=" + issuer + ", ValidityNotBefore="
				+ validityNotBefore + "ValidityNotAfter="
				+ validityNotAfter + "PolicyID=" + policyID + "]";
	}

	public void validCheckData() throws Exception {
		// policyID may stay empty. For example, subjectDN "CN=a" with issuer "" throws, while all
		// four non-empty passes whatever the optional fields hold.
		if(subjectDN.length() == 0 || issuer.length() == 0 || validityNotBefore.length() == 0 || validityNotAfter.length() == 0) {
			throw new Exception("인증서의 필수요소값들은 설정 해주어야 함."); 
		}
	}

}
