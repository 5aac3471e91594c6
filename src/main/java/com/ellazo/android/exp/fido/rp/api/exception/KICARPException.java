package com.ellazo.android.exp.fido.rp.api.exception;

import com.ellazo.android.exp.fido.uaf.exception.UAFException;

/**
 * FIDO UAF SDK 내부에서 발생하는 에러 클래스(RP Client)
 */
public class KICARPException extends Exception{
	
	public static final short NO_ERROR = 0;									// 성공
	
	public static final short WAIT_USER_ACTION = 1;							// User의 Action(핀코드입력, 지문스캔) 기다림 
		
	public static final short INSECURE_TRANSPORT = 2;						// RP Client의 전송계층이 보안채널이 아닌 경우 
	
	public static final short USER_CANCELLED = 3;							// 사용자가 취소
	
	public static final short UNSUPPORTED_VERSION = 4;						// 지원하지 않는 FIDO 프로토콜 버전입니다. 
	
	public static final short NO_SUITABLE_AUTHENTICATOR = 5;				// 적합한 인증장치가 설치되어 있지 않습니다. 
	
	public static final short PROTOCOL_ERROR = 6;							// JSON 메세지 분석 중 오류가 발생하였습니다. 
	
	public static final short UNTRUSTED_FACET_ID = 7;						// 인증되지 않은 RP Client 입니다. 
	
	public static final short UNKNOWN = 255;								// 알수 없는 에러
	
	/**
	 * 생성자  
	 * @param msg 에러메세지
	 */
	public KICARPException(String msg){
		super(msg);
	}	
	
	/**
	 * UAF Error Code에 따른 에러메세지를 반환하는 Method  
	 * @param errcode Error Code
	 * @return errStr 에러메세지
	 */
	public static String getErrorMessage(short errcode) {
		
		// Any code with no case here and not below zero falls back to this text, for example 8 or
		// 1000.
		String errStr = "Not Defined Error";
		switch(errcode){
		// The negative code -14 shares its message with UNTRUSTED_FACET_ID (7), and
		// getFIDOResultError maps both to 2001.
		case -14:
			errStr = "인증되지 않은 RP Client 입니다.";
			break;
		case PROTOCOL_ERROR:
			errStr = "JSON 메세지 분석 중 오류가 발생하였습니다.";
			break;
		case UNSUPPORTED_VERSION:
			errStr = "지원하지 않는 FIDO 프로토콜 버전입니다.";
			break;
		case USER_CANCELLED:
		// 999 is the value getFIDOResultError returns for USER_CANCELLED, so an already-mapped
		// cancel code gets the same message.
		case 999:
			errStr = "사용자 취소";
			break;
		case NO_ERROR:
			errStr = "성공";
			break;
		case WAIT_USER_ACTION:
			errStr = "WAIT_USER_ACTION";
			break;
		case NO_SUITABLE_AUTHENTICATOR:
			errStr = "적합한 인증장치가 설치되어 있지 않습니다.";
			break;
		case UNTRUSTED_FACET_ID:
			errStr = "인증되지 않은 RP Client 입니다.";
			break;
		case UNKNOWN:
			errStr = "알수 없는 오류 입니다.";
			break;
		case 5000:
			errStr = "지문 인증에 실패 하였습니다.";
			break;
		case 5001:
			errStr = "공인인증서 비밀번호를 틀렸습니다.";
			break;
		case 5002:
			errStr = "FIDO에 등록된 지문이 아닙니다.";
			break;
		case 9001:
			errStr = "단말 내부에 오류가 발생하였습니다. 다시 실행해 주세요.";
			break;
			
		default:
			// Only negative codes are handed to UAFException for their text. Positive codes with
			// no case keep the default message.
			if(errcode < 0){
				UAFException uaferr = new UAFException(errcode);
				errStr = uaferr.getMessage();
			}
			break;
		}

		return errStr;
	}
	
	/**
	 * UAF Error Code에 따른 FIDO Error Code를 반환하는 Method  
	 * @param errcode Error Code
	 * @return fidoErrorCode FIDO Error Code
	 */
	public static int getFIDOResultError(short errcode) {
		
		// Codes with no case here pass through unchanged, so 0, 1, 5000 or -3 come back as the
		// same number.
		int fidoErrorCode = errcode;

		switch(errcode){
		case PROTOCOL_ERROR:
			fidoErrorCode = 1005;
			break;
		case UNSUPPORTED_VERSION:
			fidoErrorCode = 2003;
			break;
		case USER_CANCELLED:
			fidoErrorCode = 999;
			break;
		case NO_SUITABLE_AUTHENTICATOR:
			fidoErrorCode = 2002;
			break;
		case -14:
		case UNTRUSTED_FACET_ID:
			fidoErrorCode = 2001;
			break;
		case UNKNOWN:
			fidoErrorCode = 9999;
			break;
		}
		
		return fidoErrorCode;
	}

	/**
	 * Exception Class의 getMessage Method를 오버라이딩
	 */
	@Override
	public String getMessage(){	
		StringBuilder sb = new StringBuilder();
		sb.append("[RPSDK]");
		// Every message starts with the "[RPSDK]" prefix. A null message therefore reads
		// "[RPSDK]null".
		sb.append(super.getMessage());
		return sb.toString();
	}
}
