package com.cyritro.pot.smart.common.constant;

/**
 * Page ID constants take their own value as their name. Renaming the field is safe, but changing
 * the value breaks the page lookup.
 */
public class PageID {
	//Main 화면
	public static final String SCCER0030 = "SCCER0030"; // 스마트기기인증 재등록
	public static final String SCCER0050 = "SCCER0050"; // 공인인증서 재등록
	public static final String SCCER0057 = "SCCER0057"; // 공인인증서 발급

	public static final String SCLGN0019 = "SCLGN0019"; // 회원가입 - 이용자정보 입력 (이메일 등록)
	public static final String SCLGN0024 = "SCLGN0024"; // 회원정보 변경
	public static final String SCLGN0029 = "SCLGN0029"; // 회원가입 2단계 : 휴대폰인증
	public static final String SCLGN0033 = "SCLGN0033"; // ID/비밀번호 찾기
	public static final String SCLGN0004 = "SCLGN0004"; // 인터넷뱅킹 로그인 : 액세스미디어 / 보안매체
	public static final String SCLGN0005 = "SCLGN0005"; // 로그인 : ID / PWD
	public static final String SCLGN0002 = "SCLGN0002"; // 인터넷뱅킹 ID회원 가입 : 회원정보 입력
	public static final String SCLGN0020 = "SCLGN0020"; // 개인회원가입 3단계 : 이용자정보 입력(이메일 등록)

	public static final String SCCOM0031 = "SCCOM0031"; // 닉네임
	public static final String SCCNT0044 = "SCCNT0044"; // 그룹채팅
	public static final String SCCNT0043 = "SCCNT0043"; // 고객센터
	public static final String SCCNT0013 = "SCCNT0013"; // 1:1 채팅
	public static final String SCCNT0012 = "SCCNT0012"; // 채팅방 목록 바로가기 시작하기 팝업
	public static final String SCCNT0011 = "SCCNT0011"; // 채팅방 목록
	/**
	 * Without a PAGE_ID this page still opens, but it shows no message, so callers that want
	 * content must pass one.
	 */
	public static final String SCCNT0010 = "SCCNT0010"; // 상세 조회 (PAGE_ID 전달 없이 페이지를 이동한 경우 이화면은 표시하지만 메시지 없음)
	public static final String SCCNT0007 = "SCCNT0007"; // 나의 채팅
	public static final String SCCNT0064 = "SCCNT0064"; // 온라인 상담

	public static final String STLON0085 = "STLON0085"; // 내게 딱맞는 상품찾기 바로가기
	public static final String STCNT0012 = "STCNT0012"; // 투자실전TV - 실시간 상품Q&A 팝업
	public static final String STCNT0022 = "STCNT0022"; // 전체방송 보기
	public static final String SCCOM0068 = "SCCOM0068"; // 공지사항
	public static final String SCCOM0071 = "SCCOM0071"; // 이벤트
	public static final String SCCOM0107 = "SCCOM0107"; // 지점 어플 설치
	public static final String STCNT0019 = "STCNT0019";	// 커뮤니티
	public static final String STCNT0033 = "STCNT0033";	// 게임 Page
	public static final String SCCOM0157 = "SCCOM0157";	// 배플 연동
	public static final String SCCOM0158 = "SCCOM0158";	// 배플 지점 리스트
	public static final String SCCOM0165 = "SCCOM0165";	// 그림판
	public static final String SCCOM0171 = "SCCOM0171";	// 기업사사 조직뱅킹
	
	/**
	 * ActionData가 반복되어 입력되어 관리용으로 뺌
	 */
	public static class ComponentID
	{
		public static final String c027615 = "c027615";		// TEN본부
		public static final String c022041 = "c022041";		// 글로벌본부
		public static final String c027076 = "c027076";		// TEN본부 코스
		/**
		 * Some fields here start with upper-case "C" while every value starts with lower-case "c".
		 * The value is what gets matched, not the field name.
		 */
		public static final String C015619 = "c015619";		// 내게딱맞는상품찾기
		public static final String C015321 = "c015321";		// 쉬운계좌번호 헬프
		public static final String C015620 = "c015620";
	}
}
