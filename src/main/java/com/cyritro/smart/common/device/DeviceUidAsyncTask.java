/*
 * Picks one device identifier in the background and, on first run, stores it in the UID
 * preferences along with a record of all candidate identifiers. doInBackground reads the three
 * candidates into fields and returns the code of the preferred non-blank one, with 0 meaning none.
 * onPostExecute maps that code back to its value and hands it to DeviceUidUtil. A UID or group
 * that is already stored is never overwritten here.
 */
package com.cyritro.smart.common.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUidAsyncTask extends AsyncTask<Void, Void, Integer> {


	private Context mContext;
	private String mDeviceId = "";
	private String mGoogleAdId = "";
	private String mAndroidId = "";

	public DeviceUidAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// A value counts as blank when it is null, empty or the text "null"; if all three are
		// blank the result stays 0.
		int uidCode = 0;

		if (mContext != null) {

			if (isGoogleServiceAvailable()) {
				mGoogleAdId = DeviceUidUtil.getGoogleAdId(mContext);
			}
			mDeviceId = DeviceUidUtil.getDeviceId(mContext);
			mAndroidId = DeviceUidUtil.getAndroidId(mContext);

			// From SDK 29 on, the Android ID is preferred, then the ad ID, then the device ID. On
			// older versions the order is reversed.
			if (29 <= Build.VERSION.SDK_INT) {
				if (mAndroidId == null || ("null".equals(mAndroidId)) || "".equals(mAndroidId)) {
					if (mGoogleAdId == null || ("null".equals(mGoogleAdId)) || "".equals(mGoogleAdId)) {
						if (mDeviceId == null || ("null".equals(mDeviceId)) || "".equals(mDeviceId)) {
							uidCode = 0;
						} else {
							uidCode = DeviceUidUtil.UID_DEVICE_ID;
						}
					} else {
						uidCode = DeviceUidUtil.UID_GOOGLE_AD_ID;
					}
				} else {
					uidCode = DeviceUidUtil.UID_ANDROID_ID;
				}
			} else {
				if (mDeviceId == null || ("null".equals(mDeviceId)) || "".equals(mDeviceId)) {
					if (mGoogleAdId == null || ("null".equals(mGoogleAdId)) || "".equals(mGoogleAdId)) {
						if (mAndroidId == null || ("null".equals(mAndroidId)) || "".equals(mAndroidId)) {
							uidCode = 0;
						} else {
							uidCode = DeviceUidUtil.UID_ANDROID_ID;
						}
					} else {
						uidCode = DeviceUidUtil.UID_GOOGLE_AD_ID;
					}
				} else {
					uidCode = DeviceUidUtil.UID_DEVICE_ID;
				}
			}
		}

		return uidCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		String deviceUid = "";
		// With result 0 no case matches, so deviceUid stays empty and putDeviceUid writes nothing.
		switch (result) {
			case DeviceUidUtil.UID_DEVICE_ID: {
				deviceUid = mDeviceId;
			}
			break;
			case DeviceUidUtil.UID_GOOGLE_AD_ID: {
				deviceUid = mGoogleAdId;
			}
			break;
			case DeviceUidUtil.UID_ANDROID_ID: {
				deviceUid = mAndroidId;
			}
			break;
		}

		if (mContext != null) {
			String uid = DeviceUidUtil.getDeviceUid(mContext);
			String deviceGroup = DeviceUidUtil.getDeviceGroup(mContext);
			// 별도의 정장된 UID 가 없을때, 기기에 저장
			if (uid == null || "".equals(uid)) {
				// On SDK 26 or later, with the flag unset (it defaults to true), the chosen ID is
				// stored as its code followed by its Base64 text. Otherwise the legacy ID is
				// stored with flag 0, unencoded.
				if (DeviceUidUtil.isTargetSdk() && DeviceUidUtil.isUseNewDeviceUid(mContext)) {
					DeviceUidUtil.putDeviceUid(mContext, deviceUid, result);
				} else {
					uid = SystemUtil.getPrevUniqueId(mContext);
					DeviceUidUtil.putDeviceUid(mContext, uid, 0);
				}
			}

			if (deviceGroup == null || "".equals(deviceGroup)) {
				// 그룹정보를 만들고 , 저장한다.
				Log.d(DeviceUidUtil.DEBUG_TAG, "deviceGroup:[" + setDeviceIDGroup(mContext) + "]");
			}
		}
	}

	/**
	 * Puts all three IDs into the JSON Base64-encoded, blank or not. It stores the JSON and
	 * returns it for the log line.
	 */
	private String setDeviceIDGroup(Context context) {

		JSONObject jObj = new JSONObject();

		try {
			jObj.put("IS_ENC", "Y");
			jObj.put("DEVICE_ID", getDeviceBase64(mDeviceId)); // 1
			jObj.put("GOOGLE_AD_ID", getDeviceBase64(mGoogleAdId)); // 2
			jObj.put("ANDROID_ID", getDeviceBase64(mAndroidId)); // 3
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DeviceUidUtil.putDeviceGroup(context, jObj.toString());
		return jObj.toString();
	}

	/**
	 * Returns "" if encoding fails; a null value also gives "".
	 */
	public static String getDeviceBase64(String value) {

		String data = "";

		try {
			data = DeviceUidUtil.encodeBase64(value);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The ad ID is fetched only when this returns true; otherwise it stays "".
	 */
	private boolean isGoogleServiceAvailable() {
		boolean isAvailable = false;
		int googleServiceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
		if (googleServiceAvailable == ConnectionResult.SUCCESS) {
			isAvailable = true;
		}
		return isAvailable;
	}

}
