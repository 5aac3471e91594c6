/*
 * Reads device identifiers from the telephony service, the Play advertising ID client and secure
 * settings. It persists the chosen UID, a group record and a boolean flag in the private
 * "PREF_UID" preferences. Keys and most values are Base64-encoded on write, while getDeviceUid and
 * getDeviceGroup return the stored text without decoding it. The UID_* codes double as a one-digit
 * prefix on the stored UID that marks its source.
 */
package com.cyritro.smart.common.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyritro.smart.common.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DeviceUidUtil {

	public static final int UID_DEVICE_ID = 0x1;
	public static final int UID_GOOGLE_AD_ID = 0x2;
	public static final int UID_ANDROID_ID = 0x3;

	public static final int TARGET_SDK_CODE = 26;
	public static final String PREF_UID= "PREF_UID";
	public static final String KEY_NEW_DEVICE_UID = "new_device_uid";
	public static final String KEY_DEVICE_GROUP = "new_device_group";
	public static final String KEY_USE_NEW_DEVICE_UID = "use_new_device_uid";
	public static final String DEBUG_TAG = "DeviceUIdManager";

	/**
	 * Prefixes the decimal flag to the Base64 text, so flag 3 gives "3" followed by the encoded
	 * uid. Returns "" if encoding fails.
	 */
	public static String getDeviceUidBase64(String uid, int enFlag) {
		String deviceUid = "";

		try {
			return (enFlag + encodeBase64(uid));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deviceUid;
	}

	/**
	 * A null or empty uid is ignored, so an existing value is never cleared. Flag 0 stores the uid
	 * as given, and any positive flag stores the prefix plus Base64. commit writes synchronously.
	 */
	public static void putDeviceUid(Context context, String uid, int enFlag) {
		if (uid == null || "".equals(uid)) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREF_UID, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		try {
			String encodeUid = uid;
			if (enFlag > 0) {
				encodeUid = getDeviceUidBase64(uid, enFlag);
			}
			edit.putString(encodeBase64(KEY_NEW_DEVICE_UID), encodeUid);
			edit.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void putDeviceGroup(Context context, String deviceGroup) {
		if (deviceGroup == null || "".equals(deviceGroup)) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREF_UID, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		try {
			// The whole group value is Base64-encoded again, on top of any encoding already inside
			// it.
			edit.putString(encodeBase64(KEY_DEVICE_GROUP), encodeBase64(deviceGroup));
			edit.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null becomes "" instead of throwing.
	 */
	public static String encodeBase64(String data) throws UnsupportedEncodingException {
		if (data == null) {
			return "";
		}
		return Base64.encodeBytes(data.getBytes("UTF-8"));
	}

	public static String decodeBase64(String data) throws IOException {
		if (data == null) {
			return "";
		}
		return new String(Base64.decode(data.getBytes("UTF-8")));
	}

	@SuppressLint("MissingPermission")
	public static String getDeviceId(Context context) {

		String deviceId = "";

		try {
			// Any failure, such as a missing phone permission, is caught and yields "".
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;
	}

	/**
	 * AdvertisingIdClient blocks, so this must run off the main thread. Any exception gives "".
	 */
	public static String getGoogleAdId(Context context) {

		String id = "";
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if(info!=null) id = info.getId();
		} catch (Exception e) {
			id = "";
			e.printStackTrace();
		}
		return id;
	}

	public static String getAndroidId(Context context) {

		String id = "";

		id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (id == null) {
			id = "";
		}

		return id;
	}

	/**
	 * A missing key returns defStr, which is parsed directly; any other stored value is decoded
	 * first. Example: with no entry and default true the result is true, and a stored encoded
	 * "false" decodes to false. On any exception the result is false, whatever the default.
	 */
	private static boolean getBooleanUsingBase64(Context context, String preferenceName, String key, boolean defValue) {
		SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		boolean res = false;
		try {
			String defStr = String.valueOf(defValue);
			String encodedKey = encodeBase64(key);
			String resStr = pref.getString(encodedKey, defStr);
			if (!resStr.equals(defStr)) {
				resStr = decodeBase64(resStr);
			}
			res = Boolean.parseBoolean(resStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private static void setBooleanUsingBase64(Context context, String preferenceName, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		try {
			String resStr = String.valueOf(value);
			edit.putString(encodeBase64(key), encodeBase64(resStr));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		edit.commit();
	}

	/**
	 * Defaults to true when never set.
	 */
	public static boolean isUseNewDeviceUid(Context context) {
		return getBooleanUsingBase64(context, PREF_UID, KEY_USE_NEW_DEVICE_UID, true);
	}

	public static void setUseNewDeviceUid(Context context, boolean value) {
		setBooleanUsingBase64(context, PREF_UID, KEY_USE_NEW_DEVICE_UID, value);
	}


	public static String getDeviceUid(Context context) {
		String deviceUid = "";
		try {
			SharedPreferences pref = context.getSharedPreferences(PREF_UID, Context.MODE_PRIVATE);
			if (pref == null) {
				return deviceUid;
			}
			deviceUid = pref.getString(encodeBase64(KEY_NEW_DEVICE_UID), "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deviceUid;
	}

	public static String getDeviceGroup(Context context) {
		String deviceGroup = "";
		try {
			SharedPreferences pref = context.getSharedPreferences(PREF_UID, Context.MODE_PRIVATE);
			if (pref == null) {
				return deviceGroup;
			}
			deviceGroup = pref.getString(encodeBase64(KEY_DEVICE_GROUP), "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deviceGroup;
	}



	/**
	 * True from SDK 26 on; for example, 25 gives false.
	 */
	public static boolean isTargetSdk() {
		int sdkCode = Build.VERSION.SDK_INT;

		if (TARGET_SDK_CODE <= sdkCode) {
			return true;
		} else {
			return false;
		}
	}
}
