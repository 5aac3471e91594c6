package com.selvetra.ks;

import java.lang.reflect.Field;

/**
 * 모듈에서 발생하는 예외.
 * 연산 수행 시 연산에 대한 제어 및 결과 메시지를 반환한다
 */
public class KSException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 연산 결과
	 */
	public int errorCode = 0;
	
	/**
	 * 연산 결과 메시지
	 */
	private String message = "";
	
	/**
	 * 성공
	 */
	public static final int SUCC = 0;

	public static final boolean IS_NEW = true;

	  /**
	 * 인증서 단일 검증 성공 메시지
	 */
	public static final String SUCC_CRL_VALID_CERT = "해당 인증서는 유효한 인증서입니다.";

	  /**
	 * 인증서 단일 검증 실패 메시지
	 */
	public static final String FAIL_CRL_INVALID_CERT = "해당 인증서는 유효하지 않은 인증서입니다.";

	  /**
	 * CRL 검증 서버 키교환 실패 메시지
	 */
	public static final String FAIL_CRL_HANDSHAKE = "CRL 검증 서버와 키교환을 실패하였습니다.";

	  /**
	 * CRL 검증 서버 연결 실패 메시지
	 */
	public static final String FAIL_CRL_CONNECT_SERVER = "CRL 검증 서버와 연결할 수 없습니다.";

	  /**
	 * CRL 검증 서버 메시지 수신 실패 메시지
	 */
	public static final String FAIL_CRL_RECV_SERVER = "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";

	  /**
	 * CRL 검증 서버 메시지 전송 실패 메시지
	 */
	public static final String FAIL_CRL_SEND_SERVER = "CRL 검증 서버로 메시지를 전송할 수 없습니다.";

	  /**
	 * 인증서 로드 실패 메시지
	 */
	public static final String FAIL_CRL_READ_CERT = "인증서를 로드할 수 없습니다.";

	/**
	 * 패스워드 오류
	 */
	public static final int KS_INVALID_PASSWORD = -1001;

	/**
	 * TransKey 복호화 실패
	 */
	public static final int FAIL_TRANSKEY_DECRYPT = -3501;

	/** 
	 * 암호화용 블록사이즈 오류  
	 */
	public static final int CRYPTO_BLOCKSIZE_IS_INVALID = -3502;

	/** 
	 * PLAINTEXT 오류
	 */
	public static final int CRYPTO_PLAINTEXT_IS_NULL = -3503;

	/** 
	 * 초기 벡터 오류
	 */
	public static final int CRYPTO_IV_IS_NULL = -3504;

	/** 
	 * 암호키 오류
	 */
	public static final int CRYPTO_KEY_IS_NULL = -3505;

	/** 
	 * Padding 설정 오류
	 */
	public static final int CRYPTO_PADDING_IS_INVALID = -3506;

	/** 
	 * 암호화 실패
	 */
	public static final int CRYPTO_ENCRYPTING_IS_FAILED = -3507;

	/** 
	 * 복호화 실패
	 */
	public final static int CRYPTO_DECRYPTING_IS_FAILED = -3508;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_DECRYPTION = -3203;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_ENCRYPTION = -3202;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_KEY_FINAL = -3205;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_KEY_INIT = -3204;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_NOT_MATCHED = -3206;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_READ_CERT = -3201;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_HANDSHAKE = -3210;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_NETWORK_CONNECTION = -3209;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_NETWORK_READ = -3207;

	/** 
	 * HSA 모듈 전용 에러 ID
	 */
	public static final int FAIL_HSA_NETWORK_WRITE = -3208;

	/** 
	 * IDV 전송 실패
	 */
	public static final int FAIL_HSA_PUTIDV = -3211;

	/**
	 * 핸드폰 번호 전송 실패
	 */
	public static final int FAIL_HSA_PUT_PHONENUM = -3212;

	/** 
	 * 인증서 정보 추출 실패
	 */
	public final static int KS_ERR_FAIL_TO_DECODE_CERT = -213;

	/** 
	 * CMP 인증서 발급 상태 정보 오류
	 */
	public final static int KS_ERR_CMP_FAIL_TO_UPDATE = -1201;

	/** 
	 * Config 설정 초기화 성공
	 */
	public final static int SYSTEM_NATIVE_INIT_SUCC = 3701;

	/** 
	 * Config 설정 초기화 성공
	 */
	public final static int APP_NATIVE_INIT_SUCC = 3700;

	/** 
	 * Config 설정 초기화 성공
	 */
	public final static int PATH_NATIVE_INIT_SUCC =  3702;

	/** 
	 * 라이브러리가 존재하지 않음
	 */
	public final static int FAIL_NOT_EXIST_LIBRARY = -3703;

	/** 
	 * 클라이언트 프로토콜 오류
	 */
	final public static int QR_CLIENT_PROTOCOL = -3107;

	/** 
	 * 잘못된 QR 코드
	 */
	final public static int QR_CODE_IS_INVALID = -3113;

	/** 
	 * QR, PC 도메인 불일치
	 */
	final public static int QR_WRONG_DOMAIN = -3114;

	/** 
	 * 서버 접속 오류
	 */
	final public static int QR_CONNECT_FAILED = -3115;

	/**
	 * CA 인증서 오류
	 */
	final public static int QR_WRONG_CACERT = -3116;
	
	/** 
	 * QR 이상 상태
	 */
	final public static int QR_KEY_MANAGEMENT = -3103;

	/** 
	 * QR 이상 상태
	 */
	final public static int QR_KEY_STORE = -3104;

	/** 
	 * 복구할 수 없는 키
	 */
	final public static int QR_UNCOVERABLE_KEY = -3105;

	/** 
	 * 지원하지 않는 알고리즘
	 */
	final public static int QR_NO_SUCH_ALGORITHM = -3102;

	/** 
	 * 지원하지 않는 인코딩
	 */
	final public static int QR_UNSUPPORTED_ENCODING = -3106;

	/** 
	 * QR 이상 상태
	 */
	final public static int QR_NO_PEER_CERTIFICATE = -3108;

	/** 
	 * 요청 정보가 잘못  됨
	 */
	final public static int QR_REQUEST_IS_FAILED = -3109;

	/** 
	 * 응답 정보가 잘못  됨
	 */
	final public static int QR_RESPONSE_IS_FAILED = -3110;

	/** 
	 * QRCode 값이 유효하지 않음
	 */
	final public static int QR_VALUE_IS_INVALID = -3112;

	/** 
	 * QRCode 인식 결과 -> 스트링 에러
	 */
	final public static int QR_PARSING_RESULT_IS_FAILED = -3111;

	/** 
	 * QR 참고 서비스서버 인증서 에러
	 */
	final public static int QR_SERVERCERT_IS_INVALID = -3101;

	/** 
	 * 인증서 읽기 실패
	 */
	final public static int QR_READING_CERT_IS_FAILED = -3100;

	/** 
	 * 인증서 리스트 생성 에러
	 */
	final public static int FAIL_MAKECERTLIST = -3604;

	/** 
	 * 인증서가 NULL 임
	 */
	final public static int KSCERTIFICATE_IS_NULL = -3602;

	/** 
	 * 비밀번호가 NULL 임
	 */
	final public static int PASSWORD_IS_NULL = -3603;

	/**
	 * HashData 가 null 인 경우
	 */
	final public static int HASH_IS_NULL = -3605;

	/** 
	 * 파일 정보가 NULL 임
	 */
	final public static int FILEINFO_IS_NULL = -3606;

	/**
	 * 개인키 NULL
	 */
	final public static int PRIVATE_KEY_IS_NULL = -3607;

	/** 
	 * 서명 시간이 NULL 임
	 */
	final public static int SIGNING_TIME_IS_NULL = -3608;
	
	/** 
	 * 기본적인 PKCS12 암복호화에서 발생하는 에러코드
	 */
	public final static int FAIL_PKCS_DEC_PRIKEY = -3001;
	
	/** 
	 * 기본적인 PKCS12 암복호화에서 발생하는 에러코드
	 */
	public final static int FAIL_PKCS_VERIFY = -3002;
	
	/** 
	 * 기본적인 PKCS12 암복호화에서 발생하는 에러코드
	 */
	public final static int FAIL_PKCS_IO = -3003;

	/** 
	 * 기본적인 PKCS12 암복호화에서 발생하는 에러코드
	 */
	public final static int FAIL_PKCS_BUFFER_OVERFLOW = -3004;
	
	/** 
	 * 기본적인 PKCS12 암복호화에서 발생하는 에러코드
	 */
	public final static int FAIL_PKCS_ETC = -3005;
	
	/** 
	 * 인증서 관리 과정에서 발생하는 에러코드
	 */
	public final static int FAIL_CERT_INVALID_INPUT = -3006;
	
	/** 
	 * 인증서 관리 과정에서 발생하는 에러코드
	 */
	public final static int FAIL_CERT_DELETE = -3007;
	
	/** 
	 * 인증서 관리 과정에서 발생하는 에러코드
	 */
	public final static int FAIL_KEY_DELETE = -3008;
	
	/** 
	 * 인증서 관리 과정에서 발생하는 에러코드
	 */
	public final static int FAIL_KMCERT_DELETE = -3009;
	
	/** 
	 * 인증서 관리 과정에서 발생하는 에러코드
	 */
	public final static int FAIL_KMKEY_DELETE = -3010;
	
	/**
	 * 통신 및 메시지 암복호화 관련 에러 코드
	 */
	public static final int KS_ERR_FAIL_TO_CONNECT = -210;

	public static final int KS_ERR_FAIL_TO_HANDSHAKE = -211;

	public static final int KS_ERR_FAIL_TO_KEY_SHARING = -212;

	public static final int KS_ERR_FAIL_TO_READ_MSG = -214;

	public static final int KS_ERR_FAIL_TO_WRITE_MSG = -215;

	public static final int KS_ERR_FAIL_TO_ENC_MSG = -216;

	public static final int KS_ERR_FAIL_TO_DEC_MSG = -217;

	public static final int KS_ERR_SIGN_FAIL = -1101;

	public static final int KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID = -1102;

	/**
	 * 비밀번호 변경 실패
	 */
	public static final int KS_FAIL_TO_CHANGE_PASSWORD = -1002;

	public static final int KS_FAIL_TO_GET_VIDRANDOM = -1003;

	/**
	 * 인증서 자가검증 실패
	 */
	public static final int KS_FAIL_TO_SELF_VERIFY = -1004;

	/**
	 * CRL 검증 실패
	 */
	public static final int KS_FAIL_TO_CRL_VERIFY = -1005;

	public static final int KS_FAIL_TO_GET_RANDOM = -1006;

	public static final int KS_FAIL_TO_GET_ENVELOPE = -1007;

	/**
	 * 서버 접속 실패시
	 */
	public static final int KS_FAIL_CONNECT_SERVER = -1000;

	/**
	 * 키 교환 실패
	 */
	public static final int KS_FAIL_EXCHANGE_KEY = -2000;

	public static final int KS_INVALID_PWD_SHORT_LENGTH = -1501;

	public static final int KS_INVALID_PWD_NO_ALPHABET = -1502;

	public static final int KS_INVALID_PWD_NO_NUMERIC = -1503;

	public static final int KS_INVALID_PWD_NO_SPECIAL_CHAR = -1504;

	public static final int KS_INVALID_PWD_UNAVAILABLE_CHAR = -1505;

	public static final int KS_INVALID_PWD_SAME_OLD_N_NEW = -1510;

	public static final int KS_INVALID_RSSECDATA = -1600;
	
	/**
     * 생성자
     */
    public KSException() {
    }
    
    /**
     * 생성자
     * @param errorCode	연산 결과
     */
    public KSException(int errorCode) {
    	this.errorCode = errorCode;
    }
        
    /**
     * 생성자
     * @param errorCode		연산 결과
     * @param msg			연산 결과 메시지
     */
    public KSException(int errorCode, String msg) {
    	super(msg);
    	this.errorCode = errorCode;
    }
    
    public KSException(String msg) {
    	super(msg);
    	this.message = msg;
    }
    
    /**
     * 에러메시지 + 에러코드를 출력
     * @return Exception 메시지
     */
    @Override
    public String getMessage() {
    	
		if (message == null) return super.getMessage();
		if (message.length() > 0) return message;
	
		String originErrorMessage;
		
		switch (errorCode) {
			case KS_INVALID_PASSWORD:
			case KS_FAIL_TO_CHANGE_PASSWORD:
			case KS_INVALID_PWD_SHORT_LENGTH:
			case KS_INVALID_PWD_NO_ALPHABET:
			case KS_INVALID_PWD_NO_NUMERIC:
			case KS_INVALID_PWD_NO_SPECIAL_CHAR:
			case KS_INVALID_PWD_UNAVAILABLE_CHAR:
			case KS_ERR_SIGN_FAIL:
			case KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID:

			case KS_FAIL_TO_GET_RANDOM:
			case KS_FAIL_TO_GET_ENVELOPE:
			case KS_FAIL_TO_GET_VIDRANDOM:
			case KS_FAIL_TO_SELF_VERIFY:
			case KS_FAIL_TO_CRL_VERIFY:
			case KS_ERR_CMP_FAIL_TO_UPDATE:
			case KS_FAIL_EXCHANGE_KEY:
			
			case FAIL_PKCS_DEC_PRIKEY:
			case FAIL_PKCS_VERIFY:
			case FAIL_PKCS_IO:
			case FAIL_PKCS_BUFFER_OVERFLOW:
			case FAIL_PKCS_ETC:
			case FAIL_CERT_INVALID_INPUT:
			case FAIL_CERT_DELETE:
			case FAIL_KEY_DELETE:
				originErrorMessage = KSUtil.getTranslator().TranslateKSExceptionErrorMessage(errorCode);
				break;
			default:
				originErrorMessage = KSUtil.getTranslator().TranslateKSExceptionErrorMessage(errorCode);
				// 지정된 이름의 상수 값이 오류 코드와 같으면 그 상수 이름을 메시지로 사용한다
				for (Field field : KSException.class.getDeclaredFields()) {
					if (field != null) {
						try {
							if (KSAddress.decodeString("").equals(field.getName())
									&& (field.getInt(this) == errorCode)) {
								originErrorMessage = field.getName();
								break;
							}
						} catch (IllegalArgumentException | IllegalAccessException e) {
						}
					}
				}
				break;
		}

		return new StringBuilder().insert(0, originErrorMessage).append(KSPkcs1PublicKey.decodeString(""))
				.append(String.valueOf(errorCode)).append(KSAddress.decodeString("")).toString();
    }
}
