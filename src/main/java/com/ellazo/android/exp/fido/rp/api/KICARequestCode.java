package com.ellazo.android.exp.fido.rp.api;

/**
 * RP API(FIDO Client API) 요청 사용시 Request Code
 *
 *
 */
public class KICARequestCode {
	/**
	 * FIDO DCAPI 등록과 관련된 요청 Code 번호(REQUEST_CODE_REGIST == 177)
	 */
	public static final int REQUEST_CODE_REGIST = 177;
	/**
	 * FIDO DCAPI 인증 관련 요청 Code 번호(REQUEST_CODE_AUTH == 178)
	 */
	public static final int REQUEST_CODE_AUTH = 178;
	/**
	 * FIDO DCAPI 등록 관련 정보를 확인하는 요청 Code 번호(REQUEST_CODE_GETINFO == 161)
	 */
	public static final int REQUEST_CODE_GETINFO = 161;
	/**
	 * FIDO DCAPI 등록관련 작업을 진행 할 수 있도록 User 번호 유효성 검증 요청 Code 번호(REQUEST_CODE_CHECK_USER_ID ==
	 * 193)
	 */
	public static final int REQUEST_CODE_CHECK_USER_ID = 193;
	/**
	 * FIDO DCAPI Deregistrateion 관련 요청 Code 번호(REQUEST_CODE_DEREG == 179)
	 */
	public static final int REQUEST_CODE_DEREG = 179;
	/**
	 * FIDO DCAPI 공인인증서 DN 등록 관련 요청 Code 번호(REQUEST_CODE_BLACK == 179)
	 */
	public static final int REQUEST_CODE_BLACK = 179;
	/**
	 * FIDO DCAPI CMP 관련 요청 Code 번호(REQUEST_CODE_CMP)
	 * <br>REQCODE_type_CMP == 71</br>
	 * <br>REQCODE_type_CERTINFO == 72</br>
	 * <br>REQCODE_type_SIGNEDDATA == 73</br>
	 */	
	public static final int REQCODE_type_CMP = 71;
	/**
	 * Unlike REQCODE_type_BLACK, these are ints.
	 */
	public static final int REQCODE_type_CERTINFO = 72;
	public static final int REQCODE_type_SIGNEDDATA = 73;
	/**
	 * A String, unlike the other codes, because it is sent as the opCode extra in place of "Reg".
	 */
	public static final String REQCODE_type_BLACK = "74";
}
