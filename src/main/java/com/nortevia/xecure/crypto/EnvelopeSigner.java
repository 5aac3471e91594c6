/*
 * Wraps CoreWrapper calls for identity-number envelopes, CMS signing, PEM enveloping and
 * certificate info. setIdNumFromString turns a string into bytes for setIdNum, which swaps null or
 * empty input for a one-byte array before the native call. signDataCms turns the native
 * out-parameter into a return value.
 */
package com.nortevia.xecure.crypto;

import android.content.Context;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XecureUtil;

public class EnvelopeSigner {

	private Context context = null;
	
	public EnvelopeSigner() {
		
	}

	public int envelopeIdNumWithKdf(long uniquePointer, String signer, int storageType, String certPath, byte[] salt, String isPasswordCache, String message) {
		return CoreWrapper.envelopIdNumWithKDF(uniquePointer, signer, storageType, certPath, salt, isPasswordCache, message);
	}
	
	public int setIdNumFromString(String id) {
		byte[] idNum = (id != "") ? id.getBytes() : new byte[1];
		int result = setIdNum(idNum);
		// The byte copy is cleared once the native call returns, so the identity number does not
		// stay in this array.
		XecureUtil.clearBytes(new byte[][] {idNum});
		
		return result;
	}
	
	public int setIdNum(byte[] idNum) {
		if (idNum == null || idNum.length == 0) {
			idNum = new byte[1];
		}
		
		return CoreWrapper.setIdNum(idNum);
	}
	
	public String getVidInfo() {
		return CoreWrapper.getVidInfo();
	}

	/*
	 * 데이터를 CMS 서명하고 서명값을 반환한다
	 */
	public String signDataCms(long uniquePointer, String certPath, int storageType, String certPasswd, byte[] keyPoolBytes, String resAuthCode, String resCertPath, int signType) {
		// This one-element array is the out-parameter: the native call writes the signature into
		// slot 0. The int the call returns is not kept, so the caller only sees slot 0, which
		// stays null if nothing is written.
		String signRet[] = new String[1];
		CoreWrapper.signDataCMSWithKDF(
			uniquePointer, 
			certPath, 
			storageType, 
			certPasswd, 
			keyPoolBytes, 
			resAuthCode, 
			resCertPath, 
			signRet, 
			signType
		);
		
		return signRet[0];
	}
	
	public String envelopeDataPem(String signValueForEnvelope, int algorithm, String certPath) {
		return CoreWrapper.envelopeDataWithPEM(signValueForEnvelope, algorithm, certPath);
	}
	
	public String getCertInfo(String certPath, String certPassword, int storageType, int resKeyId, int canCompare) {
		return CoreWrapper.getCertInfoEx(certPath, certPassword, storageType, resKeyId, canCompare);
	}
}
