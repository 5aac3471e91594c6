package com.cyritro.pot.smart.common.constant;

/**
 * Web과 공유하는 ACTION NUMBER Web과 동일한 명칭을 병행 사용한다.
 */
public final class WebActions {
	/**
	 * TYPE_UNKNOWN (-1) is the result for anything not recognised, so callers must handle -1
	 * before dispatching.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_ACT     = 0;
	public static final int TYPE_DVI     = 1;
	public static final int TYPE_CER     = 2;
	public static final int TYPE_BSC     = 3;
	
	public static final String PREFIX_ACT = "ACT";
	public static final String PREFIX_DVI = "DVI";
	public static final String PREFIX_CER = "CER";
	public static final String PREFIX_BSC = "BSC";
	
	/**
	 * Three prefix letters plus four digits gives 7. Names of any other length are rejected before
	 * the prefix is checked.
	 */
	public static final int ACTION_FORMAT_LENGTH = 7;
	
	/**
	 * Maps an action name to one of the TYPE_* codes. A null argument throws NullPointerException
	 * at the length check. "ACT1000" gives TYPE_ACT, and "ACT100" gives TYPE_UNKNOWN because of
	 * its length.
	 */
	public static int getActionType(String actionName) {
		// Action Format Prefix가 잘못되 있거나 내부적으로 정의한 포멧과 맞지 않을 때 예외처리
		if (actionName.length() != ACTION_FORMAT_LENGTH) {
			return TYPE_UNKNOWN;
		}
		
		// Only the first three characters are checked here. A name like "ACTabcd" still returns
		// TYPE_ACT, and its number is left for parsing to reject.
		if (actionName.startsWith(PREFIX_ACT)) {
			return TYPE_ACT;
		} else if (actionName.startsWith(PREFIX_DVI)) {
			return TYPE_DVI;
		} else if (actionName.startsWith(PREFIX_CER)) {
			return TYPE_CER;
		} else if (actionName.startsWith(PREFIX_BSC)) {
			return TYPE_BSC;
		} else {
			return TYPE_UNKNOWN;
		}
	}
	
	/**
	 * The Action name 의 prefix(ACT, DVI, CER ...등)를 제외한 번호를 반환 
	 * 
	 * @param actionName ex) ACT1000 / DVI1000
	 * @return the Integer Value of the action without PREFIX 
	 */
	public static int getIntActionCodeExceptType(String actionName) {
		// This drops the first three characters and parses the rest. "DVI1008" gives 1008. A
		// non-numeric tail throws NumberFormatException, and a name shorter than 3 characters
		// throws StringIndexOutOfBoundsException. There is no length check here, so call
		// getActionType first.
		return Integer.parseInt(actionName.substring(3));
	}
	
