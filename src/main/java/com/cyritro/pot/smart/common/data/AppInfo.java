package com.cyritro.pot.smart.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * 연계 앱 정보 클래스 (StartingInfo APP_INFO)
 * </pre>
 */
public class AppInfo implements Parcelable {
	/**
	 * 앱 ID
	 */
	public String mAppId;
	/**
	 * 스토어 안내 메시지
	 */
	public String mStoreMessage;
	/**
	 * 스토어 URL
	 */
	public String mStoreUrl;
	/**
	 * 패키지명
	 */
	public String mScheme;
	/**
	 * SSO 사용 여부
	 */
	public String mUseSSO;

	public AppInfo() {
	}

	public AppInfo(Parcel in) {
		mAppId = in.readString();
		mStoreMessage = in.readString();
		mStoreUrl = in.readString();
		mScheme = in.readString();
		mUseSSO = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAppId);
		dest.writeString(mStoreMessage);
		dest.writeString(mStoreUrl);
		dest.writeString(mScheme);
		dest.writeString(mUseSSO);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
