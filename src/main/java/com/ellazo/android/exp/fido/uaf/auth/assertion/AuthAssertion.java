/*
 * Builds an authentication assertion as nested TLV bytes. An outer 0x3E02 TLV wraps a SignedData
 * TLV (0x3E04) followed by a Signature TLV (0x2E06). Callers fill the fields through the setters
 * and then call encode. encode sizes the buffer with calcVSize_AuthAssertion and
 * calcVSize_SignedData, then writes each element with TLVHelper at a running offset. The size
 * methods also validate the fields, so nothing is written until every required value is present
 * and consistent. Both encoders finish by comparing the final offset with the buffer length.
 */
package com.ellazo.android.exp.fido.uaf.auth.assertion;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.FIDODebug;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import lombok.SneakyThrows;

/**
 * Fields use wrapper types so that null means "not set yet"; checkFieldExistence depends on this.
 */
public class AuthAssertion{
	private byte[] AAID; 
	private Short authenticatorVersion;
	private Byte authenticationMode;
	private Short signatureAlgAndEncoding;
	
	private byte[] authnrNonce; 
	private byte[] finalChallenge; 
	/**
	 * A null hash is still encoded, as an empty 0x2E10 TLV with only its 4-byte header; the tag is
	 * never omitted.
	 */
	private byte[] trContentHash; //TLV(Optional)
	private byte[] keyId;
	private Integer signCounter;
	private byte[] signature;

	//디버깅 용 필드
	private byte[] signedData;
	
	/**
	 * Computes the value length of the outer TLV: the 4-byte SignedData header plus its value,
	 * then the 4-byte Signature header plus the signature bytes. SneakyThrows lets the checked
	 * AuthException escape, so calcTLVSize can throw it without declaring it.
	 */
	@SneakyThrows
	private short calcVSize_AuthAssertion() {
		short ret;
		
		ret = (short)(4 + calcVSize_SignedData()); 
		if (signature == null)
			throw new AuthException("Signature가 설정되지 않았음");
		ret += 4 + signature.length;
		return ret;
	}
	
	/**
	 * Sums header plus content for each SignedData element. Example: AAID 9, nonce 8, challenge
	 * 32, no hash, keyId 32 gives 13+9+12+36+4+36+8 = 118. Compound assignments narrow to short
	 * silently, so a total above 32767 wraps negative.
	 */
	@SneakyThrows
	private short calcVSize_SignedData() {
		short ret=0;
		int iTmp=0; 

		try {
			checkFieldExistence();						
		} catch (AuthException e) { throw e ; }

		// Unboxing authenticationMode is valid here because checkFieldExistence has already
		// rejected null. Mode 1 forbids a transaction hash and mode 2 requires one; any other mode
		// is not checked.
		if ((authenticationMode == 1) && (trContentHash != null)){
			throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
		}
		
		if ((authenticationMode == 2) && (trContentHash == null)){
			throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
		}
		
		ret += 4 + AAID.length; 
		ret += 4 +2+1+2;  // AuthenticatorInfo 처리. (TLV헤더 4 + 버전2 + 모드1 + 서명알고리즘2) 
		ret += 4 + authnrNonce.length; 
		ret += 4 + finalChallenge.length; 
		if (trContentHash == null)
			iTmp = 0;
		else
			iTmp = trContentHash.length;
		ret += 4 + (short)(iTmp); //Header 길이 4 + content 길이. 
		ret += 4 + keyId.length; 
		// The 4-byte header plus a 4-byte int, matching setIntValue in encode_SignedData.
		ret += 4 + 4; //SignCounter
		
		return ret;
	}
	
	/**
	 * The signature is not checked here, so encode_SignedData works without one;
	 * calcVSize_AuthAssertion checks it separately.
	 */
	private void checkFieldExistence() throws AuthException{
		if ((AAID == null) || (AAID.length != 9))
			throw new AuthException("AAID가 없거나 길이가 9가 아님");
		if (authenticatorVersion == null)
			throw new AuthException("AuthenticatorVersion 값이 없음");
		if (authenticationMode == null)
			throw new AuthException("AuthenticationMode 값이 없음");
		if (signatureAlgAndEncoding == null)
			throw new AuthException("SignatureAlgAndEncoding 값이 없음");
		if (authnrNonce == null)
			throw new AuthException("AUTHENTICATOR_NONCE가 없음");
		if (finalChallenge == null)
			throw new AuthException("FINAL_CHALLENGE가 없음");
		if (keyId == null)
			throw new AuthException("KeyID가 없음");
		if (signCounter == null)
			throw new AuthException("Signature Counter가 없음");
	}
	
