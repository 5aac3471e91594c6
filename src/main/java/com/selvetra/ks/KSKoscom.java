package com.selvetra.ks;

import com.quarira.transkey.TransKeyCipher;

import java.io.IOException;

/**
 * TransKey 복호화 및 서명 기능을 제공하는 클래스
 */
public final class KSKoscom {

	@Deprecated
	private static String decryptTransKey(String inBuff, byte[] securekey, String kscredFilePath) {
		TransKeyCipher crypto = new TransKeyCipher(kscredFilePath);
		crypto.setSecureKey(securekey);
		return crypto.getDecryptCipherDataOld(inBuff);
	}

	/**
	 * 브리프 서명을 생성한다.
	 * KSCertificate 대신 인증서 경로와 비밀번호를 직접 지정할 수 있다.
	 * @param output    생성된 서명을 담을 버퍼
	 * @param input     평문
	 * @param cert      인증서 경로
	 * @param password  비밀번호
	 * @return 서명의 크기 또는 에러코드
	 */
	@Deprecated
	public static int briefSign(byte[] output, byte[] input, String cert, String password) {
		return KSNative.getInstance().BriefByteSign(output, input, cert, password.getBytes());
	}

	/**
	 * 인증서와 비밀번호로 평문을 브리프 서명한다.
	 * @param cert		  인증서
	 * @param text		  평문
	 * @param password	  비밀번호
	 * @return 생성된 서명
	 * @throws KSException	서명에 실패한 경우
	 */
	@Deprecated
	public static byte[] briefSign(KSCertificate cert, String text, String password) throws KSException {		
		byte[] signature = new byte[text.length() + 4 * 1024];
		int result = KSSign.briefSign(signature, text.getBytes(), cert.getPath(), password);
		if (result < 0) {
			if (result == KSException.KS_INVALID_PASSWORD) {
				throw new KSException(KSException.KS_INVALID_PASSWORD);
			}
			throw new KSException(result);
		}
		byte[] r = new byte[result];
		System.arraycopy(signature, 0, r, 0, result);		
		return r;
	}

	/**
	 * 암호화된 TransKey 입력값을 복호화한다.
	 * @param inBuff         암호화된 입력값
	 * @param securekey      보안 키
	 * @param kscredFilePath 복호화에 사용할 파일 경로
	 * @return 복호화된 값
	 */
	@Deprecated
	public static String checkTransKey(String inBuff, byte[] securekey, String kscredFilePath) {
		TransKeyCipher crypto = new TransKeyCipher(kscredFilePath);
		crypto.setSecureKey(securekey);
		return crypto.getDecryptCipherDataOld(inBuff);
	}

	/**
	 * CMS 서명을 생성한다.
	 * KSCertificate 대신 인증서 경로와 비밀번호를 직접 지정할 수 있다.
	 * @param output    생성된 서명을 담을 버퍼
	 * @param input     평문
	 * @param cert      인증서 경로
	 * @param password  비밀번호
	 * @return 서명의 크기 또는 에러코드
	 */
	@Deprecated
	public static int cmsSign(byte[] output, byte[] input, String cert, String password) {
		return KSNative.getInstance().CMSByteSign(output, input, cert, password.getBytes());
	}

	/**
	 * CMS(Cryptographic Message Syntax) 형식의 서명을 생성하여 반환한다.	 
	 * @param cert		인증서	 
	 * @param text		평문	 
	 * @param password  비밀번호
	 * @return 생성된 서명
	 * @throws KSException	서명에 실패한 경우	
	 */
	@Deprecated
	public static byte[] cmsSign(KSCertificate cert, String text, String password) throws KSException {
		byte[] signature = new byte[text.length() + 4 * 1024];
		int result = KSSign.CMSSign(signature, text.getBytes(), cert.getPath(), password);
		if (result < 0) {
			if (result == KSException.KS_INVALID_PASSWORD) {
				throw new KSException(KSException.KS_INVALID_PASSWORD);
			}
			throw new KSException(result);
		}
		else {
			byte[] cmsSigned = new byte[result];
			System.arraycopy(signature, 0 , cmsSigned, 0 , result);		
			return cmsSigned;
		}
	}

