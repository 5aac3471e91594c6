/*
 * Defines string constants whose values are link identifiers, mostly equal to the constant's own
 * name. Three common links carry a _V2 suffix in their value that their name lacks. There are no
 * methods or state, only grouped constants with trailing labels naming the screen or feature each
 * identifier refers to.
 */
package com.cyritro.pot.smart.common.constant;

/**
 * The members are compile-time String constants, so javac inlines their values into callers. A
 * changed value takes effect only in recompiled classes.
 */
public final class LinkID {
	
	// 공통
	public static final String LINK_TALK_RESEARCH = "LINK_TALK_RESEARCH_V2"; // 상담사 등급별 배정 
	public static final String LINK_RESERVE_TEL = "LINK_RESERVE_TEL_V2";
	public static final String LINK_TALK_MAIN = "LINK_TALK_MAIN_V2"; // 데이터 포함 채팅 시작
	public static final String LINK_AP_BRCH = "LINK_AP_BRCH";
	public static final String LINK_PIN_MAIN = "LINK_PIN_MAIN"; // 핀번호변경 - 모바일 OTP(모바일 일부인증서)
	
	// 바로가기 LINK_QUICK_1 ~ LINK_QUICK_8
		public static final String LINK_QUICK_1 = "LINK_QUICK_1"; // 자주쓰는기능
		public static final String LINK_QUICK_2 = "LINK_QUICK_2"; // 국가지원금/급여이체
		public static final String LINK_QUICK_3 = "LINK_QUICK_3"; // 타행출금
		public static final String LINK_QUICK_4 = "LINK_QUICK_4"; // 계좌간이체
		public static final String LINK_QUICK_5 = "LINK_QUICK_5"; // 예적금해지
		public static final String LINK_QUICK_6 = "LINK_QUICK_6"; // 투자종합현황
		public static final String LINK_QUICK_7 = "LINK_QUICK_7"; // 펀드청약
		public static final String LINK_QUICK_8 = "LINK_QUICK_8"; // 펀드해지
	
	public static final String LINK_TALK_GW = "LINK_TALK_GW"; // 알링울 클릭시 톡 채팅 바로 연결
	public static final String LINK_CATEGORY_MENU = "LINK_CATEGORY_MENU";
	public static final String LINK_MEMB_JOIN = "LINK_MEMB_JOIN";
	public static final String LINK_HOME = "LINK_HOME";
	public static final String LINK_MEMB_ID = "LINK_MEMB_ID";
	public static final String LINK_MEMB_RE_PWD = "LINK_MEMB_RE_PWD";
	public static final String LINK_SEARCH = "LINK_SEARCH";
	public static final String LINK_CERT_REG = "LINK_CERT_REG";
	public static final String LINK_CERT_RENEW = "LINK_CERT_RENEW";
	public static final String LINK_CERT_ISSUE = "LINK_CERT_ISSUE";
	public static final String LINK_BS_ISSUE = "LINK_BS_ISSUE";
	public static final String LINK_BS_ISSUE_ADD = "LINK_BS_ISSUE_ADD";
	public static final String LINK_BS_INFO = "LINK_BS_INFO";
	public static final String LINK_LON_AREA = "LINK_LON_AREA";
	public static final String LINK_MEMB_E_PWD = "LINK_MEMB_E_PWD";  // 보안매체변경(ID/PWD -> 전문가)
	public static final String LINK_CART = "LINK_CART";
	public static final String LINK_MEMB_CHANGE_PWD = "LINK_MEMB_CHANGE_PWD";
	public static final String LINK_TRANSFER_RESULT = "LINK_TRANSFER_RESULT";
	public static final String LINK_REMOCON = "LINK_REMOCON";
    public static final String LINK_SEARCH_COUPON = "LINK_SEARCH_COUPON";
	public static final String LINK_IDPW = "LINK_IDPW";
	public static final String LINK_GAME_QUIT = "LINK_GAME_QUIT";

	// 원터치업무, 알림메세지 등  상품가입
	public static final String LINK_FUND_BUY = "LINK_FUND_BUY";
	public static final String LINK_PAY_INTEREST = "LINK_PAY_INTEREST";
	public static final String LINK_FUND_RESALE = "LINK_FUND_RESALE";
	public static final String LINK_GOLD_DEPOSIT = "LINK_GOLD_DEPOSIT";
	public static final String LINK_GOLD_GIVE = "LINK_GOLD_GIVE";

	/**
	 * Like the quick links, the six dropdown links differ only by their numeric suffix, and no
	 * label names their targets.
	 */
	public static final String LINK_DROPDOWN_1 = "LINK_DROPDOWN_1";
	public static final String LINK_DROPDOWN_2 = "LINK_DROPDOWN_2";
	public static final String LINK_DROPDOWN_3 = "LINK_DROPDOWN_3";
	public static final String LINK_DROPDOWN_4 = "LINK_DROPDOWN_4";
	public static final String LINK_DROPDOWN_5 = "LINK_DROPDOWN_5";
	public static final String LINK_DROPDOWN_6 = "LINK_DROPDOWN_6";
    /**
     * The values LINK_SEARCH, LINK_SEARCH_COUPON, LINK_SEARCH_BRCH and LINK_SEARCH_EMP all begin
     * with LINK_SEARCH, so a startsWith("LINK_SEARCH") check matches all four. Use an exact equals
     * to pick one.
     */
    public static final String LINK_SEARCH_BRCH = "LINK_SEARCH_BRCH"; // 영업점 검색 -> 영업점찾기
    public static final String LINK_SEARCH_EMP = "LINK_SEARCH_EMP";   // 영업점 검색 -> 전문가찾기

    public static final String LINK_SLIDE_BAR = "LINK_SLIDE_BAR";
    public static final String LINK_ALRIME = "LINK_ALRIME"; // 알리미설정해지
    
    /**
     * LINK_BIO_MAIN and LINK_BIO_FACE_MAIN share the LINK_BIO_ prefix and differ only after it, so
     * the same exact-match care applies.
     */
    public static final String LINK_BIO_MAIN = "LINK_BIO_MAIN";
    public static final String LINK_BIO_FACE_MAIN = "LINK_BIO_FACE_MAIN"; // 안면이미지등록(얼굴인식등록)
}
