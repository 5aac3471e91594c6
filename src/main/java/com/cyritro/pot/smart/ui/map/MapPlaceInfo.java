/*
 * Holds one map place's search result fields as raw strings.
 */
package com.cyritro.pot.smart.ui.map;

/**
 * 지도에 표시하는 장소(지점, ATM, 쿠폰 사용처, 아파트 단지) 한 곳의 정보. 값은 검색 응답의 문자열 그대로 담는다.
 */
public class MapPlaceInfo {
	/**
	 * Every field is public and starts as null. This class neither parses nor checks any value,
	 * including mapX and mapY.
	 */
	public String placeType;
	public String placeCode;
	public String searchType;
	public String mapCategory;
	public String mapX;
	public String mapY;
	public String name;
	public String address;
	public String telNo;
	public String telNoCall;
	public String detailUrl;
	public String awaiter;
	public String is365;
	public String isGlobal;
	public String is24Atm;
	public String otpYn;
	public String aptPrimaryFlag;
	public String aptSecondaryFlag;
	public String couponNo;
	public String couponName;
	public String couponDivision;
	public String couponRegisterDate;
	public String couponNoticeStartDate;
	public String couponNoticeEndDate;
	public String useOfferName;
	public String locationSeq;
}
