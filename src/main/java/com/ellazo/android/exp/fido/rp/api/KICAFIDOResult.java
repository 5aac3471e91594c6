package com.ellazo.android.exp.fido.rp.api;

/**
 * 결과 정보 객체
 * 
 *
 */
public class KICAFIDOResult 
{
	/**
	 * 성공
	 */
	public static final int RESULT_SUCCESS = 0;
	
	/**
	 * 사용자 취소
	 */
	public static final int RESULT_USER_CANCEL = 999;
	
	/**
	 * FIDO 설치를 확인 해 주세요
	 */
	public static final int ERROR_NOT_MATCH_FIDO_CLIENT = 1006;
	
	/**
	 * FIDO를 사용할 수 없는 단말기
	 */
	public static final int ERROR_CANNOT_USE_FIDO = 1007;
	
	/**
	 * 일시적인 오류로 FIDO 사용 불가
	 */
	public static final int ERROR_FORBIDDEN_FIDO = 9000;
	
	/**
	 * 알 수 없는 에러
	 */
	public static final int ERROR_UNKNOWN = 9999;
	
	/**
	 * Keystore 접근 오류
	 */
	public static final int ERROR_OCCURRED_KEYSTORE = 9001;	
	
	/**
	 * Message strings are separate from the numeric codes and are paired with them only where a
	 * caller builds a result.
	 */
	public static final String SUCCESS = "성공";
	
	public static final String NOT_MATCH_FIDO_CLIENT = "FIDO가 설치되어 있지 않습니다.";
	
	/**
	 * JSON 메세지 분석 오류
	 */
	public static final int ERROR_JSON_PARSER = 1005;
	
	public static final String JSON_PARSER = "JSON 메세지 분석 중 오류가 발생하였습니다.";
	
	public static final String CANNOT_USE_FIDO = "FIDO를 사용 할 수 없는 단말기 입니다.";
	
	public static final String USER_CANCEL = "사용자 취소";
	
	public static final String FORBIDDEN_FIDO = "일시적인 오류로 FIDO를 사용 할 수 없습니다. 확인 후 다시 이용해 주세요.";
	
	public static final String UNKNOWN = "알수 없는 오류 입니다.";
	
	public static final String OCCURRED_KEYSTORE_ERROR = "단말 내부에 오류가 발생하였습니다. 다시 실행해 주세요.";
	
	/**
	 * FIDO Server 네트워크 에러
	 */
	public static final int ERROR_NETWORK_STATE = 4001;
	
	/**
	 * Invalid parameter is what doRegistration reports when the userId is empty or absent.
	 */
	public static final int ERROR_INVALID_PARAMETER = 1001;
	
	public static final String INVALID_PARAMETER = "전달 인자값이 올바르지 않습니다.";
	
	public static final int ERROR_SET_CHANNEL_BINDING = 1002;
	
	public static final String CHANNEL_BINDING = "TLS 인증서가 올바르지 않습니다.";
	
	/**
	 * 인증서 경로 에러
	 */
	public static final int ERROR_INVALID_CERT_PATH = 1004;
	
	public static final String INVALID_CERT_PATH = "인증서의 위치가 올바르지 않습니다.";
	
	public static final int ERROR_SET_KCERTIFICATE = 1003;
	
	public static final String SET_KCERTIFICATE = "KCertificate 생성 중 오류가 발생하였습니다.";
	
	public static final int ERROR_NOT_SUPPORT_FUNCTION = 3002;
	
	public static final String NOT_SUPPORT_FUNCTION = "지원하지 않는 기능입니다. FIDOType을 확인해 주세요.";
	
	/**
	 * 로컬 인증을 사용할 수 없는 단말
	 */
	public static final int LOCAL_VERIFY_UNABLE_DEVICE = 3005;
	
	/**
	 * 로컬 인증 미등록
	 */
	public static final int LOCAL_VERIFY_NOT_REGIST = 3006;
	
