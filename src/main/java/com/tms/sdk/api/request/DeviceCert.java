/*
 * Registers the device with "deviceCert.m" and applies the settings the server returns. request
 * starts a HandlerThread whose Handler runs a chain of steps, each step returning the message for
 * the next: a permission check, then a wait for the push token, then the certification call, after
 * which the looper quits. On a "000" reply requiredResultProc stores the user id, key and flags,
 * syncs the notification settings, resends the queued read and click lists, starts or stops the
 * MQTT service and may start a log upload. The caller's callback then gets the code and body.
 */
package com.tms.sdk.api.request;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.PhoneState;
import com.tms.sdk.common.util.Prefs;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.push.GetFCMInstanceID;
import com.tms.sdk.push.mqtt.MQTTService;
import com.tms.sdk.push.mqtt.RestartReceiver;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCert extends BaseRequest {

	private class DeviceCertHandler extends HandlerThread implements Handler.Callback {
		/**
		 * Message codes for the steps; CHECK_PERMESSION also serves as the permission request
		 * code.
		 */
		private static final int CHECK_PERMESSION = 0;
		private static final int CHECK_TOKEN = 1;
		private static final int CHECK_ADID = 2;
		private static final int NEXT_CERT = 3;
		private static final int EXIT_AND_ERRORLOG = 4;
		/**
		 * Token polling tries: 15 waits of 2000 ms, so at most about 30 seconds.
		 */
		private static final int CHECK_MAX_COUNT = 15;
		private static final int NEXT_ADID = 5;

		/**
		 * Called on every deviceCert.m reply without a null check, so request needs a non-null
		 * callback.
		 */
		private final APIManager.APICallback API_CALL_BACK;

		private Handler mHandler;

		public DeviceCertHandler(String name, APIManager.APICallback callback) {
			super(name);
			API_CALL_BACK = callback;
			// The thread must be started before initLooper, since HandlerThread.getLooper returns
			// null for a thread that is not alive.
			start();
		}

		private Message delay(Message message) {
			try {
				// Runs on the handler thread, so the 2-second sleep blocks only this chain.
				Thread.sleep(2000);
				CLog.i(".");
			} catch (InterruptedException e) {
				message.obj = e.getMessage();
				message.what = EXIT_AND_ERRORLOG;
			}
			return message;
		}

		private void deposeLooper() {
			// Quitting the looper ends the thread; no further step runs after this.
			mHandler.removeCallbacks(this);
			mHandler.getLooper().quit();
		}

		private Message onCert() {
			// EXIT_AND_ERRORLOG is the result whether or not the call throws, so the chain always
			// ends after this step.
			Message message = new Message();
			message.what = EXIT_AND_ERRORLOG;

			// A customer id that differs from the last certified one clears the whole database
			// before registering.
			if (!TMSUtil.getCustId(mContext).equals(DataKeyUtil.getDBKey(mContext, "logined_cust_id"))) {
				CLog.i("DeviceCert:new user");
				mDB.deleteAll();
			}

			boolean isCreated = PhoneState.createDeviceToken(mContext);
			CLog.i("Device Cert request get UUID : " + ((isCreated) ? "Created" : "Exists"));

			if (StringUtil.isEmpty(TMSUtil.getGCMToken(mContext))) {
				CLog.i("DeviceCert:no push token");
				// Records "noToken" in place of an empty push token; onToken counts that value as
				// missing.
				DataKeyUtil.setDBKey(mContext, "registration_id", "noToken");
			}

			String errorMsg = "";
			try {
				apiManager.call("deviceCert.m", getParam(), new APIManager.APICallback() {
					@Override
					public void response(final String code, JSONObject jObject) {
						if ("000".equals(code)) {
							TMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");
							// The status is set before requiredResultProc, so it holds even if
							// processing fails partway.
							requiredResultProc(jObject);
						}
						API_CALL_BACK.response(code, jObject);
					}
				});
			} catch (Exception e) {
				errorMsg = e.getMessage();
			}
			message.obj = errorMsg;
			return message;
		}

		/**
		 * On API 23+ asks for READ_PHONE_STATE when mContext is an Activity; the chain
		 * moves on to the token step without waiting for the answer.
		 */
		private Message onCheckPermission() {
			Message message = new Message();
			if (Build.VERSION.SDK_INT > 22) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
						&& mContext instanceof Activity) {
					ActivityCompat.requestPermissions((Activity) mContext, new String[] { Manifest.permission.READ_PHONE_STATE }, CHECK_PERMESSION);
				}
			}
			message.what = CHECK_TOKEN;
			return message;
		}

		private Message onToken() {
			CLog.i("DeviceCert: Token checking...");
			Message message = new Message();
			int max = CHECK_MAX_COUNT;
			for (int i = 0; i < max; i++) {
				// Loops until a real token appears or 15 tries pass; either way the next step is
				// the certification call.
				if (StringUtil.isEmpty(TMSUtil.getGCMToken(mContext)) || "noToken".equals(TMSUtil.getGCMToken(mContext))) {
					message = delay(message);
				} else {
					break;
				}
			}
			message.what = NEXT_CERT;
			return message;
		}

		@Override
		public boolean handleMessage(Message message) {
			Message msg = new Message();
			switch (message.what) {
			// Each case returns the next message; EXIT_AND_ERRORLOG, or any unknown code, quits
			// the looper.
			case CHECK_PERMESSION:
				msg = onCheckPermission();
				break;
			case CHECK_TOKEN:
				msg = onToken();
				break;
			case NEXT_CERT:
				msg = onCert();
				break;
			default:
				if (msg.obj != null) {
					CLog.e(msg.obj.toString());
				}
				msg.what = EXIT_AND_ERRORLOG;
				break;
			}

			if (msg.what != EXIT_AND_ERRORLOG && msg != null) {
				// The next step is posted to the same Handler, so the steps run one after another
				// on this thread.
				mHandler.sendMessage(msg);
			} else {
				deposeLooper();
			}
			return false;
		}

		public void initLooper() {
			mHandler = new Handler(getLooper(), this);
		}

		public void reqDeviceCert() {
			mHandler.obtainMessage(CHECK_TOKEN).sendToTarget();
		}

		public void reqDeviceCertWithPermssion() {
			mHandler.obtainMessage(CHECK_PERMESSION).sendToTarget();
		}
	}

	public DeviceCert(Context context) {
		super(context);
	}

	@SuppressLint("DefaultLocale")
	private boolean requiredResultProc(JSONObject jObject) {
		try {
			// appUserId, encKey, collectApiLogFlag, collectPrivateLogFlag, notiFlag and mktFlag
			// are required: a missing one throws, returns false and skips all later steps.
			String appUserId = jObject.getString("appUserId");
			String encKey = jObject.getString("encKey");

			TMSUtil.setAppUserId(mContext, appUserId);
			TMSUtil.setEncKey(mContext, encKey);

			if (jObject.has("license")) {
				String licenseFlag = jObject.getString("license");
				TMSUtil.setLicenseFlag(mContext, licenseFlag);

				// A license of "E" or "P", or an sdkHalt of "Y", stops the MQTT service.
				if ("E".equals(TMSUtil.getLicenseFlag(mContext)) || "P".equals(TMSUtil.getLicenseFlag(mContext))) {
					mContext.stopService(new Intent(mContext, MQTTService.class));
				}
			}

			if (jObject.has("sdkHalt")) {
				String sdkHaltFlag = jObject.getString("sdkHalt");
				TMSUtil.setSDKLockFlag(mContext, sdkHaltFlag);
				if ("Y".equals(TMSUtil.getSDKLockFlag(mContext))) {
					mContext.stopService(new Intent(mContext, MQTTService.class));
				}
			}

			DataKeyUtil.setDBKey(mContext, "api_log_flag", jObject.getString("collectApiLogFlag"));
			DataKeyUtil.setDBKey(mContext, "private_log_flag", jObject.getString("collectPrivateLogFlag"));

			if (!StringUtil.isEmpty(TMSUtil.getCustId(mContext))) {
				DataKeyUtil.setDBKey(mContext, "logined_cust_id", TMSUtil.getCustId(mContext));
			}

			String notiFlag = jObject.getString("notiFlag");
			String mktFlag = jObject.getString("mktFlag");

			// Empty stored flags are seeded from the server, so on a first run they match and no
			// SetConfig goes out.
			if (StringUtil.isEmpty(DataKeyUtil.getDBKey(mContext, "noti_flag"))) {
				DataKeyUtil.setDBKey(mContext, "noti_flag", notiFlag);
			}

			if (StringUtil.isEmpty(DataKeyUtil.getDBKey(mContext, "mkt_flag"))) {
				DataKeyUtil.setDBKey(mContext, "mkt_flag", mktFlag);
			}

			// If a stored flag differs from the server's, SetConfig is sent with the server's
			// values.
			if (!DataKeyUtil.getDBKey(mContext, "noti_flag").equals(notiFlag) || !DataKeyUtil.getDBKey(mContext, "mkt_flag").equals(mktFlag)) {
				new SetConfig(mContext).request(notiFlag, mktFlag, null);
			}

			final JSONArray readArray = TMSUtil.arrayFromPrefs(mContext, "read_list");
			// Read ids queued in "read_list" are resent, and a "000" reply clears the queue.
			if (readArray.length() > 0) {

				new ReadMsg(mContext).request(readArray, new APIManager.APICallback() {
					@Override
					public void response(String code, JSONObject jObject) {
						if ("000".equals(code)) {
							Prefs prefs = new Prefs(mContext);
							prefs.putString("read_list", "");
						}

						// On "104", each entry that is not yet a JSONObject is rebuilt with
						// getReadParam, and the list is sent once more.
						if ("104".equals(code)) {

							for (int i = 0; i < readArray.length(); i++) {
								try {
									if (!(readArray.get(i) instanceof JSONObject)) {
										readArray.put(i, TMSUtil.getReadParam(readArray.getString(i)));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							new ReadMsg(mContext).request(readArray, new APIManager.APICallback() {
								@Override
								public void response(String code, JSONObject jObject) {
									if ("000".equals(code)) {
										Prefs prefs = new Prefs(mContext);
										prefs.putString("read_list", "");
									}
									
								}
							});
						}
					}
				});
			} else {
				CLog.i("readArray is null");
			}

			final JSONArray clickArray = TMSUtil.arrayFromPrefs(mContext, "click_list");
			// Queued clicks go out the same way: "000" empties "click_list", and other codes leave
			// it for a later run.
			if (clickArray.length() > 0) {
				new ClickMsg(mContext).request(clickArray, new APIManager.APICallback() {
					@Override
					public void response(String code, JSONObject jObject) {
						if ("000".equals(code)) {
							Prefs prefs = new Prefs(mContext);
							prefs.putString("click_list", "");
						}
					}
				});
			} else {
				CLog.i("clickArray is null");
			}

			// Private MQTT settings are applied only when the MQTT flag is "Y"; a "privateFlag"
			// other than "Y" stops the service.
			if ("Y".equals(TMSUtil.getMQTTFlag(mContext))) {
				String privateFlag = jObject.getString("privateFlag");
				DataKeyUtil.setDBKey(mContext, "private_flag", privateFlag);
				if ("Y".equals(privateFlag)) {

					String privateProtocol = jObject.getString("privateProtocol");
					String scheme = "";

					try {
						URI oldUri = new URI(TMSUtil.getMQTTServerUrl(mContext));
						// Protocol "T" maps to scheme "tcp" and "S" to "ssl"; any other value
						// leaves the scheme empty.
						if (privateProtocol.equals("T")) {
							scheme = privateProtocol.toLowerCase() + "cp";
						} else if (privateProtocol.equals("S")) {
							scheme = privateProtocol.toLowerCase() + "sl";
						}

						// A scheme different from the stored server URL's stops the service before
						// the restart broadcast below.
						if (oldUri.getScheme().equals(scheme)) {
							DataKeyUtil.setDBKey(mContext, "private_protocol", privateProtocol);
						} else {
							DataKeyUtil.setDBKey(mContext, "private_protocol", privateProtocol);
							mContext.stopService(new Intent(mContext, MQTTService.class));
						}

					} catch (NullPointerException e) {
						DataKeyUtil.setDBKey(mContext, "private_protocol", privateProtocol);
					}

					Intent i = new Intent(mContext, RestartReceiver.class);
					i.setAction("MQTT.START");
					mContext.sendBroadcast(i);
				} else {
					mContext.stopService(new Intent(mContext, MQTTService.class));
				}
			}

			// Logs are collected unless both log flags are "N".
			boolean isLogFlag = "N".equals(DataKeyUtil.getDBKey(mContext, "api_log_flag")) && "N".equals(DataKeyUtil.getDBKey(
					mContext, "private_log_flag"));
			if (!isLogFlag) {
				setCollectLog();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends logs once per day: a date past the stored "yesterday" resets "oneday_log" to "N"; the
	 * first run seeds "yesterday" with today; "Y" (set by CollectLog once sent) waits for the next day.
	 */
	private void setCollectLog() {
		// log한 날짜 판단
		String yesterday = DataKeyUtil.getDBKey(mContext, "yesterday");

		String today = DateUtil.getNowDateMo();
		boolean isDateAfter = false;

		try {
			// If the date check throws, isDateAfter stays false and the stored "oneday_log"
			// decides alone.
			isDateAfter = DateUtil.isDateAfter(yesterday, today);
		} catch (Exception e) {
		}

		if (isDateAfter) {
			DataKeyUtil.setDBKey(mContext, "oneday_log", "N");
		}

		if (!"Y".equals(DataKeyUtil.getDBKey(mContext, "oneday_log"))) {
			// First run: no date is stored, so today becomes the start and is saved.
			if (yesterday.equals("")) {
				yesterday = DateUtil.getNowDateMo();
				DataKeyUtil.setDBKey(mContext, "yesterday", yesterday);
			}
			new CollectLog(mContext).request(yesterday, null);
		}
	}

	/**
	 * Api Param
	 */
	public JSONObject getParam() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appKey", TMSUtil.getApplicationKey(mContext));
			jsonObject.put("uuid", TMSUtil.getUUID(mContext));
			jsonObject.put("pushToken", GetFCMInstanceID.getToken());
			jsonObject.put("appVer", PhoneState.getAppVersion(mContext));
			jsonObject.put("custId", TMSUtil.getCustId(mContext));
			jsonObject.put("sdkVer", "3.0.6");
			jsonObject.put("os", "A");
			jsonObject.put("osVer", PhoneState.getOsVersion());
			jsonObject.put("device", PhoneState.getDeviceName());
			jsonObject.put("sessCnt", "1");
			jsonObject.put("naCode", PhoneState.getCountry(mContext));
			jsonObject.put("langCode", PhoneState.getLanguage(mContext));

			return jsonObject;
		} catch (JSONException e) {
			// A JSONException yields null, which onCert passes to apiManager.call.
			e.printStackTrace();
		}
		return null;
	}

	public void request(APIManager.APICallback callback) {
		// The handler is created after the thread starts, and the chain then begins at the
		// permission step.
		DeviceCertHandler certHandler = new DeviceCertHandler("DeviceCert:request", callback);
		certHandler.initLooper();
		certHandler.reqDeviceCertWithPermssion();
	}
}