	/**
	 * 인증서 파일을 읽어 SubjectPublicKey를 DER 형식으로 반환한다.
	 * @param certPath	인증서 경로
     * @return 공개키, 파일을 읽지 못한 경우 null
     */
	public static byte[] getPubKey(String certPath) {
		byte[] certBin;
		try {
			certBin = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		KSX509Util us = new KSX509Util(certBin);
		return us.getSubjectPublicKeyDer();
	}
	
	public static byte[] getPubKey(byte[] certBin) {
		KSX509Util us;
		try {
			us = new KSX509Util(certBin);
		}
		catch (Exception e) {
			// 인증서 해석 중 발생한 KSException만 null로 처리한다
			if (e instanceof KSException) {
				return null;
			}
			throw e;
		}
		return us.getSubjectPublicKeyDer();
	}

	/**
	 * 브리프 서명을 생성한다.
	 * KSCertificate 대신 인증서 경로와 비밀번호를 직접 지정할 수 있다.
	 * @param output    생성된 서명을 담을 버퍼
	 * @param input     평문
	 * @param cert      인증서 경로
	 * @param password  비밀번호
	 * @return 서명의 크기 또는 에러코드
	 */	
	@Deprecated
	public static int koscomBriefSign(byte[] output, byte[] input, String cert, String password) {
		return KSNative.getInstance().KoscomByteBriefSign(output, input, cert, password.getBytes());
	}

	/**
	 * 인증서와 비밀번호로 평문을 브리프 서명한다.
	 * @param cert		  인증서
	 * @param text		  평문
	 * @param password	  비밀번호
	 * @return 생성된 서명
	 * @throws KSException	서명에 실패한 경우
	 */
	@Deprecated
	public static byte[] koscomBriefSign(KSCertificate cert, String text, String password) throws KSException {

		byte[] signature = new byte[text.length() + 4 * 1024];
		int result = KSSign.koscomBriefSign(signature, text.getBytes(), cert.getPath(), password);
		if (result < 0) {
			if (result == KSException.KS_INVALID_PASSWORD) {
				throw new KSException(KSException.KS_INVALID_PASSWORD);
			}
			throw new KSException(result);
		}
		byte[] r = new byte[result];
		System.arraycopy(signature, 0, r, 0, result);		
		return r;
	}

	@Deprecated
	public static int koscomBriefSignTransKey(byte[] output, byte[] input, String cert, String cipherData, byte[] securekey, String kscredFilePath) {
		String pwd = decryptTransKey(cipherData, securekey, kscredFilePath);
		if (pwd == null) {
			return KSException.FAIL_TRANSKEY_DECRYPT;
		}
		else {
			return KSNative.getInstance().KoscomByteBriefSign(output, input, cert, pwd.getBytes());
		}
	}

	public static int koscomByteBriefSign(byte[] output, byte[] input, String cert, byte[] password) {
		return KSNative.getInstance().KoscomByteBriefSign(output, input, cert, password);
	}

	public static int koscomByteSign(byte[] output, byte[] input, String cert, byte[] password) {
		return KSNative.getInstance().KoscomByteSign(output, input, cert, password);
	}

	@Deprecated
	public static int koscomCMSSignTransKey(byte[] output, byte[] input, String cert, String cipherData, byte[] securekey, String kscredFilePath) {
		String pwd = decryptTransKey(cipherData, securekey, kscredFilePath);
		if (pwd == null) {
			return KSException.FAIL_TRANSKEY_DECRYPT;
		}
		else {
			return KSNative.getInstance().CMSByteSign(output, input, cert, pwd.getBytes());
		}
	}

	/**
	 * 서명을 생성한다.
	 * KSCertificate 대신 인증서 경로와 비밀번호를 직접 지정할 수 있다.
	 * @param output    생성된 서명
	 * @param input     평문          
	 * @param cert      인증서 경로
	 * @param password  비밀번호
	 * @return 서명의 크기 또는 에러코드
	 */
	@Deprecated
	public static int koscomSign(byte[] output, byte[] input, String cert, String password) {
		return KSNative.getInstance().KoscomByteSign(output, input, cert, password.getBytes());
	}

	/**
	 * 전자서명을 생성하여 반환한다.	 
	 * @param cert		  인증서
	 * @param text		  평문
	 * @param password	  비밀번호
	 * @return 생성된 서명
	 * @throws KSException	서명에 실패한 경우
	 */
	@Deprecated
	public static byte[] koscomSign(KSCertificate cert,  String text, String password) throws KSException {
		byte[] signature = new byte[text.length() + 4 * 1024];
		int result = KSSign.koscomCMSSign(signature, text.getBytes(),cert.getPath(), password);				
		if (result >= 0) {
			byte[] cmsSigned = new byte[result];
			System.arraycopy(signature, 0 , cmsSigned, 0 , result);		
			return cmsSigned;
		}
		else {
			throw new KSException(result);
		}
	}

	@Deprecated
	public static int koscomSignTransKey(byte[] output, byte[] input, String cert, String cipherData, byte[] securekey, String kscredFilePath) {
		String pwd = decryptTransKey(cipherData, securekey, kscredFilePath);
		if (pwd == null) {
			return KSException.FAIL_TRANSKEY_DECRYPT;
		}
		else {
			return KSNative.getInstance().KoscomByteSign(output, input, cert, pwd.getBytes());			
		}
	}
}
