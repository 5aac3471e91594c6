package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.assertion.RegAssertion;
import com.ellazo.android.exp.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

/**
 * Authenticator가 사용자의 등록 결과를 담아 Server로 보내준 RegistrationResponse에서 해당 Response를 처리하는 클래스
 * assertion의 정보를 해석해주고 Server와 ASM에 행해지는 Request, Response해석에 필요한 Method들을 제공한다.
 *
 */
public class AuthenticatorRegistrationAssertion implements UAFObject {
	private String assertionScheme;
	private String assertion;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private Extension[] exts;
	
	/**
	 * Transient fields are not written to JSON; regAssertion is set only by parseTLV.
	 */
	private transient RegAssertion regAssertion;
	private final int assertionMaxSize=4096;
	/**
	 * Only stored by setFCHHash; nothing in this class reads it.
	 */
	private transient byte[] fchHash;
	/**
	 * Default cap is 100000; nothing shown in this class reads it.
	 */
	private transient int MaxRegCounter=100000;
	
	/**
	 * AuthenticatorRegistrationAssertion 객체 생성
	 *
	 */
	public AuthenticatorRegistrationAssertion() {
		
	}
	
	/**
	 * fidoChallenge를 해쉬한 값과 클라이언트의 challenge를 해쉬한 값이 일치하는지 비교하는 메소드
	 * 
	 * @param fChallengeHash fidoChallengeHash
	 * @param cChallengeHash 클라이언트 challegeHash
	 * @return 두 값이 일치하면 true, 틀리면 false반환
	 */
	private boolean checkFCHash(byte[]fChallengeHash, byte[]cChallengeHash) {
		// Both arrays must be non-null. A length mismatch returns false before any bytes are
		// compared.
		boolean retVal=true;
		
		if (fChallengeHash.length != cChallengeHash.length)
			return false;
		
		for (int i=0; i<fChallengeHash.length; ++i) 
			if ( fChallengeHash[i] != cChallengeHash[i] ) {
				retVal=false;
				break;
			}
		
		return retVal;
	}

	@Override
	public void fromJSON(String json) {
		// Unlike the request and response classes, this reads a single object, not an array.
		// regAssertion is not rebuilt, so parseTLV must be called again.
		AuthenticatorRegistrationAssertion instance = GJson.gson.fromJson(json, this.getClass());
		this.assertionScheme = instance.getAssertionScheme();
		this.assertion = instance.getAssertion();
		this.tcDisplayPNGCharacteristics = instance.getTcDisplayPNGCharacteristics();
		this.exts = instance.getExtensions();
	}

	/**
	 * AAID를 반환하는 메소드
	 * @return AAID 
	 */
	public String getAAID() {
		// Works only after a successful parseTLV; otherwise regAssertion is null. Bytes are
		// decoded with the platform default charset.
		return new String(this.regAssertion.getAAID());
	}
	
	/**
	 * assertion을 반환하는 메소드
	 * 
	 * @return assertion
	 */
	public String getAssertion() {
		return this.assertion;
	}
	
	/**
	 * assertionScheme을 반환하는 메소드
	 * 
	 * @return assertionScheme
	 */
	public String getAssertionScheme() {
		return this.assertionScheme;
	}
	
	/**
	 * byte[][] 배열로 된 attestationCertificate을 반환하는 메소드
	 * 
	 * @return attestationCertificate
	 */
	public byte[][] getAttCerts() {
		return this.regAssertion.getCertificates();
	}
	
	public String getAttestationCertificateChain() {
		byte[][] attCerts = this.regAssertion.getCertificates();
		// Returns null when the assertion carries no certificates.
		return ( attCerts != null ?
				   new AttestationCertificateChain(attCerts).toJSON() : null);
	}
	
	/**
	 * AttestationType을 반환하는 메소드
	 * 
	 * @return short형  AttestationType
	 */
	public short getAttestationType() {
		return this.regAssertion.getAttestationType();
	}
	
	/**
	 * Authenticator 버전 정보를 반환하는 메소드
	 * 
	 * @return Authenticator 버전
	 */
	public String getAuthenticatorVersion() {
		return String.valueOf(this.regAssertion.getAuthenticatorVersion());
	}
	
	/**
	 * Extension을 반환하는 메소드.
	 * 
	 * @return Extension
	 */
	public Extension[] getExtensions() {
		return this.exts;
	}
	
	/**
	 * KeyID를 반환하는 메소드
	 * 
	 * @return KeyID
	 */
	public String getKeyID() {
		return Base64URLHelper.encodeToString(this.regAssertion.getKeyId());
	}
	