	/**
	 * 로컬 인증 등록됨
	 */
	public static final int LOCAL_VERIFY_REGISTED = 3007;
	
	/**
	 * 지문 상태값이 변경 및 추가 하였습니다.
	 */
	public static final int FINGER_STATE_CHANGED = 3012;
	
	public static final String FINGER_CHANGED = "지문 상태값이 변경 및 추가를 감지하였습니다.";
	
	/**
	 * 지문 상태값이 변경 안되었습니다.
	 */
	public static final int FINGER_STATE_NORMAL = 3013;
	
	public static final String FINGER_NORMAL = "지문 상태값이 변경 안 되었습니다.";
	
	/**
	 * 지문 상태값에 대한 저장이 필요함
	 */
	public static final int FINGER_STATE_NOT_REGI_STATE = 3011;
	
	public static final String FINGER_NOT_REGI_STATE = "지문 상태값에 대한 저장이 필요 합니다.";
	
	/**
	 * 지문을 지원하지 않는 기기
	 */
	public static final int FINGER_STATE_NOT_SUPPORT_DEVICE = 3010;
	
	public static final String FINGER_NOT_SUPPORT_DEVICE = "지원하지 않는 단말기 입니다.";
	
	/**
	 * 인증되지 않은 RP Client
	 */
	public static final int ERROR_UNTRUSTED_FACET_ID = 2001;
	
	/**
	 * 적합한 인증장치를 찾을 수 없음
	 */
	public static final int ERROR_NO_SUITABLE_AUTHENTICATOR = 2002;
	
	public static final String NO_SUITABLE_AUTHENTICATOR = "적합한 인증장치가 설치되어 있지 않습니다.";
	
	/**
	 * 처리할 수 없는 FIDO 프로토콜 버전
	 */
	public static final int ERROR_UNSUPPORTED_VERSION = 2003;
	
	public static final String UNSUPPORTED_VERSION = "지원하지 않는 FIDO 프로토콜 버전입니다.";
	
	/*
	 * FIDO server response error
	 */
	/**
	 * 400 에러 입니다.
	 */
	public static final int FIDOSERVER_BAD_REQUEST = 1400;
	
	/**
	 * 401 에러 입니다.
	 */
	public static final int FIDOSERVER_Unauthorized = 1401;
	
	/**
	 * 403 에러 발생
	 */
	public static final int FIDOSERVER_Forbidden = 1403;
	
	/**
	 * 404 에러 발생 - Not Found.
	 */
	public static final int FIDOSERVER_Not_Found = 1404;
	
	/**
	 * 408 에러 - Request timeout.
	 */
	public static final int FIDOSERVER_Request_Timeout = 1408;
	
	/**
	 * 202 Accepted.
	 */
	public static final int FIDOSERVER_ACCEPTED = 1202;
	
	/**
	 * 500 에러 발생 - Internal Server Error.
	 */
	public static final int FIDOSERVER_Internal_Server_Error = 1500;
	
	/**
	 * FIDO server status codes are the HTTP status plus 1000, so this one is 1400 + 80 = 1480; the
	 * protocol-specific codes below follow the same base.
	 */
	public static final  int FIDOSERVER_Unknown_AAID = FIDOSERVER_BAD_REQUEST + 80;
	
	public static final  int FIDOSERVER_Unknown_KeyID = FIDOSERVER_BAD_REQUEST + 81;
	
