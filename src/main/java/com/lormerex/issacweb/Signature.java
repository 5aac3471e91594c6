package com.lormerex.issacweb;

import android.util.Log;

import java.util.Date;

/**
 * class명 : Signature <br/>
 * 기능설명 : <br/>
 * - IssacPKI library를 활용하여 전자 서명을 수행하고 검증할수 있는 method를 제공하고, 서명문등을 제공하는 class.
 */
public class Signature {
	/**
	 * Hash selector codes passed straight to the native calls that take a hash_alg or algorithm
	 * argument.
	 */
	public static final int ALG_SHA1 = 0;
	public static final int ALG_SHA256 = 1;

	/** ISSACWEB JNI call DSASign 전자서명값 */
	private String signature_DSA;
	/** ISSACWEB JNI call MakeSignature 전자서명값 */
	private byte[] signature = null;
	/** ISSACWEB JNI call MakePKCS7 전자서명값 */
	private byte[] pkcs7 = null;

	/**
	 * Starting value of a verify result, returned unchanged when the native call throws.
	 */
	private final int IW_ERR_UNKOWN = -1;
	/**
	 * Returned without calling native code when the signature input is null.
	 */
	public final int IW_ERR_INVALID_INPUT = 3002;
	private final String tag = "Signature ";

	/**
	 * 
	 * [VERI][SIG]makeSig() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 */
	public void makeSig(byte[] data, byte[] cert, byte[] key, Date signTime) {
		// Shadows the field tag, so log lines use the method label.
		final String tag = "makeSig";
		// Any null input clears the stored signature, so getSig() returns null afterwards rather
		// than a result from an earlier call.
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		// Native code takes the signing time in whole epoch seconds; milliseconds are truncated,
		// e.g. 1500 ms becomes 1.
		long time = signTime.getTime() / 1000;
		try {
			// If this call throws, signature is cleared, as on the null-input path.
			signature = IssacWebAPI.MakeSignature(data, data.length, cert, key,
					time);
		} catch (Exception e) {
			this.signature = null;
			// Log.e with a null message, as from an exception without one, may itself throw.
			Log.e(tag, e.getMessage());
		}
	}
	
	
	/**
	 * 
	 * [VERI][SIG]makeSigWithHashAlg() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 * @param hashAlg
	 * 			  Signature.ALG_SHA1(0) or Signature.ALG_SHA256(1) <br/>
	 */
	public void makeSigWithHashAlg(byte[] data, byte[] cert, byte[] key, Date signTime, int hashAlg) {
		// Same null handling and seconds conversion as makeSig; hashAlg is passed through without
		// checking.
		final String tag = "makeSig";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			signature = IssacWebAPI.MakeSignatureWithHashAlg(data, data.length, cert, key,
					time, hashAlg);
		} catch (Exception e) {
			this.signature = null;
			Log.e(tag, e.getMessage());
		}
	}
	
	
	/**
	 * 
	 * [VERI][SIG]makeSigEx() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 * @param option
	 *            for pack format <br/>
	 */
	public void makeSigEx(byte[] data, byte[] cert, byte[] key, Date signTime,
			int option) {
		// Same rules as makeSig; option is passed through to the native call as given.
		final String tag = "makeSig";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			signature = IssacWebAPI.MakeSignatureEx(data, data.length, cert,
					key, time, option);
		} catch (Exception e) {
			this.signature = null;
			Log.e(tag, e.getMessage());
		}
	}

	
	/**
	 * 
	 * [VERI][SIG]makeSigExWithHashAlg() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 * @param option
	 *            for pack format <br/>
	 * @param hashAlg
	 *          	Signature.ALG_SHA1(0) or Signature.ALG_SHA256(1) <br/>
	 */
	public void makeSigExWithHashAlg(byte[] data, byte[] cert, byte[] key, Date signTime,
			int option, int hashAlg) {
		// Same rules as makeSigEx, with hashAlg passed through as given.
		final String tag = "makeSig";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			signature = IssacWebAPI.MakeSignatureExWithHashAlg(data, data.length, cert, key,
					time, option, hashAlg);
		} catch (Exception e) {
			this.signature = null;
			Log.e(tag, e.getMessage());
		}
	}
	
	
	/**
	 * 
	 * [VERI][SIG]SignDSA() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * DSASign을 이용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param signkey_file_path
	 *            전자서명용 pvk or p12 파일의 full path or 본문 key <br/>
	 * @param password
	 *            전자서명용 pvk or p12 파일의 비밀 번호 혹은 pvk handle <br/>
	 * @return 전자서명값 string <br/>
	 */
	public String SignDSA(byte[] data, String signkey_file_path, String password) {
		// There is no null check here, so a null data throws NullPointerException at data.length
		// before native code runs.
		signature_DSA = IssacWebAPI.DSASign(data, data.length,
				signkey_file_path, password);

		return signature_DSA;
	}

	/**
	 * 
	 * [VERI][SIG]VerifyDSA() <br/>
	 * 기능 : 전자 서명 검증 <br/>
	 * 설명 : <br/>
	 * DSA verify를 이용한 전자서명 검증 수행 <br/>
	 * 
	 * @param pubkey
	 *            전자서명 공개키인증서 본문 <br/>
	 * @param data
	 *            원문 <br/>
	 * @param sign
	 *            전자서명값 <br/>
	 * @param alg
	 *            전자서명 알고리즘 정보 <br/>
	 */

	public int VerifyDSA(String pubkey, byte[] data, String sign, String alg) {
		// A null data throws NullPointerException at data.length. The return code comes from
		// native code as is.
		return IssacWebAPI.DSAVerify(pubkey, data, data.length, sign, alg);
	}

	/**
	 * 
	 * [VERI][SIG]getSig() <br/>
	 * 기능 : 생성된 전자서명 값 반환<br/>
	 * 설명 : <br/>
	 * ISSACWEB JNI call MakeSignature 함수를 통해 생성된 전자 서명값 반환 <br/>
	 * 
	 * @return makeSig()에 의해 생성된 전자서명값 <br/>
	 */
	public byte[] getSig() {
		// Holds the result of the most recent makeSig-family call on this instance; every variant
		// writes the same field.
		return this.signature;

	}

	/**
	 * 
	 * getSigDSA() <br/>
	 * 기능 : 생성된 전자서명 값 반환<br/>
	 * 설명 : <br/>
	 * ISSACWEB JNI call DSASign() 함수를 통해 생성된 전자 서명값 반환 <br/>
	 * 
	 * @return SignDSA()에 의해 생성된 전자서명값 <br/>
	 */
	public String getSigDSA() {
		return this.signature_DSA;
	}

	/**
	 * byte[] getPKCS7() <br/>
	 * 기능 : 생성된 PKCS#7 값 반환 <br/>
	 * 설명 : <br/>
	 * ISSACWEB JNI call MakePKCS7()함수를 통해 생성된 전자 서명값을 반환 <br/>
	 * 
	 * @return 생성된 PKCS#7값을 byte array로 반환 <br/>
	 */
	public byte[] getPKCS7() {
		// Null until makePKCS7 succeeds, and null again after it is called with a null input.
		return this.pkcs7;
	}

	/**
	 * 
	 * [VERI][SIG]makePKCS7() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 */
	public void makePKCS7(byte[] data, byte[] cert, byte[] key, Date signTime,
			int receiver, int hash_data) {
		final String tag = "makePKCS7";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.pkcs7 = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			// receiver is passed in the option position and hash_data in the receiver position of
			// MakePKCS7.
			pkcs7 = IssacWebAPI.MakePKCS7(data, data.length, cert, key, time,
					receiver, hash_data);
		} catch (Exception e) {
			this.pkcs7 = null;
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * 
	 * [VERI][SIG]verifySig() <br/>
	 * 기능 : 전자 서명 검증 <br/>
	 * 설명 : <br/>
	 * 전자서명값 검증 <br/>
	 * 
	 * @param sig
	 *            전자서명값 <br/>
	 * @return 검증 성공 : 0, 검증 실패 1 <br/>
	 */
	public int verifySig(byte[] sig) {
		final String tag = "verifySig";
		// Stays -1 if the native call throws.
		int result = IW_ERR_UNKOWN;
		if (sig == null) {
			Log.e(tag, "Input parameter is null.");
			return IW_ERR_INVALID_INPUT;
		}

		try {
			result = IssacWebAPI.VerifySignature(sig, sig.length);
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}

		return result;
	}

	/**
	 * 
	 * [VERI][SIG]verifySig_Core() <br/>
	 * 기능 : 전자 서명 검증 <br/>
	 * 설명 : <br/>
	 * 전자서명값 검증 수행 <br/>
	 * 
	 * @param signedData
	 *            전자서명 PKCS#7 값 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param origData
	 *            원문 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 * @return 검증 성공 : 0, 검증 실패 1 <br/>
	 */
	public int verifySig_Core(byte[] signedData, byte[] cert, byte[] origData,
			Date signTime) {
		final String tag = "verifySig_Core";
		int result = IW_ERR_UNKOWN;
		// Only signedData is checked. A null cert or signTime throws inside the try, is logged,
		// and yields -1.
		if (signedData == null) {
			Log.e(tag, "Input parameter is null.");
			return IW_ERR_INVALID_INPUT;
		}
		try {
			long time = signTime.getTime() / 1000;
			// Passes the signing time in seconds, as makeSig_Core does.
			result = IssacWebAPI.VerifySignatureCore(signedData,
					signedData.length, cert, cert.length, origData, time);
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}

		return result;
	}
	
	
	/**
	 * 
	 * [VERI][SIG]verifySig_CoreWithHashAlg() <br/>
	 * 기능 : 전자 서명 검증 <br/>
	 * 설명 : <br/>
	 * 전자서명값 검증 수행 <br/>
	 * 
	 * @param signedData
	 *            전자서명 PKCS#7 값 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param origData
	 *            원문 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 * @param hashAlg
	 * 			  Signature.ALG_SHA1(0), Signature.ALG_SHA256(1) <br/>
	 * @return 검증 성공 : 0, 검증 실패 1 <br/>
	 */
	public int verifySig_CoreWithHashAlg(byte[] signedData, byte[] cert, byte[] origData,
			Date signTime, int hashAlg) {
		final String tag = "verifySig_Core";
		int result = IW_ERR_UNKOWN;
		if (signedData == null) {
			Log.e(tag, "Input parameter is null.");
			return IW_ERR_INVALID_INPUT;
		}
		try {
			long time = signTime.getTime() / 1000;
			// Passes the signing time in seconds, as verifySig_Core does.
			result = IssacWebAPI.VerifySignatureCoreWithHashAlg(signedData,
					signedData.length, cert, cert.length, origData, time, hashAlg);
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}

		return result;
	}	

	/**
	 * 
	 * [VERI][SIG]makeSig_Core() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 */
	public void makeSig_Core(byte[] data, byte[] cert, byte[] key, Date signTime) {
		final String tag = "makeSig_Core";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			// Passes the signing time in seconds; the null check on signTime still applies.
			signature = IssacWebAPI.MakeSignatureCore(data, cert, key, time);
		} catch (Exception e) {
			this.signature = null;
			Log.e(tag, e.getMessage());
		}
	}

	
	/**
	 * 
	 * [VERI][SIG]makeSig_CoreWithHashAlg() <br/>
	 * 기능 : 전자 서명 수행 <br/>
	 * 설명 : <br/>
	 * Key 및 인증서와 원문 데이터를 활용한 전자서명 수행 <br/>
	 * 
	 * @param data
	 *            원문 <br/>
	 * @param cert
	 *            인증서 <br/>
	 * @param key
	 *            비밀키 <br/>
	 * @param signTime
	 *            서명시각 <br/>
	 */
	public void makeSig_CoreWithHashAlg(byte[] data, byte[] cert, byte[] key, Date signTime, int hashAlg) {
		final String tag = "makeSig_Core";
		if (data == null || cert == null || key == null || signTime == null) {
			Log.e(tag, "Input parameter is null.");
			this.signature = null;
			return;
		}

		long time = signTime.getTime() / 1000;
		try {
			// Passes the signing time in seconds, as makeSig_Core does.
			signature = IssacWebAPI.MakeSignatureCoreWithHashAlg(data, cert, key, time, hashAlg);
		} catch (Exception e) {
			this.signature = null;
			Log.e(tag, e.getMessage());
		}
	}
}