	// ACT Actions
	public static class ACT {
		// 스플래시 화면
		public static final int ACT1000 = 1000;
		// 로그인 화면으로 이동 
		public static final int ACT1001 = 1001;
		// Home 화면으로 이동
		public static final int ACT1002 = 1002;
		// 뒤로가기
		public static final int ACT1003 = 1003;
		// 앱 종료
		public static final int ACT1004 = 1004;
		// Web/Native 상호간 페이지 이동 후 after action
		public static final int ACT1005 = 1005;
		// 멤버십카드 변경 후 재로그인
		public static final int ACT1006 = 1006;
		// 하단 로그인 버튼 후 (원터치업무, 알림메세지 상품가입 후)
		public static final int ACT1009 = 1009;
		// 로그아웃
		public static final int ACT1010 = 1010;
		// 사용자 환경 조회
		public static final int ACT1011 = 1011;
		// 회원페이지 이동 (PAGE_ID 필요)
		public static final int ACT1012 = 1012;
		// 모바일 일부인증서 발급 (인증서 재등록)
		public static final int ACT1013 = 1013;
		// Smart OTP 토큰 등록 (OnePass App URL 호출) - 모바일 일부인증서 등록
		public static final int ACT1014 = 1014;
		// Web 인증서 목록 동기화 및 사용 (iOS만 사용)
		public static final int ACT1015 = 1015;
		// 근거리 무선통신(NFC) 연결 (module 스마트OTP)
		public static final int ACT1016 = 1016;
		// QR코드 연결 (module 스마트OTP)
		public static final int ACT1017 = 1017;
		// Data 조회 (module 스마트OTP)
		public static final int ACT1018 = 1018;
		// PC 뱅킹 메인으로 앱버전 조회
		public static final int ACT1020 = 1020;
		// PC 뱅킹 메인으로 설정 저장(자동로그인, 자동인증서로그인 설정 동기화)
		public static final int ACT1021 = 1021;
		// PC 뱅킹 메인으로 최근이용서비스 목록 동기화
		public static final int ACT1022 = 1022;
		// [어플리케이션 설치 요청] - PC > 모바일
		public static final int ACT1023 = 1023;
		// [지점정보] - PC > 모바일
		public static final int ACT1024 = 1024;
		// [QR로그인] - PC > 모바일
		public static final int ACT1025 = 1025;
		// [인증서재사용] - PC > 모바일
		public static final int ACT1026 = 1026;
		// [설정_경로설정] - PC > 모바일
		public static final int ACT1027 = 1027;
		// [홈_스크랩변경] - PC > 모바일 / [톡_스크랩변경] - 모바일 > PC
		public static final int ACT1028 = 1028;
		// [발급완료] - PC > 모바일
		public static final int ACT1029 = 1029;
		// 스마트뱅킹 설정 동기화 - 모바일 > PC
		public static final int ACT1030 = 1030;
		// 회원가입 정보 설정
		public static final int ACT1034 = 1034;
		// 배플 로그인
		public static final int ACT1035 = 1035;
		// BioAuthenticator Callback
		public static final int ACT1036 = 1036;
		// Update Web View
		public static final int ACT1037 = 1037;
		// 공인인증서 서버 업로드
		public static final int ACT1041 = 1041;
		// 메인화면에서 로그인 해야할 경우
		public static final int ACT1046 = 1046;
		// Go Home
		public static final int ACT1049 = 1049;
		// APP Login PIN DATA
		public static final int ACT1072 = 1072;
		// WebView message 처리
		public static final int ACT1100 = 1100;
		// ID/PWD Login
		public static final int ACT1801 = 1801;
		// QR 코드 스캔 후 작업(인증요청에 대한 CALL BACK
		public static final int ACT2000 = 2000;
		// QR 스캔 로그인 화면
		public static final int ACT2001 = 2001;
		// QR 스캔 로그인 승인/거절
		public static final int ACT2002 = 2002;
		// 핀번호 변경
		public static final int ACT3000 = 3000;
		// OTP 인증번호 조회
		public static final int ACT3001 = 3001;
		// QR 로그인 시 저장된 핀코드 유무 확인
		public static final int ACT3002 = 3002;
		// QR 로그인 시 QR 데이타 전송
		public static final int ACT3003 = 3003;
		// 보안매체 원패스 조회
		public static final int ACT3004 = 3004;
		// 보안매체를 1보안서비스 자동으로 설정
		public static final int ACT3005 = 3005;
		// 보안매체를 스마트OTP 자동으로 설정
		public static final int ACT3006 = 3006;
		// 보안매체를 해당 서비스 비사용으로 설정
		public static final int ACT3007 = 3007;
		// 보안매체를 1보안서비스 자동으로 설정
		public static final int ACT3008 = 3008;
		// 보안매체를 스마트OTP 자동으로 설정
		public static final int ACT3009 = 3009;
		// 보안매체를 해당 서비스 비사용으로 설정
		public static final int ACT3010 = 3010;
		/**
		 * 9999 sits apart from the numbered ACT ranges.
		 */
		public static final int ACT9999 = 9999;
	}
	
	// 지문인식 Actions
	public static class DVI {
		