	/**
	 * PublicKey를 반환하는 메소드
	 * 
	 * @return PublicKey
	 */
	public String getPublicKey() {
		return Base64URLHelper.encodeToString(this.regAssertion.getPublicKey());
	}
	
	/**
	 * 사용자의 키 등록 시 사용한 공개키 알고리즘 타입과 인코딩 방식을 반환하는 메소드
	 * 
	 * @return 공개키 알고리즘 타입 인코딩 방법에 대한 정보
	 */
	public short getPublicKeyAlgAndEncoding() {
		return this.regAssertion.getPublicKeyAlgAndEncoding();
	}
	
	/**
	 * RegCounter를 반환하는 메소드
	 * 
	 * @return RegCounter
	 */
	public int getRegCounter() {
		return this.regAssertion.getRegCounter();
	}
	
	/**
	 * SignCounter를 반환하는 메소드
	 * 
	 * @return SignCounter
	 */
	public int getSignCounter() {
		return this.regAssertion.getSignCounter();
	}
	
	/**
	 * 서명 알고리즘 타입과 인코딩 방식을 반환하는 메소드
	 * 
	 * @return 서명 알고리즘 타입과 인코딩 방법에 대한 정보
	 */
	public short getSignatureAlgAndEncoding() {
		return this.regAssertion.getSignatureAlgAndEncoding();
	}
	
	/**
	 * PNGCharacteristics를 반환하는 메소드
	 * 
	 * @return PNGCharacteristics
	 */
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return this.tcDisplayPNGCharacteristics;
	}
	
	/**
	 * PNGCharacteristicsDescriptors를 JSON형식으로 반환하는 메소드
	 * 
	 * @return JSON형식으로 바꾼 PNG_Characteristics_descriptors
	 */
	public String getTcDisplayPNGJSON() {
		String retVal;
		if (this.tcDisplayPNGCharacteristics == null)
			retVal = null;
		else {
			DisplayPNGCharacteristicsDescriptors descs=new DisplayPNGCharacteristicsDescriptors();
			descs.setDisplayPNGCharacteristicsDescriptors(this.tcDisplayPNGCharacteristics);
			retVal = descs.toJSON();
		}
		return retVal;
	}
	
	/**
	 * assertion데이터를 파싱해주는 메소드
	 * 
	 * @return 파싱 성공 true, 실패 false
	 */
	public boolean parseTLV() {
		boolean retVal=true;
		
		try {
			RegAssertionDecoder decoder = new RegAssertionDecoder();
			byte[] bAssertion = Base64URLHelper.decode(this.assertion);
			this.regAssertion = decoder.decode(bAssertion);
		} catch(Exception e) {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * assertion을 세팅하는 메소드
	 * 
	 * @param assertion Authenticator가 보내준 assertion
	 */
	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}
	
	/**
	 * assertionScheme을 세팅하는 메소드
	 * 
	 * @param assertionScheme Authenticator가 보내준 assertionScheme
	 */
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	
	/**
	 * Extension을 세팅하는 메소드
	 * 
	 * @param exts Extension객체들
	 */
	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}
	
	/**
	 * fidoChallenge의 해쉬값을 세팅하는 메소드
	 * 
	 * @param fchHash fidoChallengeHash
	 */
	public void setFCHHash(byte[]fchHash) {
		this.fchHash = fchHash;
	}
	
	/**
	 * RegCounter의 최대값을 세팅하는 메소드
	 * 
	 * @param maxCount RegCounter의 최대값
	 */
	public void setMaxRegCounter(int maxCount) {
		this.MaxRegCounter = maxCount;
	}
	
	/**
	 * PNGCharacteristicsDescriptor를 세팅하는 메소드
	 * 
	 * @param tcDPC PNGCharacteristicsDescriptor 객체들
	 */
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDPC) {
		this.tcDisplayPNGCharacteristics = tcDPC;
	}
	
	/**
	 * 객체를 JSON형식으로 변환하는 메소드
	 * 
	 */
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}

	/**
	 * 서버가 Authenticator가 보내준 메세지를 처리할 때 
	 * 프로토콜을 지키고 있는지 검증해주는 메소드
	 * 
	 */
	@Override
	public void validate() throws InvalidException {
		ObjectCheck checker=new ObjectCheck(this.getClass().getName());
		checker.setObject(this.assertionScheme);
		checker.nullCheck();
		checker.emptyCheck();
		// Only the UAFV1TLV scheme is accepted.
		checker.strMatchCheck("UAFV1TLV");
		checker.setObject(this.assertion);
		checker.nullCheck();
		checker.emptyCheck();
		// The limit of 4096 applies to the encoded string, and the decoded content is not checked
		// here.
		checker.bufferMaxCheck(assertionMaxSize);
	}
}
