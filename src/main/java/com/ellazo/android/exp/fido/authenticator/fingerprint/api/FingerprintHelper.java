/*
 * Checks whether the device can use the fingerprint API and shows the fingerprint dialog in enroll
 * or verify mode; it also offers static getters that read named columns from the current row of a
 * Cursor. checkFingerprintSupport fills fingerprintManager and sets hardwareDetected. Until a call
 * to it has found hardware, both dialog methods show nothing and return false. Each dialog gets an
 * EnrollCallback or a VerifyCallback, which forwards its events to the callback given to this
 * helper.
 */
package com.ellazo.android.exp.fido.authenticator.fingerprint.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.ellazo.android.exp.fido.asm.FingerprintDialogFragment;

// 지문 지원 여부 확인과 지문 다이얼로그 표시를 담당한다.
@SuppressLint("NewApi")
public class FingerprintHelper {
	
	private Context context = null;
	/**
	 * Package-private so that EnrollCallback and VerifyCallback can forward to it; FingerSecurity
	 * passes null here.
	 */
	FingerprintCallback callback = null;
	private boolean cancelable = false;
	/**
	 * Set to true only by checkFingerprintSupport and never cleared, so once hardware is found it
	 * stays true even if later checks return 100.
	 */
	private boolean hardwareDetected = false;
	
	private FingerprintManager fingerprintManager = null;

	public FingerprintHelper(Context context, FingerprintCallback callback, boolean cancelable) {
		this.context = context;
		this.callback = callback;
		this.cancelable = cancelable;
	}

	public static String getAaid(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("aaid"));
	}

	public static String getAppId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("appid"));
	}

	public static String getCallerId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("callerid"));
	}

	public static long getCurrentTimestamp(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("currenttimestamp"));
	}

	public static String getKeyHandle(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("keyhandle"));
	}

	public static String getKeyId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("keyid"));
	}

	public static String getPersonaId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("personaid"));
	}

	public static String getSignCert(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("signcert"));
	}

	// 100: 지문 미지원, 101: 등록된 지문 없음, 102: 등록된 지문 있음
	public final int checkFingerprintSupport() {
		
		try {
			// FingerprintManage API 지원 여부 확인
			Class.forName("android.hardware.fingerprint.FingerprintManager");

			// getSystemService(Class) exists from API 23, the same level at which the class
			// checked above appeared.
			fingerprintManager = context.getSystemService(FingerprintManager.class);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return 100;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				if (hardwareDetected == false)
					hardwareDetected = true;

				if (fingerprintManager.hasEnrolledFingerprints()) {
					// 유저가 등록한 지문이 하나 이상 있다
					return 102;
				} else {
					// 등록된 지문이 없다
					return 101;
				}

			}
		}
		// Reached for API levels below 23, a null manager, or no fingerprint hardware.
		return 100;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final boolean showEnrollDialog() {
		
		if (hardwareDetected) {
			FingerprintCallback inner_callback = new EnrollCallback(this);

			FingerprintDialogFragment newFingerFragment = new FingerprintDialogFragment();
			newFingerFragment.configure(newFingerFragment.modeSettings, inner_callback);
			newFingerFragment.setFullscreen(cancelable);
			// The context must be an Activity, since it is cast here to reach the fragment
			// manager.
			newFingerFragment.show(((Activity) context).getFragmentManager(), "myFragment");
		}

		return hardwareDetected;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final boolean showVerifyDialog() {
		if (hardwareDetected) {
			FingerprintCallback inner_callback = new VerifyCallback(this);

			FingerprintDialogFragment newFingerFragment = new FingerprintDialogFragment();
			newFingerFragment.configure(newFingerFragment.modeFingerprint, inner_callback);
			newFingerFragment.setFullscreen(cancelable);
			newFingerFragment.show(((Activity) context).getFragmentManager(), "myFragment");
		}

		return hardwareDetected;
	}
}
