package com.cyritro.pot.smart.common.data;

import com.cyritro.pot.smart.common.constant.Constants;

import org.json.JSONObject;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * 링크 페이지 정보 클래스
 * 
 */
public class LinkInfo {
	/**
	 * 링크 ID
	 */
	public String mLinkId;
	/**
	 * 페이지 ID
	 */
	public String mPageId;
	/**
	 * 페이지 제목
	 */
	public String mPageTitle;
	/**
	 * 링크 JSONObject
	 */
	public JSONObject mIWebAction;

	/**
	 * actionURL 얻기
	 * 
	 * @return ACTION_URL
	 */
	public String getActionURL() {
		try {
			if (mIWebAction != null) {
				// Returns ACTION_URL as stored, without the domain prefix that getWebPageURL adds.
				return mIWebAction.getString("ACTION_URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty string, never null, when the action object is absent or has no ACTION_URL.
		return "";
	}

	/**
	 * webPageURL 얻기
	 * 
	 * @return WEB_PAGE_URL
	 */
	public String getWebPageURL() {
		try {
			if (mIWebAction != null) {
				// Same lookup as getActionURL, but with Constants.SITE_DOMAIN_URL put in front.
				return Constants.SITE_DOMAIN_URL + mIWebAction.getString("ACTION_URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
