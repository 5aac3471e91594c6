package com.ellazo.android.exp.fido.authenticator.local.wrapper;

/**
 * 인증 관련 상수 및 결과 정의 코드를 선언해 놓은 클래스<br>
 */
public class AuthenticateCode {

	/* ================================================== */
	/* ============= 정상 인증 상태 정의 상수 ============ */
	/* ================================================== */
	/**
	 * 작업이 정상 처리 되었을 경우 사용되는 상수
	 */
	public static final int SUCCESS				= 0;
	/**
	 * 여러가지 이유로 사용자 요청에 의해서 작업이 취소되었을 경우 사용되는 상수
	 */
	public static final int USER_CANCEL				= 1;
	
	/* ================================================== */
	/* ========== 사용자 인증 장치 사용가능 상태 상수 ======== */
	/* ================================================== */
	/**
	 * 사용자 인증 장치 사용 가능 상태를 나타내는 상수
	 */
	public static final int STATE_ABLE_USER	= 201;	
	/**
	 * 사용자 인증 장치를 사용하기 위해서 등록이 필요함을 나타내는 상수
	 */
	public static final int STATE_NEED_REGI_AUTH		= 202;	
	/**
	 * 사용자 인증 장치를 사용할 수 없음을 나타내는 상수
	 */
	public static final int STATE_UNABLE_USER	= 203;
	
	/* ================================================== */
	/* ==== 사용자 인증 장치 사용 불능 상태 조상(parent) 상수 =========== */
	/* ================================================== */
	/**
	 * 사용자 인증 장치 미사용 불능 상태를 나타내는 조상(parent) 상수
	 */
	public static final int INVALID_AUTH_TYPE = 301;

	/**
	 * 지문 인증 장치 모달 다이얼로그를 사용하여 의 인증 요청을 의미하는 상수
	 */
	public static final int AUTH_FINGER				= 101;
	/**
	 * 음성 인증 장치 모달 다이얼로그를 사용하여 의 인증 요청을 의미하는 상수
	 */
	public static final int AUTH_VOICE				= 102;
	/**
	 * 패스 코드 인증 장치 모달 다이얼로그를 사용하여 의 인증 요청을 의미하는 상수
	 */
	public static final int AUTH_PASSCODE	= 103;
	
	/**
	 * 등록 작업을 수행한 후 결과 코드
	 */
	public static final String AuthResult_Success           = "AuthResult_Success";
	/**
	 * Reported by the fingerprint adapter when the helper sends "USER_CANCEL", in place of the raw
	 * text.
	 */
	public static final String AuthResult_UserCancel        = "AuthResult_UserCancel";
	public static final String AuthResult_TimeOut           = "AuthResult_TimeOut";
	public static final String AuthResult_VerifyFail        = "AuthResult_VerifyFail";
	public static final String AuthResult_RegiFail          = "AuthResult_RegiFail";
	/**
	 * Reported by the fingerprint adapter in place of the helper message "5 identify failed".
	 */
	public static final String AuthResult_Locking_Wait      = "AuthResult_Locking_Wait";
}
