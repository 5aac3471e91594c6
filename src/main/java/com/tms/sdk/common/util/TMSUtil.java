/*
 * Static helpers that read and write the SDK's settings and answer small questions about the
 * device and app. Most getters and setters pass a fixed key to DataKeyUtil.getDBKey/setDBKey. A
 * few values are also copied into Prefs, some come only from ProPertiesFileUtil, and icons, sound
 * and notification text come from the manifest's meta-data. For the app key, API server URL and
 * MQTT server URL, a stored check flag of "Y" makes the stored value win over the properties file,
 * so the matching setter only affects the getter while that flag is "Y". The remaining helpers
 * cover the foreground task, screen state, JSON arrays kept in Prefs and numbering of HTML links.
 */
package com.tms.sdk.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.TMS;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.security.SA2Enc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static, and the only field is a constant model list.
 */
public class TMSUtil implements ITMSConsts {

	/**
	 * Model strings that isDuplicateUuidDevice compares exactly and case-sensitively, so a model
	 * must appear here verbatim to match.
	 */
	private static final String[] mCheckDevice = new String[] { "SHV-E250S", "SHV-E250K", "SHV-E250L", "GT-N7100", "GT-N7105", "GT-N7102", "GT-N7108", "GT-N7109", "GT-N7108D", "SGH-I317",
			"SGH-I317M", "SGH-T889", "SGH-T889V", "SCH-I605", "SCH-R950", "SPH-L900", "SGH-N025", "SC-02E" };

	@SuppressWarnings("deprecation")
	public static String[] findTopActivity(Context context) {
		// Index 0 gets the package name and index 1 the class name of the top activity; when no
		// task is returned, both stay null.
		String[] array = new String[2];
		ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent, so the loop body runs at most once.
		List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo aTaskInfoList : taskInfoList) {
			array[0] = aTaskInfoList.topActivity.getPackageName();
			array[1] = aTaskInfoList.topActivity.getClassName();
		}

