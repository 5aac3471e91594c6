/*
 * Shows toast messages through one shared Toast object, spaced at least 300 ms after the last one
 * shown. Each show overload stores the application context, then postToast schedules makeToast on
 * the main looper with a computed delay. makeToast creates the Toast on first use and afterwards
 * only replaces its text and duration.
 */
package com.cyritro.pot.smart.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 토스트메시지 관리 유틸리티 (정적 API만 제공)
 */
public class ToastManager {

	private static final String TAG = ToastManager.class.getSimpleName();

	/**
	 * Delay is max(0, 300 - delta): a toast shown 100 ms ago delays the next by 200 ms, one shown
	 * 500 ms ago gives 0.
	 */
	private static final long MIN_TOAST_INTERVAL_MILLIS = 300L;

	private static Toast mToast;
	private static Handler mHandler;
	private static long mLastToastFiredTime;
	private static Context mToastContext;

	private ToastManager() {

	};

	private synchronized static void makeToast(CharSequence charSeq, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(mToastContext, charSeq, duration);
		} else {
			mToast.setText(charSeq);
			mToast.setDuration(duration);
		}

		mLastToastFiredTime = System.currentTimeMillis();
		mToast.show();
	}

	/**
	 * delta uses the time the last toast actually fired, so two posts at 50 ms both wait 250 ms
	 * and the second replaces the first's text.
	 */
	private synchronized static void postToast(final CharSequence charSeq, final int duration) {
		long delta = System.currentTimeMillis() - mLastToastFiredTime;

		if (mHandler == null) {
			try {
				mHandler = new Handler(Looper.getMainLooper());
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
		}

		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					makeToast(charSeq, duration);
				}
			}, Math.max(0, MIN_TOAST_INTERVAL_MILLIS - delta));
		}
	}

	/**
	 * String resources
	 */
	public static void show(Context context, int id) {
		// The application context is stored instead of the caller's; it is read only when the
		// shared Toast is first created.
		mToastContext = context.getApplicationContext();
		postToast(context.getText(id), Toast.LENGTH_SHORT);
	}

	/**
	 * String resources
	 */
	public static void show(Context context, int id, int duration) {
		mToastContext = context.getApplicationContext();
		postToast(context.getText(id), duration);
	}

	/**
	 * CharSequence
	 */
	public static void show(Context context, CharSequence charSeq) {
		mToastContext = context.getApplicationContext();
		postToast(charSeq, Toast.LENGTH_SHORT);
	}
	
	/**
	 * CharSequence
	 */
	public static void show(Context context, CharSequence charSeq, int duration) {
		mToastContext = context.getApplicationContext();
		postToast(charSeq, duration);
	}

}
