package com.cyritro.pot.smart.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;

/**
 * 자동 로그아웃 타이머. 화면이 보이는 동안(SmartPageActivity 의 onResume ~ onPause) 1초마다 로그인 세션의 남은 시간
 * (세션 시간 - 마지막 세션 갱신 뒤 지난 시간)을 본다. 30초 이하가 남으면 자동 로그아웃 안내 broadcast
 * (action_auto_logout_info)를 보내고, 다 지나면 로그아웃하고 홈으로 간다.
 */
public class LogoutTimer {

	private static final String TAG = LogoutTimer.class.getSimpleName();

	/** 안내를 시작하는 남은 시간(초) */
	private static final int INFO_SECONDS = 30;

	private static LogoutTimer sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;
	private boolean mTimeoutInfoBroadcastEnabled = true;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			check();
			if (mRunning) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private LogoutTimer(Context context) {
		mContext = context;
	}

	public static synchronized LogoutTimer getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LogoutTimer(context.getApplicationContext());
		}
		return sInstance;
	}

	public void start() {
		mHandler.removeCallbacks(mTick);
		mRunning = true;
		mHandler.post(mTick);
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mTick);
	}

	/**
	 * 자동 로그아웃 안내 팝업이 떠 있는 동안은 안내 broadcast 를 보내지 않는다.
	 */
	public void setTimeoutInfoBroadcastEnabled(boolean enabled) {
		mTimeoutInfoBroadcastEnabled = enabled;
	}

	private void check() {
		SessionManager sessionManager = SessionManager.getInstance();
		if (!sessionManager.isLogin()) {
			return;
		}
		long elapsed = (SystemClock.elapsedRealtime() - sessionManager.getLastSessionUpdateTime()) / 1000;
		long remain = StartingInfo.getInstance().mSessionTime * 60L - elapsed;
		if (remain <= 0) {
			Logger.d(TAG, "session timeout");
			SessionManager.requestLogout(mContext, false);
			SessionManager.clear();
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_go_home", true);
			mContext.startActivity(intent);
		} else if (remain <= INFO_SECONDS && mTimeoutInfoBroadcastEnabled) {
			mContext.sendBroadcast(new Intent("action_auto_logout_info"), "com.cyritro.pot.smart.permission.INNER_MESSAGE");
		}
	}
}
