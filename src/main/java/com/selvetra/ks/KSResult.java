/*
 * Gathers the integer result codes that the module returns, many of them aliases of codes defined
 * in KSException. It also holds QR reader codes and CRL server messages. Code that checks a result
 * compares it with these names, or with 0 for success.
 */
package com.selvetra.ks;

/** 모듈에 대한 반환값을 상수로 정의한 파일입니다. KSException 클래스에서 보다 상세한 설명을 확인할 수 있습니다.
 */
public final class KSResult
{
	/**
	 * The KSPkcs8Util password-change methods return a bare 0 on success, which equals SUCC.
	 */
	public static final int SUCC = 0x0000;
	/**
	 * FAIL_INVALID_PASSWORD, FAIL_PKCS_INVALID_PWD and PASSWORD_IS_NULL all take
	 * KSException.KS_INVALID_PASSWORD, so a caller cannot tell these cases apart by value.
	 */
	public static final int FAIL_INVALID_PASSWORD = KSException.KS_INVALID_PASSWORD;
	public static final int FAIL_HSA_READ_CERT = KSException.FAIL_HSA_READ_CERT;
	/**
	 * This value is fixed here as a literal and is not read from KSException. The same holds for
	 * FAIL_HSA_PUT_PHONENUM and FAIL_MAKECERTLIST.
	 */
	public static final int KSCERTIFICATE_IS_NULL =-3602;
	public static final int FAIL_HSA_ENCRYPTION = KSException.FAIL_HSA_ENCRYPTION;
	public static final int FAIL_HSA_DECRYPTION =KSException.FAIL_HSA_DECRYPTION;
	public static final int FAIL_HSA_KEY_INIT = KSException.FAIL_HSA_KEY_INIT;
	public static final int FAIL_HSA_KEY_FINAL = KSException.FAIL_HSA_KEY_FINAL;
	public static final int FAIL_HSA_NOT_MATCHED = KSException.FAIL_HSA_NOT_MATCHED;
	public static final int FAIL_HSA_NETWORK_CONNECTION= KSException.FAIL_HSA_NETWORK_CONNECTION;
	public static final int FAIL_HSA_NETWORK_WRITE = KSException.FAIL_HSA_NETWORK_WRITE;
	public static final int FAIL_HSA_NETWORK_READ = KSException.FAIL_HSA_NETWORK_READ;
	public static final int FAIL_HSA_HANDSHAKE =KSException.FAIL_HSA_HANDSHAKE;
	public static final int FAIL_HSA_PUTIDV = KSException.FAIL_HSA_PUTIDV;
	public static final int FAIL_HSA_PUT_PHONENUM =-3212;
	public static final int FAIL_CERT_INVALID_INPUT = KSException.FAIL_CERT_INVALID_INPUT;
	public static final int FAIL_CERT_DELETE = KSException.FAIL_CERT_DELETE;
	public static final int FAIL_KEY_DELETE = KSException.FAIL_KEY_DELETE;
	/**
	 * changePwd and changeBytePwd return this when the old password does not decrypt the stored
	 * key, because rewrapPrivateKey then gives null.
	 */
	public static final int FAIL_PKCS_INVALID_PWD = KSException.KS_INVALID_PASSWORD;
	/**
	 * This has the same value as FAIL_PKCS_ETC, so a failed signed-message build reports the same
	 * number as a generic PKCS failure.
	 */
	public static final int FAIL_PKCS_MAKE_SIGNEDMSG = KSException.FAIL_PKCS_ETC;
	/**
	 * The password-change methods return this when a KSException escapes decryption or
	 * re-encryption of the key.
	 */
	public static final int FAIL_PKCS_DEC_PRIKEY = KSException.FAIL_PKCS_DEC_PRIKEY;
	public static final int FAIL_PKCS_VERIFY = KSException.FAIL_PKCS_VERIFY;
	/**
	 * Those methods return this when reading throws IOException, when writing the temporary file
	 * throws, or when renaming the temporary file over the original returns false.
	 */
	public static final int FAIL_PKCS_IO = KSException.FAIL_PKCS_IO;
	public static final int FAIL_PKCS_BUFFER_OVERFLOW = KSException.FAIL_PKCS_BUFFER_OVERFLOW;
	public static final int FAIL_PKCS_ETC = KSException.FAIL_PKCS_ETC;
	public static final int FAIL_TRANSKEY_DECRYPT = KSException.FAIL_TRANSKEY_DECRYPT;
	public static final int CRYPTO_BLOCKSIZE_IS_INVALID = KSException.CRYPTO_BLOCKSIZE_IS_INVALID;
	public static final int CRYPTO_PLAINTEXT_IS_NULL = KSException.CRYPTO_PLAINTEXT_IS_NULL;
	public static final int CRYPTO_IV_IS_NULL = KSException.CRYPTO_IV_IS_NULL;
	public static final int CRYPTO_KEY_IS_NULL = KSException.CRYPTO_KEY_IS_NULL;
	public static final int CRYPTO_PADDING_IS_INVALID = KSException.CRYPTO_PADDING_IS_INVALID;
	public static final int CRYPTO_ENCRYPTING_IS_FAILED = KSException.CRYPTO_ENCRYPTING_IS_FAILED;
	public static final int CRYPTO_DECRYPTING_IS_FAILED = KSException.CRYPTO_DECRYPTING_IS_FAILED;
	public static final int FAIL_NOT_EXIST_LIBRARY = KSException.FAIL_NOT_EXIST_LIBRARY;
	public static final int PASSWORD_IS_NULL = KSException.KS_INVALID_PASSWORD;
	/**
	 * These three names end in SUCC but are aliases taken from KSException, like the failure
	 * codes. Compare them by name rather than assuming they equal SUCC.
	 */
	public static final int APP_NATIVE_INIT_SUCC = KSException.APP_NATIVE_INIT_SUCC;
	public static final int SYSTEM_NATIVE_INIT_SUCC = KSException.SYSTEM_NATIVE_INIT_SUCC;
	public static final int PATH_NATIVE_INIT_SUCC = KSException.PATH_NATIVE_INIT_SUCC;
	