		public static final int DVI1000 = 1000; // Monitor 화면 전환 시작 ActionCode
		public static final int DVI1001 = 1001; // Monitor 다른 모드 연결 대기
		public static final int DVI1002 = 1002; // Monitor 다른 모드에서 결과값 전송
		public static final int DVI1003 = 1003; // Monitor 연결 상태에서 Mobile 화면 종료시
		public static final int DVI1004 = 1004; // Monitor 화면에서 holdVisible/request block
		public static final int DVI1005 = 1005; // 지문 감지 후 리더기 전원 OFF
		public static final int DVI1006 = 1006; // 지문 감지 후 리더기 전원 ON
		public static final int DVI1007 = 1007; // 지문값, Dongle 비밀번호 암호화 요청
		public static final int DVI1008 = 1008; // 지문값, Dongle 비밀번호 암호화 결과
		public static final int DVI1009 = 1009; // Monitor 접속 성공 (최초 로그인 아님)
		public static final int DVI1010 = 1010; // 설정 변경시 설정값(사용가능 횟수만 전송)
		public static final int DVI1011 = 1011; // Web 자동로그인
		public static final int DVI1013 = 1013; // PC 닉네임/유져네임 동기화
		public static final int DVI1014 = 1014; // PC/Mobile 최근이용계좌 동기화
		public static final int DVI1020 = 1020; // 장애 테스트 지문화면

	}
	
	// 공인인증서 Actions
	public static class CER {
		public static final int CER1000 = 1000; // 공인인증서 화면 전환 시작 ActionCode
		public static final int CER1001 = 1001; // 공인인증서 다른 모드 연결 대기
		public static final int CER1002 = 1002; // 공인인증서 다른 모드에서 결과값 전송
		public static final int CER1003 = 1003; // 공인인증서 연결 상태에서 Mobile 화면 종료시
		public static final int CER1004 = 1004; // 공인인증서 화면에서 holdVisible/request block
		public static final int CER1010 = 1010; // 공인인증서 설정 변경시 설정값(사용가능 횟수만 전송)
		public static final int CER1011 = 1011; // 공인인증서 MONITOR 접속 성공
		public static final int CER1012 = 1012; // 공인인증서 암호화 요청
		public static final int CER1020 = 1020; // 공인인증서 DER 파일 전송
		public static final int CER1021 = 1021; // 공인인증서 인증서 복사 완료(.KEY, .KSE, .CER파일 삭제 => .CER파일복사)
		public static final int CER1022 = 1022; // 공인인증서 EXPIRE_DATE로 임시 만료기간 설정하여 서명검증
		public static final int CER1023 = 1023; // 공인인증서 KISA 방식 저장 지원
		public static final int CER1024 = 1024; // 공인인증서 (.CER.KEY 합체)
		public static final int CER1025 = 1025; // 공인인증서 인증서 복사만 (.KEY, .KSE, .CER파일 삭제 => .CER파일만 복사)
		public static final int CER1026 = 1026; // 공인인증서 금융보안원에서 사용할 CERTPATH_INFO정보 송신(MAC 어드레스)
	}
	
	/**
	 * BSC codes start at 2001, so a name such as "BSC1000" gets TYPE_BSC from getActionType yet
	 * matches no constant here.
	 */
	public static class BSC {
		public static final int BSC2001 = 2001; // 로그인
		public static final int BSC2002 = 2002; // 로그아웃
		public static final int BSC2003 = 2003; // 회원정보 수정
		public static final int BSC2006 = 2006; // ACITON CODE 사용 범위 확인
		public static final int BSC2007 = 2007; // 로그인 시간 업데이트
		public static final int BSC2010 = 2010; // 핑거웹 계좌등록 매체 변경
		public static final int BSC2020 = 2020; // 최근이용계좌 동기화 - 상태만 변경시
		public static final int BSC2900 = 2900; // 모바일 매체 등록(생체 인증/스마트폰지문/일부인증서)
		public static final int BSC2901 = 2901; // 모바일 매체 변경: iWheel -> AHN
		public static final int BSC2902 = 2902; // 모바일 매체 변경: OTP -> AHN
	}
}