	/**
	 * Channel binding refused through unacceptable content run 1490 to 1498, one apart, all
	 * derived from the 400 code.
	 */
	public static final int FIDOSERVER_Channel_Binding_Refused = FIDOSERVER_BAD_REQUEST + 90;
	public static final int FIDOSERVER_Request_Invalid = FIDOSERVER_BAD_REQUEST + 91;
	public static final int FIDOSERVER_Unacceptable_Authenticator = FIDOSERVER_BAD_REQUEST + 92;
	public static final int FIDOSERVER_Revoked_Authenticator = FIDOSERVER_BAD_REQUEST + 93;
	public static final int FIDOSERVER_Unacceptable_Key = FIDOSERVER_BAD_REQUEST + 94;
	public static final int FIDOSERVER_Unacceptable_Algorithm = FIDOSERVER_BAD_REQUEST + 95;
	public static final int FIDOSERVER_Unacceptable_Attestation = FIDOSERVER_BAD_REQUEST + 96;
	public static final int FIDOSERVER_Unacceptable_Client_Capabilities = FIDOSERVER_BAD_REQUEST + 97;
	public static final int FIDOSERVER_Unacceptable_Content = FIDOSERVER_BAD_REQUEST + 98;
	
	/*
	 * service return error code
	 */
	
	/**
	 * CMP로부터 Wrong type을 반환한 경우 - 프로그램 오류 
	 */
	public static final int CODE_CMP_WRONG_TYPE = 8000;
	
	/**
	 * CMP service codes occupy the 8000 range, separate from FIDO client and server codes.
	 */
	public static final int CODE_CMP_ISSUE_ERROR = 8001;
	
	public static final int CODE_CMP_REISSUE_ERROR = 8002;
	
	public static final int CODE_CMP_UPDATE_ERROR = 8003;
	
	public static final int CODE_CMP_REVOKE_ERROR = 8004;
	
	public static final int CODE_CMP_CERTINFO = 8005;
	
	public static final int CODE_CMP_SIGNEDDATA = 8006;
	
	public static final int CODE_ERROR_NOT_CERT = 8007;
	
	public static final int CODE_CMP_LINK_ERROR = 8008;
	
	public static final int CODE_UNMATCHED_SEED = 8009;
	
	public static final int CODE_CMP_RSEED_NULL = 8010;
	
	public static final int CODE_CMP_NOT_EXIST_PKCS = 8011;
	
	public static final String MSG_ERROR_NOT_CERT = "등록 된 인증서가 없습니다.";
	
	public static final String MSG_UNMATCHED_SEED = "발급 된 비밀번호와 일치 하지 않습니다.";
	
	public static final String CMP_RSEED_NULL = "FIDO 등록 또는 인증을 진행해주세요.";
	
	public static final String CMP_NOT_EXIST_PKCS = "요청 한 위치에 PKCS#12 데이터가 존재하지 않습니다.";
	
	public static final int ERROR_NOT_REGISTER_SIGNCERT = 3001;
	
	public static final String NOT_REGISTER_SIGNCERT = "인증장치에 등록된 인증서가 없습니다.";
	
	/**
	 * 공인인증서 비밀번호를 틀린 경우
	 */
	public static final int PW_NOT_MATCH_CERT = 5001;
	
	public static final String NOT_MATCH_PW_CERT = "공인인증서 비밀번호를 틀렸습니다.";
	
	/**
	 * 지문 인증에 실패 하였습니다.
	 */
	public static final int PW_NOT_MATCH_BIO_FINGER = 5000;
	
	public static final String NOT_MATCH_FINGER = "지문 인증에 실패 하였습니다.";
	
	/**
	 * FIDO에 등록된 지문이 아닌 경우 
	 */
	public static final int PW_NOT_MATCH_REG_BIO_FINGER = 5002;
	
	public static final String NOT_MATCH_REG_FINGER = "FIDO에 등록된 지문이 아닙니다.";
	
	public static final String UNTRUSTED_FACET_ID = "인증되지 않은 RP Client 입니다.";
	
	/**
	 * Defaults to 0, the same value as RESULT_SUCCESS; callbacks treat any other code as a
	 * failure.
	 */
	private int errorCode = 0;
	private String description = null;
	
	/**
	 * Holds a code and a description exactly as given; no check ties the description to the code.
	 */
	public KICAFIDOResult(int code, String desc)
	{
		this.errorCode = code;
		this.description = desc;
	}
	
	public String getDescription() { return description;}

	public int getErrorCode() {return errorCode;}

}
