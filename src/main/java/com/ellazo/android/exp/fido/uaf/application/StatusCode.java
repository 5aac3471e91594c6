package com.ellazo.android.exp.fido.uaf.application;

/**
 * Status code constants with a Korean text for each; getStatusMessage maps a code to that text.
 */
public class StatusCode {	
	/**
	 * OK is 0 and has no entry in getStatusMessage, so looking it up returns null.
	 */
	public static final int OK = 0;
	public static final int SUCCESS = 1200;
	public static final int E1202 = 1202; // 승인된 상태 입니다.
	
	// ... 1300번대는 정의된 것이 없음
	
	public static final int E1400 = 1400; // 잘못된 요청 입니다.
	public static final int E1401 = 1401; // 권한이 없습니다.
	public static final int E1403 = 1403; // 해당 요청은 허가되지 않았습니다.
	public static final int E1404 = 1404; // 해당 정보를 찾을 수 없습니다.
	public static final int E1408 = 1408; // 요청 제한 시간이 초과 되었습니다.
	
	// ... 1450번대는 정의된 것이 없음
	
	public static final int E1480 = 1480; // 알 수 없는 AAID 입니다.
	public static final int E1481 = 1481; // 알 수 없는 KeyID 입니다.
	
	// ... 1482 ~ 1489번대는 정의된 것이 없음
	
	public static final int E1490 = 1490; // 채널 바인딩이 거절 되었습니다.
	public static final int E1491 = 1491; // 유효하지 않은 요청 입니다.
	public static final int E1492 = 1492; // 서버 정책으로 수용 불가능한 Authenticator 입니다.
	public static final int E1493 = 1493; // 서버에 의해 거부된 Authenticator 입니다.
	public static final int E1494 = 1494; // 수용 불가능한 키 입니다.
	public static final int E1495 = 1495; // 수용 불가능한 알고리즘 입니다.
	public static final int E1496 = 1496; // 수용 불가능한 증명(Attestation) 데이터 입니다.
	public static final int E1497 = 1497; // 수용 불가능한 Client 기능입니다.
	public static final int E1498 = 1498; // 수용 불가능한 Content 입니다.
	public static final int E1500 = 1500; // 내부 서버 에러 입니다.
	
	/**
	 * Returns null for any code without a case, including OK and the unassigned 13xx, 145x and
	 * 1482-1489 ranges, so callers must check for null before displaying.
	 */
	public static String getStatusMessage(int statusCode) {
		String message = null;
		
		switch (statusCode) {
			case StatusCode.SUCCESS: 
				message = "Operation completed successfully.";
				break;
			case StatusCode.E1202:
				message = "승인된 상태 입니다.";				
				break;
			case StatusCode.E1400 : message = "잘못된 요청 입니다."; break;
			case StatusCode.E1401 : message = "권한이 없습니다."; break;
			case StatusCode.E1403 : message = "해당 요청은 허가되지 않았습니다."; break;
			case StatusCode.E1404 : message = "해당 정보를 찾을 수 없습니다."; break;
			case StatusCode.E1408 : message = "요청 제한 시간이 초과 되었습니다."; break;
			// The E1480 and E1481 messages add a second sentence that the matching constant
			// comments lack.
			case StatusCode.E1480 : message = "알 수 없는 AAID 입니다. 메타데이터에서 찾을 수 없습니다."; break;
			case StatusCode.E1481 : message = "알 수 없는 KeyID 입니다. 등록정보를 찾을 수 없습니다."; break;
			case StatusCode.E1490 : message = "채널 바인딩이 거절 되었습니다."; break;
			case StatusCode.E1491 : message = "유효하지 않은 요청 입니다."; break;
			case StatusCode.E1492 : message = "서버 정책으로 수용 불가능한 Authenticator 입니다."; break;
			case StatusCode.E1493 : message = "서버에 의해 거부된 Authenticator 입니다."; break;
			case StatusCode.E1494 : message = "수용 불가능한 키 입니다."; break;
			case StatusCode.E1495 : message = "수용 불가능한 알고리즘 입니다."; break;
			case StatusCode.E1496 : message = "수용 불가능한 증명(Attestation) 데이터 입니다."; break;
			case StatusCode.E1497 : message = "수용 불가능한 Client 기능입니다."; break;
			case StatusCode.E1498 : message = "수용 불가능한 Content 입니다."; break;
			case StatusCode.E1500 : message = "내부 서버 에러 입니다."; break;
			default:
				message = null;			
		}
		
		return message;
	}	
}