	//인스턴스 변수에 설정된 값을 근거로 전체 길이를 산출한다.
	public short calcTLVSize(){
		short ret;

		// Adds the outer 4-byte header. With a 118-byte SignedData and a 64-byte signature:
		// 4+(4+118+4+64) = 194, equal to encode().length.
		ret = (short)(4 + calcVSize_AuthAssertion());
		
		return ret;
	}
	
	public byte[] encode() throws AuthException {
		short len;
		short offset=0;
		byte[] ret;
		byte[] buf;
		
		// Sizing first runs every validation, including the signature check, before any buffer is
		// allocated.
		len = calcVSize_AuthAssertion();
		ret = new byte[4+len];
		
		//전체 AuthAssertion TLV 구성. 
		TLVHelper.setTag((short)0x3E02, ret, offset); // AuthAssertion 태그
		offset +=2;			
		TLVHelper.setLength(len, ret, offset);
		offset +=2;
		
		// The returned array already contains its own 0x3E04 header, so it is copied whole and
		// runs validation a second time.
		buf = encode_SignedData();
		TLVHelper.setValue(buf, ret, offset);
		offset += buf.length;
		
		TLVHelper.setTag((short)0x2E06, ret, offset); // Signature 태그
		offset +=2;			
		TLVHelper.setLength((short)signature.length, ret, offset);
		offset +=2;
		TLVHelper.setValue(signature, ret, offset);
		// After the signature, the offset should land exactly at ret.length; any drift between the
		// sizing and writing code is raised as an AuthException.
		offset += signature.length;
		//전체 AuthAssertion TLV 구성. 
		
		if (offset != ret.length)
			throw new AuthException("AuthAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		
		return ret;
	}
	
	/**
	 * Public so the SignedData TLV can be produced before a signature is set. It needs only the
	 * fields that checkFieldExistence requires.
	 */
	public byte[] encode_SignedData() throws AuthException {
		short len,offset;
		byte[] ret;
		
		len = calcVSize_SignedData();
		ret = new byte[4+len];
		offset=0;
		
		//전체 SignedData TLV 구성. 
		//SignedData TLV의 헤더를 구성함
		TLVHelper.setTag((short)0x3E04, ret, offset); // SignedData 태그
		offset +=2;			
		TLVHelper.setLength(len, ret, offset);
		offset +=2;
		
		//SignedData TLV의 Value 부분들 사작 
		TLVHelper.setTag((short)0x2E0B,ret,offset); // AAID 태그
		offset +=2;		
		TLVHelper.setLength((short)AAID.length,ret,offset);
		offset +=2;
		TLVHelper.setValue(AAID,ret,offset);
		offset +=AAID.length;
		
		TLVHelper.setTag((short)0x2E0E,ret,offset); // AuthenticatorInfo 태그
		offset +=2;		
		// The AuthenticatorInfo value has a fixed 5 bytes with no nested tags: version (2), mode
		// (1), algorithm (2).
		TLVHelper.setLength((short)(2+1+2),ret,offset);
		offset +=2;	
		TLVHelper.setShortValue(authenticatorVersion, ret, offset);
		offset +=2;
		// The mode is unboxed and written as a single raw byte, with no TLV header of its own.
		ret[offset++]=authenticationMode; 
		
		TLVHelper.setShortValue(signatureAlgAndEncoding,ret,offset); 
		offset +=2;		
		
		TLVHelper.setTag((short)0x2E0F,ret,offset); // AuthenticatorNonce 태그
		offset +=2;		
		TLVHelper.setLength((short)authnrNonce.length,ret,offset);
		offset +=2;
		TLVHelper.setValue(authnrNonce,ret,offset); 
		offset +=authnrNonce.length;		
		
		TLVHelper.setTag((short)0x2E0A,ret,offset); // FinalChallenge 태그
		offset +=2;				
		TLVHelper.setLength((short)finalChallenge.length,ret,offset);
		offset +=2;
		TLVHelper.setValue(finalChallenge,ret,offset);
		offset +=finalChallenge.length;
		
		TLVHelper.setTag((short)0x2E10, ret, offset); // TransactionContentHash 태그
		offset +=2;				
		// A null hash writes length 0 and no value bytes, keeping the 4-byte count used in
		// calcVSize_SignedData.
		if (trContentHash == null){		
			TLVHelper.setLength((short)0,ret,offset);
			offset +=2;		
		}
		else{
			TLVHelper.setLength((short)trContentHash.length,ret,offset);
			offset +=2;
			TLVHelper.setValue(trContentHash, ret, offset); 
			offset += trContentHash.length;		
		}		
		
		TLVHelper.setTag((short)0x2E09, ret, offset); // KeyID 태그
		offset +=2;				
		TLVHelper.setLength((short)keyId.length, ret, offset);
		offset +=2;
		TLVHelper.setValue(keyId, ret, offset); 
		offset += keyId.length;		
		
		TLVHelper.setTag((short)0x2E0D, ret, offset); // SignCounter 태그
		offset +=2;		
		TLVHelper.setLength((short)4, ret, offset);
		offset +=2;
		// The counter is unboxed to an int and occupies the 4 bytes declared by the length above.
		TLVHelper.setIntValue(signCounter, ret, offset);
		offset += 4;
		
		if (offset != ret.length)
			throw new AuthException("SignedData TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		
		return ret;
	}

	/**
	 * Compares every encoded field with FIDODebug.equal and returns false at the first mismatch.
	 * signedData is not compared.
	 */
	public boolean equal(AuthAssertion other){
		if (other == null)
			return false;
		
		if (FIDODebug.equal(this.AAID, other.getAAID()) == false)
			return false;
		
		// The other side's mode arrives as a primitive through getAuthenticationMode and is
		// rewrapped so both arguments are Byte.
		if (FIDODebug.equal(this.authenticationMode, Byte.valueOf(other.getAuthenticationMode())) == false)
			return false;
		
		if (FIDODebug.equal(this.authenticatorVersion, other.getAuthenticatorVersion()) == false)
			return false;
		
		if (FIDODebug.equal(this.authnrNonce, other.getAuthnrNonce()) == false)
			return false;
		
		if (FIDODebug.equal(this.finalChallenge, other.getFinalChallenge()) == false)
			return false;

		if (FIDODebug.equal(this.keyId, other.getKeyId()) == false)
			return false;
		
		if (FIDODebug.equal(this.signature, other.getSignature()) == false)
			return false;

		if (FIDODebug.equal(this.signatureAlgAndEncoding, other.getSignatureAlgAndEncoding()) == false)
			return false;

		if (FIDODebug.equal(this.signCounter, other.getSignCounter()) == false)
			return false;
	
		if (FIDODebug.equal(this.trContentHash, other.getTrContentHash()) == false)
			return false;
		
		return true; 
	}
	
	public  byte[] getAAID() {
		return AAID;
	}
	
	/**
	 * Unboxes the field, so it throws NullPointerException while no mode has been set.
	 */
	public byte getAuthenticationMode() {
		return authenticationMode;
	}
	
	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	
	public  byte[] getAuthnrNonce() {
		return authnrNonce;
	}
	public  byte[] getFinalChallenge() {
		return finalChallenge;
	}
	public  byte[] getKeyId() {
		return keyId;
	}
	public  Integer getSignCounter() {
		return signCounter;
	}
	public  byte[] getSignature() {
		return signature;
	}
	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}
	/**
	 * Filled only through the package-private setSignedData; encode never writes it.
	 */
	public  byte[] getSignedData() {
		return signedData;
	}
	public  byte[] getTrContentHash() {
		return trContentHash;
	}
	
	public void setAAID(byte[] AAID) {
		this.AAID = AAID; 
	}
	
	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}
	
	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}
	
	public void setAuthnrNonce(byte[] authnrNonce) {
		this.authnrNonce = authnrNonce; 
	}
	
	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge; 
	}
	
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId; 
	}
	
	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}
	
	public void setSignature(byte[] signature) {
		this.signature = signature; 
	}
	
	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}
	
	/**
	 * Package-private, so only classes in this package can attach SignedData bytes.
	 */
	void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}
	
	public void setTrContentHash(byte[] trContentHash) {
		this.trContentHash = trContentHash; 
	}
	
	/**
	 * Renders each byte as two lowercase hex digits plus a space, e.g. {0x0A, (byte)0xFF} gives
	 * "0a ff ". The mask b&0xff stops sign extension of negative bytes.
	 */
	private String byteArrayToHex(byte[] a) {
	   if(a==null)
		   return "Null";
		
	   StringBuilder sb = new StringBuilder();
	   for(byte b: a)
		  sb.append(String.format("%02x ", b&0xff));
	   return sb.toString();
	}
	
	@Override
	public String toString() {
		// Arrays are shown in hex, and a null array is shown as "Null".
		return "AuthAssertion [AAID=" + byteArrayToHex(AAID) + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode + ", signatureAlgAndEncoding=" + signatureAlgAndEncoding
				+ ", authnrNonce=" + byteArrayToHex(authnrNonce) + ", finalChallenge=" + byteArrayToHex(finalChallenge) + ", trContentHash="
				+ byteArrayToHex(trContentHash) + ", keyId=" + byteArrayToHex(keyId) + ", signCounter="
				+ signCounter + ", signature=" + byteArrayToHex(signature) + ", signedData=" + byteArrayToHex(signedData) + "]";
	}
}
