package com.cyritro.pot.smart.common.sns;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 위비톡 공유: 메시지와 웹 링크를 텍스트 공유(ACTION_SEND)로 보내 사용자가 고른 메신저 앱으로 전달한다.
 */
public class SnsWibeeTalk {

	private final Activity mActivity;

	private SnsWibeeTalk(Activity activity) {
		mActivity = activity;
	}

	public static SnsWibeeTalk getInstance(Activity activity) {
		return new SnsWibeeTalk(activity);
	}

	public void post(String message, String webLink) {
		String text = TextUtils.isEmpty(webLink) ? message : message + " " + webLink;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		mActivity.startActivity(Intent.createChooser(intent, null));
	}
}
