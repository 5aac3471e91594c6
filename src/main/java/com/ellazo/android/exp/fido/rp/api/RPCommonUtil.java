/*
 * Static checks run before FIDO operations. Device blocking and API level come straight from
 * KeyStoreHelper. The local fingerprint state is mapped from FingerprintHelper's support code onto
 * KICAFIDOResult constants.
 */
package com.ellazo.android.exp.fido.rp.api;

import android.content.Context;

import com.ellazo.android.exp.fido.asm.KeyStoreHelper;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintHelper;

/**
 * FIDO 사용 가능 여부 확인 (KICARegistration, KICAAuthentication, KICADeregistration 공통)
 */
public class RPCommonUtil {

	private RPCommonUtil() {
	}

	/**
	 * 하드웨어 키스토어에 RSA 키를 보관할 수 없는 단말은 FIDO 사용이 차단된다.
	 * (인증장치 등록이 그런 단말에서 실패한다.)
	 */
	public static boolean isBlockedDevice() {
		return !KeyStoreHelper.isKeyChainSupported();
	}

	/**
	 * 지문 API(Android M 이상)를 지원하는 단말인지 확인
	 */
	public static boolean isFidoSupported() {
		return KeyStoreHelper.isApi23OrLater();
	}

	/**
	 * 로컬 인증(지문) 상태
	 * @return 3005: 사용할 수 없는 단말, 3006: 등록된 지문 없음, 3007: 등록된 지문 있음
	 */
	public static int getLocalVerifyState(Context context) {
		// A new helper is built on every call. Any code other than 102 or 101 is reported as an
		// unusable device.
		switch (new FingerprintHelper(context, null, false).checkFingerprintSupport()) {
		case 102:
			return KICAFIDOResult.LOCAL_VERIFY_REGISTED;
		case 101:
			return KICAFIDOResult.LOCAL_VERIFY_NOT_REGIST;
		default:
			return KICAFIDOResult.LOCAL_VERIFY_UNABLE_DEVICE;
		}
	}
}
