package com.cyritro.pot.smart.common.data;

import com.cyritro.pot.smart.common.constant.Constants;

import org.json.JSONObject;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * 배너 정보 클래스
 * 
 */
public class BannerInfo {
	/**
	 * 배너 ID
	 */
	public String mBannerID;
	/**
	 * 이미지 경로
	 */
	public String mImagePath;
	/**
	 * 이미지 설명
	 */
	public String mImageAlt;
	/**
	 * 링크 JSONObject
	 */
	public JSONObject mIWebAction;

	/**
	 * webPageURL 얻기
	 * 
	 * @return WEB_PAGE_URL
	 */
	public String getWebPageURL() {
		try {
			if (mIWebAction != null) {
				// Prefixes the site domain, so ACTION_URL is expected to be a path. A missing key
				// throws and ends in the empty string below.
				return Constants.SITE_DOMAIN_URL + mIWebAction.getString("ACTION_URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned when there is no action object or the lookup failed, so callers never get null.
		return "";
	}
}
