/*
 * PageInfo describes a page to open, tagged with an app id. A native page carries an int id
 * resolved from its app URL by NativePageLink; a web page carries an action URL and an optional
 * request parameter string. It can be built from an app URL, from a JSON action object, or from a
 * Parcel. getIWebAction writes the same key layout back out as JSON. equals compares the app id
 * and page kind, then either the native id or the web fields.
 */
package com.cyritro.pot.smart.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * 페이지에 관한 정보를 저장하는 클래스
 * </pre>
 * 
 */
public class PageInfo implements Parcelable {
	/**
	 * 네이티브 페이지인가?
	 */
	public boolean mIsNativePage;
	/**
	 * 웹페이지 actionURL
	 */
	public String mActionURL;
	/**
	 * 앱 ID
	 */
	public String mAppID;
	/**
	 * 앱 URL
	 */
	public String mAppURL;
	/**
	 * 네이티브 페이지 ID
	 */
	public int mNativePageId;
	/**
	 * 파라미터
	 */
	public String mReqParam;

	/**
	 * 생성자
	 */
	public PageInfo() {
		// This default is kept only by the no-arg and app URL constructors; the JSON constructor
		// does not call this(), so mAppID stays null when ACTION_PARAM is absent.
		mAppID = "SMTPOT";
	}

	/**
	 * Parcelable 생성자
	 * 
	 * @param in
	 */
	public PageInfo(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so the two lists must
		// change together.
		mActionURL = in.readString();
		mAppID = in.readString();
		mAppURL = in.readString();
		mNativePageId = in.readInt();
		mIsNativePage = in.readInt() != 0;
		mReqParam = in.readString();
	}

	/**
	 * 생성자
	 * 
	 * @param appUrl
	 *            APP_URL
	 */
	public PageInfo(String appUrl) {
		this();
		mAppURL = appUrl;
		if (mAppURL != null) {
			mIsNativePage = true;
			mNativePageId = NativePageLink.getPageID(mAppURL);
		}
	}

	/**
	 * 생성자
	 * 
	 * @param jsonObject
	 *            json 객체
	 */
	public PageInfo(JSONObject jsonObject) {
		// optString returns "" for a missing key, so mActionURL is never null when built from
		// JSON.
		mActionURL = jsonObject.optString("ACTION_URL");
		JSONObject actionParam = jsonObject.optJSONObject("ACTION_PARAM");
		if (actionParam != null) {
			mAppID = actionParam.optString("APP_ID");

			JSONObject reqParam = actionParam.optJSONObject("REQ_PARAM");
			// A non-empty nested REQ_PARAM object is stored as its JSON text; otherwise the string
			// form is taken, and a blank string becomes null.
			if (reqParam != null && reqParam.length() > 0) {
				mReqParam = reqParam.toString();
			} else {
				mReqParam = actionParam.optString("REQ_PARAM");
				if (mReqParam.trim().length() == 0) {
					mReqParam = null;
				}
			}

			mAppURL = actionParam.optString("APP_URL");
			// An empty or missing APP_URL leaves the page as a web page with mNativePageId at 0.
			if (mAppURL.length() > 0) {
				mIsNativePage = true;
				mNativePageId = NativePageLink.getPageID(mAppURL);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PageInfo))
			return false;

		long startTime = System.currentTimeMillis();
		PageInfo obj = (PageInfo) o;

		// App ids must match, with two nulls counting as equal.
		if (obj.mAppID != null) {
			if (!obj.mAppID.equals(mAppID)) {
				return false;
			}
		} else if (mAppID != null) {
			return false;
		}

		if (obj.mIsNativePage != mIsNativePage) {
			return false;
		}

		// A native page compares only the page id, so two pages with the same id but different
		// URLs are equal.
		if (mIsNativePage) {
			if (obj.mNativePageId != mNativePageId) {
				return false;
			}
		} else {
			if (obj.mActionURL != null) {
				if (!obj.mActionURL.equals(mActionURL)) {
					return false;
				}
				if (obj.mReqParam != null) {
					if (!obj.mReqParam.equals(mReqParam)) {
						Logger.d("PageInfo", "elapsed time=" + (System.currentTimeMillis() - startTime));
						return false;
					}
				} else if (mReqParam != null) {
					return false;
				}
			} else if (mActionURL != null) {
				return false;
			}
		}

		return true;
	}

	public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
		public PageInfo createFromParcel(Parcel in) {
			return new PageInfo(in);
		}

		public PageInfo[] newArray(int size) {
			return new PageInfo[size];
		}
	};

	/**
	 * iWeb 액션을 얻기
	 * 
	 * @return IWEB_ACTION
	 * @throws JSONException
	 */
	public String getIWebAction() throws JSONException {
		JSONObject action = new JSONObject();
		JSONObject actionParam = new JSONObject();

		// org.json's put with a null value stores no key, so null fields are left out of the
		// output.
		actionParam.put("APP_ID", mAppID);
		actionParam.put("REQ_PARAM", mReqParam);
		actionParam.put("APP_URL", mAppURL);

		action.put("ACTION_PARAM", actionParam);
		action.put("ACTION_URL", mActionURL);

		return action.toString();
	}

	/**
	 * 앱 샐행 페이지인가?
	 * 
	 * @return 앱 샐행 페이지 여부
	 */
	public boolean isInAppPage() {
		String appId = StartingInfo.getInstance().mAppId;
		// Returns true for an empty app id, the app id loaded into StartingInfo, or "SMTCOM".
		return TextUtils.isEmpty(mAppID) || mAppID.equals(appId) || mAppID.equals("SMTCOM");
	}

	/**
	 * 네이티브 페이지 여부
	 * 
	 * @return 네이티브 페이지 여부
	 */
	public boolean isNativePage() {
		return mIsNativePage;
	}

	/**
	 * 웹 페이지 여부
	 * 
	 * @return 웹 페이지 여부
	 */
	public boolean isWebPage() {
		return !mIsNativePage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mActionURL);
		dest.writeString(mAppID);
		dest.writeString(mAppURL);
		dest.writeInt(mNativePageId);
		dest.writeInt(mIsNativePage ? 1 : 0);
		dest.writeString(mReqParam);
	}

}