	/**
	 * This is a literal like the two above. The QR reader codes that follow take the literal range
	 * -3100 to -3113, one value per failure case.
	 */
	public static final int FAIL_MAKECERTLIST = -3604;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// QR 통신 관련 결과값
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* QR 리더기 인증서 읽기 파일 에러 */
	public static final int QR_READING_CERT_IS_FAILED 		= -3100;
	
	/* QR 리더기 서버 인증서 읽기 에러 */
	public static final int QR_SERVERCERT_IS_INVALID 		= -3101;
	
	/* QR 리더기 알고리즘 에러 */
	public static final int QR_NO_SUCH_ALGORITHM 			= -3102;
	
	/* QR 리더기 KeyManagement 에러 */
	public static final int QR_KEY_MANAGEMENT 				= -3103;
	
	/* QR 리더기 KeyStore 에러 */
	public static final int QR_KEY_STORE 					= -3104;
	
	/* QR 리더기 복구할 수 없는 키 에러 */
	public static final int QR_UNCOVERABLE_KEY 				= -3105;
	
	/* QR 리더기 인코딩 에러 */
	public static final int QR_UNSUPPORTED_ENCODING 		= -3106;
	
	/* QR 리더기 클라이언트 프로토콜 에러 */
	public static final int QR_CLIENT_PROTOCOL 				= -3107;
	
	/* QR 리더기 피어 인증서 에러 */
	public static final int QR_NO_PEER_CERTIFICATE 			= -3108;
	
	/* QR 리더기 서버요청 실패 에러 */
	public static final int QR_REQUEST_IS_FAILED 			= -3109;
	
	/* QR 리더기 응답성공 실패 에러 */
	public static final int QR_RESPONSE_IS_FAILED 			= -3110;
	
	/* QR 리더기 응답 결과 에러 */
	public static final int QR_PARSING_RESULT_IS_FAILED 	= -3111;
	
	/* QR 리더기 유효성 에러 */
	public static final int QR_VALUE_IS_INVALID 			= -3112;
	
	/* QR 리더기 QR코드 발송 및 QR 리더기 서버 전달 에러 */
	public static final int QR_CODE_IS_INVALID 				= -3113;
	
	/**************** CRL 검증 서버 관련 메시지 정의 ****************/
	public static final String FAIL_CRL_INVALID_CERT = "\ud574\ub2f9 \uc778\uc99d\uc11c\ub294 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc740 \uc778\uc99d\uc11c\uc785\ub2c8\ub2e4.";
	/**
	 * The CRL results are message strings written as Unicode escapes, not integer codes, so they
	 * are shown or compared as text.
	 */
	public static final String FAIL_CRL_READ_CERT = "\uc778\uc99d\uc11c\ub97c \ub85c\ub4dc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
	public static final String FAIL_CRL_CONNECT_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\uc640 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
	public static final String FAIL_CRL_HANDSHAKE = "CRL \uac80\uc99d \uc11c\ubc84\uc640 \ud0a4\uad50\ud658\uc744 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
	public static final String FAIL_CRL_SEND_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\ub85c \uba54\uc2dc\uc9c0\ub97c \uc804\uc1a1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
	public static final String FAIL_CRL_RECV_SERVER = "CRL \uac80\uc99d \uc11c\ubc84\ub85c\ubd80\ud130 \uba54\uc2dc\uc9c0\ub97c \uc218\uc2e0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
	public static final String SUCC_CRL_VALID_CERT = "\ud574\ub2f9 \uc778\uc99d\uc11c\ub294 \uc720\ud6a8\ud55c \uc778\uc99d\uc11c\uc785\ub2c8\ub2e4.";
	
}
