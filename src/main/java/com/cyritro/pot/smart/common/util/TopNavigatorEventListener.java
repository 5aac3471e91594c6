package com.cyritro.pot.smart.common.util;

import java.util.HashMap;

/**
 * 탑네비게이션 액션처리 이벤트 리스너
 */
public interface TopNavigatorEventListener {

	/**
	 * 네비게이션 관련 콜백 (HashMap)
	 * @param hashMap 요청 데이터
	 */
	void handleNavigatorRequest(HashMap hashMap);

	/**
	 * 네비게이션 관련 콜백 (문자열)
	 * @param queryString 요청 데이터
	 */
	void handleNavigatorRequest(String queryString);

}