		return array;
	}

	/**
	 * True when the foreground task's top activity belongs to this app's package; this needs
	 * findTopActivity to have returned a non-null package name.
	 */
	public static boolean isRunnedApp(Context context) {
		boolean b = false;
		String[] taskinfo = findTopActivity(context);
		if (taskinfo[0].equals(context.getPackageName())) {
			b = true;
		}
		return b;
	}

	/**
	 * 기본적으로 제공되는 스크립트
	 * 
	 * @param context
	 * @return
	 */
	public static String getAddScript(Context context) {
		String script = "";

		AssetManager mgr = context.getAssets();
		InputStream is;
		byte[] buffer = null;

		try {
			is = mgr.open("tms-sdk.js");
			// The buffer is sized from available() and filled by a single read; new String decodes
			// the bytes with the platform default charset.
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
			script = new String(buffer);
		} catch (IOException e) {
			// Any failure to open or read leaves script as "", so callers get an empty script
			// rather than an exception.
			e.printStackTrace();
		}

		return script;
	}

	/**
	 * 앱의 key 값
	 * 
	 * @param context
	 * @return
	 */
	public static String getApplicationKey(Context context) {
		String result = "";

		try {
			String app_key_check = DataKeyUtil.getDBKey(context, "app_key_check");
			// Only the exact stored value "Y" switches to the key saved by setApplicationKey; null
			// or any other value falls back to app_key in the properties file.
			if ("Y".equals(app_key_check)) {
				result = DataKeyUtil.getDBKey(context, "app_key");
			} else {
				result = ProPertiesFileUtil.getString(context, "app_key");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 앱의 key 값 저장
	 * 
	 * @param context
	 */
	public static void setApplicationKey(Context context, String applicationKey) {
		DataKeyUtil.setDBKey(context, "app_key", applicationKey);
	}

	/**
	 * 고객사의 userId(ex-원스토어로 구매한 사용자의 계정명)
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppUserId(Context context) {
		return DataKeyUtil.getDBKey(context, "app_user_id");
	}

	/**
	 * 고객사의 userId(ex-원스토어로 구매한 사용자의 계정명)
	 * 
	 * @param context
	 * @param userId
	 */
	public static void setAppUserId(Context context, String userId) {
		DataKeyUtil.setDBKey(context, "app_user_id", userId);
		// The user id is mirrored into Prefs under pref_app_user_id, while getAppUserId reads only
		// the DB copy.
		Prefs pref = new Prefs(context);
		pref.putString("pref_app_user_id", userId);
	}

	/**
	 * 메타데이터의 UUID 사용 여부 (기본값 Y)
	 *
	 * @param context
	 * @return
	 */
	public static String getEnableUUIDFlag(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// A missing meta-data bundle or APMS_ENABLE_UUID entry throws here, and the catch
			// turns that into the default "Y"; a present value is returned trimmed, so " N " gives
			// "N".
			String uuid = bundle.get("APMS_ENABLE_UUID").toString().trim();
			if (uuid == null) {
				uuid = "Y";
			}
			return uuid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Y";
	}

	/**
	 * 서버에서 부여된 고유 사용자 아이디
	 * 
	 * @param context
	 * @return
	 */
	public static String getUUID(Context context) {
		return DataKeyUtil.getDBKey(context, "uuid");
	}

	/**
	 * 서버에서 부여된 고유 사용자 아이디 저장
	 * 
	 * @param context
	 */
	public static void setUUID(Context context, String uuid) {
		DataKeyUtil.setDBKey(context, "uuid", uuid);
	}

	/**
	 * 고객사 아이디
	 * 
	 * @param context
	 * @return
	 */
	public static String getCustId(Context context) {
		return DataKeyUtil.getDBKey(context, "cust_id");
	}

	/**
	 * 고객사 아이디 저장
	 * 
	 * @param context
	 * @param appKey
	 */
	public static void setCustId(Context context, String appKey) {
		DataKeyUtil.setDBKey(context, "cust_id", appKey);
	}

	/**
	 * 라이센스 플래그
	 * 
	 * @param context
	 * @return
	 */
	public static String getLicenseFlag(Context context) {
		return DataKeyUtil.getDBKey(context, "license_flag");
	}

	/**
	 * 라이센스 플래그 저장
	 * 
	 * @param context
	 */
	public static void setLicenseFlag(Context context, String licenseFlag) {
		DataKeyUtil.setDBKey(context, "license_flag", licenseFlag);
	}

	public static String getServerUrl(Context context) {
		String result = "";

		try {
			String api_server_check = DataKeyUtil.getDBKey(context, "api_server_check");
			// Same choice as in getApplicationKey: "Y" picks the server_url saved by setServerUrl,
			// and anything else reads api_server_url from the properties file.
			if ("Y".equals(api_server_check)) {
				result = DataKeyUtil.getDBKey(context, "server_url");
			} else {
				result = ProPertiesFileUtil.getString(context, "api_server_url");
			}
			// Turns a null lookup into "", so callers can test for emptiness without a null check.
			if (result == null || result.equals("")) {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void setServerUrl(Context context, String serverUrl) {
		DataKeyUtil.setDBKey(context, "server_url", serverUrl);
	}

	public static String getGCMProjectId(Context context) {
		// Read straight from the properties file, with no stored override.
		return ProPertiesFileUtil.getString(context, "gcm_project_id");
	}

	/**
	 * SDK Lock Flag
	 * 
	 * @param context
	 * @return
	 */
	public static String getSDKLockFlag(Context context) {
		return DataKeyUtil.getDBKey(context, "sdk_lock_flag");
	}

	public static void setSDKLockFlag(Context context, String lockFlag) {
		DataKeyUtil.setDBKey(context, "sdk_lock_flag", lockFlag);
	}

	public static String getGCMToken(Context context) {
		return DataKeyUtil.getDBKey(context, "registration_id");
	}

	public static void setGCMToken(Context context, String registration_id) {
		DataKeyUtil.setDBKey(context, "registration_id", registration_id);
	}

	/**
	 * 암호화 키 설정
	 * 
	 * @param context
	 * @param encKey
	 */
	public static void setEncKey(Context context, String encKey) {
		// The key is encoded before it is stored, so the DB and Prefs hold the same encoded text;
		// getEncKey reverses this with SA2Dec.decrypt using the same second argument.
		String encEncKey = SA2Enc.encode(encKey, "ENC_KEY_PLACEHOLDER");
		DataKeyUtil.setDBKey(context, "enc_key", encEncKey);
		Prefs pref = new Prefs(context);
		pref.putString("pref_enc_key", encEncKey);
	}

	/**
	 * 암호화 키 가져오기
	 * 
	 * @param context
	 * @return
	 */
	public static String getEncKey(Context context) {
		// Reads only the DB copy written by setEncKey; the Prefs copy is not used here.
		String key = DataKeyUtil.getDBKey(context, "enc_key");
		String decKey = SA2Dec.decrypt(key, "ENC_KEY_PLACEHOLDER");
		return decKey;
	}

	public static String getMQTTFlag(Context context) {
		String result = "N";
		try {
			result = ProPertiesFileUtil.getString(context, "mqtt_flag");
			// A missing or empty mqtt_flag means "N"; if the lookup throws, the initial "N" is
			// kept.
			if (result == null || result.equals("")) {
				result = "N";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getMQTTServerKeepAlive(Context context) {
		// The keep-alive is returned as text; "400" is used when the property is missing, empty or
		// its lookup throws.
		String result = "400";
		try {
			result = ProPertiesFileUtil.getString(context, "mqtt_server_keepalive");
			if (result == null || result.equals("")) {
				result = "400";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getMQTTServerUrl(Context context) {
		String result = "";

		try {
			// Protocol "S" selects the SSL address, and any other value, including null, selects
			// the TCP address.
			String privateProtocol = getPrivateProtocol(context);

			String mqtt_server_check = DataKeyUtil.getDBKey(context, "mqtt_server_check");
			// The stored keys (mqtt_server_ssl_url, mqtt_server_tcp_url) differ in word order from
			// the property keys (mqtt_server_url_ssl, mqtt_server_url_tcp), so both spellings must
			// be kept as they are.
			if ("Y".equals(mqtt_server_check)) {
				result = DataKeyUtil.getDBKey(context, ("S".equals(privateProtocol) ? "mqtt_server_ssl_url" : "mqtt_server_tcp_url"));
			} else {
				result = ProPertiesFileUtil.getString(context, ("S".equals(privateProtocol) ? "mqtt_server_url_ssl" : "mqtt_server_url_tcp"));
			}
			if (result == null || result.equals("")) {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expects at least two arguments: url[0] is stored as the SSL address and url[1] as the TCP
	 * address. With one argument, the SSL write happens and then url[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setMQTTServerUrl(Context context, String... url) {
		DataKeyUtil.setDBKey(context, "mqtt_server_ssl_url", url[0]);
		DataKeyUtil.setDBKey(context, "mqtt_server_tcp_url", url[1]);
	}

	/**
	 * True only when the stored value is exactly "Y"; a key that was never set (null) reads as
	 * false. getPopupActivity follows the same rule.
	 */
	public static Boolean getNotiOrPopup(Context context) {
		boolean b = false;
		String currentVal = DataKeyUtil.getDBKey(context, "notiorpopup_setting");

		if ("Y".equals(currentVal)) {
			b = true;
		}
		return b;
	}

	/**
	 * Stores "Y" or "N"; a null b throws NullPointerException on unboxing, as it also does in
	 * setPopupActivity and setVibration.
	 */
	public static void setNotiOrPopup(Context context, Boolean b) {
		DataKeyUtil.setDBKey(context, "notiorpopup_setting", (b ? "Y" : "N"));
	}

	public static Boolean getPopupActivity(Context context) {
		boolean b = false;
		String currentVal = DataKeyUtil.getDBKey(context, "ispopup_activity");

		if ("Y".equals(currentVal)) {
			b = true;
		}
		return b;
	}

	public static void setPopupActivity(Context context, Boolean b) {
		DataKeyUtil.setDBKey(context, "ispopup_activity", (b ? "Y" : "N"));
	}

	/**
	 * 전문 암호화 설정 값
	 * 
	 * @param context
	 * @return
	 */
	public static String getPrivateFlag(Context context) {
		return DataKeyUtil.getDBKey(context, "private_flag");
	}

	/**
	 * 전문 로그 출력 플래그
	 * 
	 * @param context
	 * @return
	 */
	public static String getPrivateLogFlag(Context context) {
		return DataKeyUtil.getDBKey(context, "private_log_flag");
	}

	/**
	 * 전문 암호화 적용 프로토콜
	 * 
	 * @param context
	 * @return
	 */
	public static String getPrivateProtocol(Context context) {
		return DataKeyUtil.getDBKey(context, "private_protocol");
	}

	/**
	 * Returns the resource id in meta-data TMS_SET_ICON, or 0 when the entry is missing or not an
	 * Integer, because the failed cast or unboxing is caught. getLargeIconId and getNotiSound work
	 * the same way.
	 */
	public static int getIconId(Context context) {
		int resId = 0;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			resId = (Integer) bundle.get("TMS_SET_ICON");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static int getLargeIconId(Context context) {
		int resId = 0;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			resId = (Integer) bundle.get("TMS_SET_LARGE_ICON");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static int getNotiSound(Context context) {
		int resId = 0;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			resId = (Integer) bundle.get("TMS_SET_NOTI_SOUND");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static String getNotiBackColor(Context context) {
		String color = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// An absent TMS_NOTI_BACK key or missing metaData throws inside the try, so "" is
			// returned.
			color = bundle.get("TMS_NOTI_BACK").toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	public static String getBigNotiContextMsg(Context context) {
		String msg = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// The same holds as for getNotiBackColor: a missing TMS_NOTI_CONTENT key returns "".
			msg = bundle.get("TMS_NOTI_CONTENT").toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	public static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// Looks up this app's own ApplicationInfo with no flags, only to get its label.
			ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			ai = null;
		} catch (Throwable t) {
			// Any failure other than NameNotFoundException returns the package name at once.
			return context.getPackageName();
		}

		// A missing ApplicationInfo also falls back to the package name.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : context.getPackageName());
		return applicationName;
	}

	public static boolean isScreenOn(Context context) {
		boolean result = false;
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Returns directly from the try, so false comes back only when the service lookup or
			// call throws; TMS.clear() in finally runs on every call either way.
			return pm.isScreenOn();
		} catch (Exception e) {
		} finally {
			TMS.clear();
		}
		return result;
	}

	public static String getDeviceCertStatus(Context context) {
		// Device certification status lives only in Prefs, unlike most values here, which use the
		// DB.
		Prefs pref = new Prefs(context);
		return pref.getString("pref_devicecert_status");
	}

	public static void setDeviceCertStatus(Context context, String deviceCertStatus) {
		Prefs pref = new Prefs(context);
		pref.putString("pref_devicecert_status", deviceCertStatus);
	}

	public static JSONArray arrayFromPrefs(Context context, String PF_KEY) {
		Prefs mPref = new Prefs(context);
		String temp = mPref.getString(PF_KEY);

		JSONArray jsonArray = new JSONArray();
		try {
			// An empty or malformed stored string fails to parse and leaves the empty array, so
			// callers always get a non-null JSONArray.
			jsonArray = new JSONArray(temp);
		} catch (Exception e) {
		}
		return jsonArray;
	}

	public static void arrayToPrefs(Context context, String PF_KEY, Object tempobj) {
		Prefs mPref = new Prefs(context);

		JSONArray jsonarray;
		String temp = mPref.getString(PF_KEY);
		try {
			// An empty stored string starts a new array; otherwise the stored array is parsed and
			// tempobj is appended, so a stored [1] with tempobj 2 becomes [1,2].
			if ("".equals(temp)) {
				jsonarray = new JSONArray();
			} else {
				jsonarray = new JSONArray(temp);
			}
			jsonarray.put(tempobj);
			// A parse failure skips this write and leaves the stored value unchanged.
			mPref.putString(PF_KEY, jsonarray.toString());
		} catch (Exception e) {
		}
	}

	@SuppressLint("UseSparseArrays")
	public static Map<Integer, String> getLinkFromHtml(String pageHtml) {
		Map<Integer, String> m = new HashMap<Integer, String>();
		// Group 1 captures an optional opening quote and group 2 the address up to a quote, > or
		// whitespace; \1 requires the same closing quote, and group 4 is the link text. Without
		// DOTALL, a link whose text spans a line break is not matched.
		Pattern p = Pattern.compile("<a\\s*href\\s*=\\s*([\"']*)([^\"'>\\s]+)\\1(.*?)>(.*?)</a>");
		Matcher m2 = p.matcher(pageHtml);
		// Keys start at 1 in document order, so <a href="a.html">A</a><a href='b'>B</a> gives
		// {1=a.html, 2=b}, the same numbers replaceLink assigns.
		int cnt = 1;
		while (m2.find()) {
			m.put(cnt, m2.group(2));
			cnt++;
		}

		return m;
	}

	/**
	 * HTML 문서의 a 링크 주소를 순서대로 click://번호 형태로 치환함
	 * 
	 * @param pageHtml
	 *            HTML 문자열
	 * @return 링크가 치환된 HTML 문자열
	 */
	public static String replaceLink(String pageHtml) {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile("<a\\s*href\\s*=\\s*([\"']*)([^\"'>\\s]+)\\1(.*?)>(.*?)</a>");
		Matcher m2 = p.matcher(pageHtml);
		int cnt = 1;
		while (m2.find()) {
			m2.appendReplacement(sb, Matcher.quoteReplacement(m2.group(0).replace(m2.group(2), "click://" + cnt)));
			cnt++;
		}
		// Copies the text after the last match, which would otherwise be dropped.
		m2.appendTail(sb);
		return sb.toString();
	}

	/**
	 * UUID 중복 확인 대상 단말 모델 여부
	 * 
	 * @param model
	 * @return
	 */
	public static boolean isDuplicateUuidDevice(String model) {
		// A null model throws NullPointerException; matching is exact, so a difference in case or
		// an extra space gives no match.
		for (int i = 0; i < mCheckDevice.length; i++) {
			if (model.equals(mCheckDevice[i])) {
				return true;
			}
		}
		return false;
	}

	public static JSONObject getReadParam(String msgId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("msgId", msgId);
			// The date stamp is taken when this method is called, from DateUtil.getNowDate().
			obj.put("workday", DateUtil.getNowDate());
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null instead of a partly filled object when building fails, so callers must
			// check for null.
			return null;
		}
		return obj;
	}

	public static void setVibration(Context context, Boolean b) {
		// Stored as "Y" or "N" under vibe_flag, the same encoding as the other boolean settings.
		DataKeyUtil.setDBKey(context, "vibe_flag", (b ? "Y" : "N"));
	}
}
