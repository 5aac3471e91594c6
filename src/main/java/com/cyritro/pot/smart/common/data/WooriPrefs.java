/*
 * Stores app settings in the private SharedPreferences file "CONFIG", with a static getter and
 * setter per key plus the generic getValue and putKeyValuePair. Every key is passed through
 * Util.encodeBase64 before use. Most values are also encoded on write and decoded on read by the
 * *UsingBase64 helpers. The Facebook, GCM and Twitter entries go through getString/setString
 * instead, which encode only the key and keep the value as given. Booleans are stored as the
 * encoded text of "true" or "false" and parsed back. An entry must be read by the same helper pair
 * that wrote it, or its value comes back still encoded or is decoded when it was never encoded.
 */
package com.cyritro.pot.smart.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tms.sdk.TMS;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Keeps no state of its own: every call reopens the file through the Context it is given, and
 * every setter commits on its own.
 */
public class WooriPrefs {
	// 환경설정값 XML 파일명
	private static final String PREF_CONFIG = "CONFIG";

	// 이전 버전 사용 여부 설정값 키명
	public static final String KEY_USE_PREV_VERSION = "has_shown_app_guide";

	// 간편 로그인 설정값 키명
	public static final String KEY_SETTING_SIMPLE_LOGIN = "setting_simple_login";

	// 트렌스키 자동 포커스 여부 설정값 키명
	public static final String KEY_TRANSKEY_AUTO_FOUCS = "transkey_auto_foucs";

	// 트렌스키 입력문자 표시 여부
	public static final String KEY_TRANSKEY_INPUT_TEXT_VISIBILITY = "transkey_input_text_visibility";

	// 푸시 알림 팝업 표시 설정값 키명
	public static final String KEY_PUSH_POPUP_VISIBILITY = "push_popup_visibility";
	// 푸시 알림 팝업 사용여부
	public static final String KEY_PUSH_POPUP_SETTING = "push_popup_setting";
	// 푸시 알림 진동 사용여부
	public static final String KEY_PUSH_VIBRATION_SETTING = "push_vibration_setting";
	// 푸시 알림 소리 사용여부
	public static final String KEY_PUSH_SOUND_SETTING = "push_sound_setting";

	// 이미지 공지 확인일자 설정값 키명
	public static final String KEY_IMAGE_NOTICE_CHECK_DATE = "image_notice_check_date";
	// 팝업 이미지 저장 설정값 키명
	public static final String KEY_NOTI_BANNER_IMAGE_URL = "noti_banner_image_url";
	// GCM에서 수신받은 RegisterationId 저장을 위한 설정값 키명
	public static final String KEY_GGM_REGISTRAION_ID = "gcm_registration_id";

	// 트위터 로그인 - 생성 아이디용
	public static final String TWITTER_ID = "TwitterId";
	// 트위터 로그인 - 생성 비밀번호용
	public static final String TWITTER_PWD = "TwitterPwd";
	// 트위터 로그인을 위한 Access Token 값
	public static final String KEY_TWITTER_TOKEN = "TwitterToken";
	// 트위터 로그인을 위한 Access Token Secret 값
	public static final String KEY_TWITTER_TOKEN_SECRET = "TwitterTokenSecret";

	// PIN 번호 일자 설정값 키명
	public static final String KEY_PIN_NUMBER_DATE = "key_pin_number_date";

	// PIN 장치 ID 설정값 키명
	public static final String KEY_PIN_DEVICE_ID = "key_pin_device_id";

	// 마지막으로 표시한 외환 환율 설정값 키명
	public static final String KEY_LAST_SHOWN_FOREIGN_EXCHANGE_RATE = "last_shown_foreign_exchange_rate";

	// 장치 지문정보 저장 설정값 키명
	public static final String KEY_BIO_FINGERPRINT_LOGIN_USE = "key_bio_fingerprint_login_use";
	// 얼굴 생체정보 저장 설정값 키명
	public static final String KEY_BIO_FACEPRINT_KICA_LOGIN_USE = "key_bio_faceprint_login_use";
	// 홍채 생체정보 저장 설정값 키명
	public static final String KEY_BIO_IRIS_LOGIN_USE = "key_bio_iris_login_use";
	// 장치 지문 정보 저장 설정값 키명 - KICA용
	public static final String KEY_BIO_FINGERPRINT_KICA_LOGIN_USE = "key_bio_fingerprint_Kica_login_use";

	// 장치 IC 인증 정보 저장 설정값 키명
	public static final String KEY_IC_CERT_USE = "key_ic_cert_use";

	// AI FDS 데이터 설정값 키명
	public static final String KEY_AI_FDS_N_DATA = "key_ai_fds_n_data";
	/**
	 * Like the N entry, this goes through the Base64 string helpers, and getAiFdsWData returns ""
	 * when nothing has been stored.
	 */
	public static final String KEY_AI_FDS_W_DATA = "key_ai_fds_w_data";

	// 장바구니 설정값 키명
	public static final String KEY_SHOPPING_BASKET = "shopping_basket";
	// SMS 인증번호 스크랩 필터링 정보 설정값 키명
	public static final String KEY_SMS_AUTH_NUM_SCRAP_FILTER = "sms_auth_num_scrap_filter";
	// Facebook 관련
	private static final String KEY_FACEBOOK_TOKEN = "FacebookToken";
	// 단말 UID 안내 표시 및 확인 설정값 키명
	public static final String KEY_DEVICE_UID_NOTICE_VISIBILITY = "device_uid_notice_visibility";
	/**
	 * Confirm and visibility are two separate boolean entries, and both read as false until they
	 * are set.
	 */
	public static final String KEY_DEVICE_UID_NOTICE_CONFIRM = "device_uid_notice_confirm";

	// PIB 메뉴 즐겨찾기
	private static final String PIB_QUICK_MENU_LIST = "pib_quick_menu_list";

	// 앱 가이드 표시 여부 설정값 키명
	public static final String KEY_HAS_SHOWN_APP_GUIDE = "has_new_shown_app_guide";

	// 디지털 OTP 미지원 단말 사용자 공지 팝업
	public static final String KEY_IS_DIGTAL_OTP_USER_NOTICE = "key_is_digtal_otp_user_notice";

	// 지도 검색 관련 설정값 키명
	public static final String KEY_MAP_AGREEMENT = "map_search_agreement";
	/**
	 * Type and range are kept as text. When never set, getMapSearchType returns "1" and
	 * getMapSearchRange returns "1000".
	 */
	public static final String KEY_MAP_SEARCH_TYPE = "map_search_type";
	/**
	 * Callers get the decoded text back, not a number, so any numeric use needs its own parsing.
	 */
	public static final String KEY_MAP_SEARCH_RANGE = "map_search_range";

	// 인증서 주체 RDN 설정값 키명
	public static final String KEY_PRINCIPAL_SUBJECT_RDN = "PrincipalSubjectRDN";

	// 미 확인 앱 설치 시 알림 관련
	public static final String KEY_UNKNOWN_SOURCE_CHECK_NOT_SHOW = "unknown_source_check_not_show";

	// 앱 실행시 이동 알림 팝업 표시
	public static final String KEY_APP_MOVE_NOTI_SETTING = "app_move_noti_setting";

	// 얼굴 인증 알림 설정값 키명
	public static final String KEY_BIO_FACE_NOTI_SETTING = "bio_face_noti_setting";

	/**
	 * Removes every entry in CONFIG, including the raw-value Facebook, GCM and Twitter entries.
	 * commit writes synchronously, and its success flag is ignored.
	 */
	public static void clear(Context c) {
		SharedPreferences pref = c.getSharedPreferences(PREF_CONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public static String getAiFdsNData(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_AI_FDS_N_DATA, "");
	}

	public static String getAiFdsWData(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_AI_FDS_W_DATA, "");
	}

	/**
	 * Reads as false until putAppMoveNotiSetting stores a value.
	 */
	public static boolean getAppMoveNotiSetting(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_APP_MOVE_NOTI_SETTING,
				false);
	}

	public static String getBIOFaceLoginUse(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FACEPRINT_KICA_LOGIN_USE, "");
	}

	public static String getBIOFingerprintLoginUse(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FINGERPRINT_LOGIN_USE, "");
	}

	public static String getBIOIrisLoginUse(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_BIO_IRIS_LOGIN_USE, "");
	}

	public static String getBIOKICAFingerprintLoginUse(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FINGERPRINT_KICA_LOGIN_USE, "");
	}

	/**
	 * Unlike most flags here, this defaults to true when absent, but a read failure still yields
	 * false because of how getBooleanUsingBase64 starts its result.
	 */
	public static boolean getBioFaceNotiSetting(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_BIO_FACE_NOTI_SETTING,
				true);
	}

	/**
	 * Reads the encoded entry as text and falls back to the default's text form, decoding only
	 * when the stored text differs from that default.
	 */
	private static boolean getBooleanUsingBase64(Context c, String prefName,
			String key, boolean defValue) {
		// Starting at false means any exception returns false even when defValue is true.
		boolean result = false;
		SharedPreferences pref = c.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);

		try {
			// The default is compared as text: a missing key makes getString return strDef itself,
			// which is then parsed without decoding.
			String strDef = String.valueOf(defValue);
			String strValue = pref.getString(
					Util.encodeBase64(key), strDef);
			// Logs the stored text while it is still encoded, next to the default.
			Logger.d("WooriPrefs", "strValue=" + strValue + ", strDef="
					+ strDef);
			// Example: default true and no entry gives "true", so no decoding and the result is
			// true. A stored encoded "false" differs from "true", so it is decoded to "false" and
			// the result is false.
			if (!strValue.equals(strDef)) {
				strValue = Util.decodeBase64(strValue);
			}
			// parseBoolean yields true only for "true", ignoring case. Any other decoded text
			// gives false.
			result = Boolean.parseBoolean(strValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean getDeviceUidNoticeConfirm(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG,
				KEY_DEVICE_UID_NOTICE_CONFIRM, false);
	}

	public static boolean getDeviceUidNoticeVisibility(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG,
				KEY_DEVICE_UID_NOTICE_VISIBILITY, false);
	}

	/**
	 * Read through getString, so the token comes back exactly as putFacebookAccessToken stored it,
	 * with no decoding.
	 */
	public static String getFacebookAccessToken(Context c) {
		return getString(c, PREF_CONFIG, KEY_FACEBOOK_TOKEN, "");
	}

	public static String getGCMRegistraionID(Context c) {
		return getString(c, PREF_CONFIG, KEY_GGM_REGISTRAION_ID, "");
	}

	public static boolean getHasShownAppGuide(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_HAS_SHOWN_APP_GUIDE,
				false);
	}

	public static String getICCertUse(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_IC_CERT_USE, "");
	}

	/**
	 * Returns null rather than "" when no date has been stored, so callers must check for null.
	 */
	public static String getImageNoticeCheckDate(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_IMAGE_NOTICE_CHECK_DATE,
				null);
	}

	public static boolean getIsDigtalOtpUserNotice(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG,
				KEY_IS_DIGTAL_OTP_USER_NOTICE, false);
	}

	public static boolean getKeyPushPopupVisibility(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_POPUP_VISIBILITY,
				true);
	}

	public static String getLastShwonForeignExchangeRate(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG,
				KEY_LAST_SHOWN_FOREIGN_EXCHANGE_RATE, "");
	}

	public static boolean getMapAgreement(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_MAP_AGREEMENT, false);
	}

	public static String getMapSearchRange(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_MAP_SEARCH_RANGE,
				"1000");
	}

	public static String getMapSearchType(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_MAP_SEARCH_TYPE,
				"1");
	}

	/**
	 * Also defaults to null when nothing has been stored.
	 */
	public static String getNotiBannerImageURL(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_NOTI_BANNER_IMAGE_URL,
				null);
	}

	public static String getPibQuickMenuList(Context context) {
		return getStringUsingBase64(context, PREF_CONFIG, PIB_QUICK_MENU_LIST,
				"");
	}

	/**
	 * Returns "N" when no device id has been stored.
	 */
	public static String getPinDeviceId(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_PIN_DEVICE_ID,
				"N");
	}

	public static String getPinNumberDate(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_PIN_NUMBER_DATE, "");
	}

	public static String getPrincipalSubjectRDN(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_PRINCIPAL_SUBJECT_RDN,
				"");
	}

	public static boolean getPushPopupSetting(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_POPUP_SETTING,
				true);
	}

	public static boolean getPushSoundSetting(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_SOUND_SETTING,
				true);
	}

	public static boolean getPushVibrationSetting(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_VIBRATION_SETTING,
				true);
	}

	public static String getSettingSimpleLogin(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_SETTING_SIMPLE_LOGIN,
				"");
	}

	public static String getShoppingBasket(Context context) {
		return getStringUsingBase64(context, PREF_CONFIG, KEY_SHOPPING_BASKET,
				"");
	}

	/**
	 * Defaults to null, like the notice date and banner URL getters.
	 */
	public static String getSmsAuthScrapFilter(Context c) {
		return getStringUsingBase64(c, PREF_CONFIG, KEY_SMS_AUTH_NUM_SCRAP_FILTER,
				null);
	}

	/**
	 * Encodes only the key. The value is returned as stored, or as defValue when absent.
	 */
	private static String getString(Context c, String prefName, String key,
			String defValue) {
		// If encoding the key throws, this "" is returned instead of defValue.
		String result = "";
		SharedPreferences pref = c.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		// A null preferences object also yields "", not defValue.
		if (pref == null) {
			return "";
		}
		try {
			result = pref.getString(Util.encodeBase64(key), defValue);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decodes only when the stored text differs from defValue, so a missing key returns defValue
	 * untouched, including a null default.
	 */
	private static String getStringUsingBase64(Context c, String pref,
			String key, String defValue) {
		String result = "";
		SharedPreferences sharedpref = c.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		if (sharedpref == null) {
			return "";
		}
		try {
			// Example: with no entry, getMapSearchRange returns "1000" as is. After
			// putMapSearchRange(c, "500"), the stored encoded text differs from "1000" and is
			// decoded back to "500".
			result = sharedpref.getString(Util.encodeBase64(key), defValue);
			// The null check covers getters whose default is null, so decodeBase64 is never handed
			// a null.
			if (result != null && !result.equals(defValue)) {
				result = Util.decodeBase64(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean getTranskeyAutoFoucs(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_TRANSKEY_AUTO_FOUCS,
				true);
	}

	public static boolean getTranskeyInputTextVisibility(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG,
				KEY_TRANSKEY_INPUT_TEXT_VISIBILITY, true);
	}

	/**
	 * Uses the raw-value helpers, so it pairs only with putTwitterAccessToken. The secret getter
	 * below works the same way.
	 */
	public static String getTwitterAccessToken(Context c) {
		return getString(c, PREF_CONFIG, KEY_TWITTER_TOKEN, "");
	}

	public static String getTwitterAccessTokenSecret(Context c) {
		return getString(c, PREF_CONFIG, KEY_TWITTER_TOKEN_SECRET, "");
	}

	public static boolean getUnknownSourceCheckNotShow(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG,
				KEY_UNKNOWN_SOURCE_CHECK_NOT_SHOW, false);
	}

	public static boolean getUsePrevVersion(Context c) {
		return getBooleanUsingBase64(c, PREF_CONFIG, KEY_USE_PREV_VERSION,
				false);
	}

	/**
	 * Generic read for any key written with Base64-encoded values, such as through
	 * putKeyValuePair. Absent keys give "". An entry written by setString would be run through
	 * decodeBase64 here.
	 */
	public static String getValue(Context c, String key) {
		return getStringUsingBase64(c, PREF_CONFIG, key, "");
	}

	public static void putAiFdsNData(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_AI_FDS_N_DATA, data);
	}

	public static void putAiFdsWData(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_AI_FDS_W_DATA, data);
	}

	public static void putAppMoveNotiSetting(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_APP_MOVE_NOTI_SETTING, value);
	}

	public static void putBIOFaceLoginUse(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FACEPRINT_KICA_LOGIN_USE, data);
	}

	public static void putBIOFingerprintLoginUse(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FINGERPRINT_LOGIN_USE, data);
	}

	public static void putBIOIrisLoginUse(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_BIO_IRIS_LOGIN_USE, data);
	}

	public static void putBIOKICAFingerprintLoginUse(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG,
				KEY_BIO_FINGERPRINT_KICA_LOGIN_USE, data);
	}

	public static void putBioFaceNotiSetting(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_BIO_FACE_NOTI_SETTING, value);
	}

	public static void putDeviceUidNoticeConfirm(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_DEVICE_UID_NOTICE_CONFIRM,
				value);
	}

	public static void putDeviceUidNoticeVisibility(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG,
				KEY_DEVICE_UID_NOTICE_VISIBILITY, value);
	}

	public static void putFacebookAccessToken(Context c, String value) {
		setString(c, PREF_CONFIG, KEY_FACEBOOK_TOKEN, value);
	}

	public static void putGCMRegistraionID(Context c, String value) {
		setString(c, PREF_CONFIG, KEY_GGM_REGISTRAION_ID, value);
	}

	/**
	 * Writes "has_new_shown_app_guide", a different entry from the one putPrevVersionUse writes.
	 */
	public static void putHasShownAppGuide(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_HAS_SHOWN_APP_GUIDE, value);
	}

	public static void putICCertUse(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_IC_CERT_USE, data);
	}

	public static void putImageNoticeCheckDate(Context c, String value) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_IMAGE_NOTICE_CHECK_DATE, value);
	}

	public static void putIsDigtalOtpUserNotice(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_IS_DIGTAL_OTP_USER_NOTICE,
				value);
	}

	public static void putKeyPushPopupVisibility(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_POPUP_VISIBILITY, value);
	}

	/**
	 * Encodes both key and value, so getValue with the same key reads it back.
	 */
	public static void putKeyValuePair(Context c, String key, String value) {
		setStringUsingBase64(c, PREF_CONFIG, key, value);
	}

	public static void putLastShownForeignExchangeRate(Context c, String value) {
		setStringUsingBase64(c, PREF_CONFIG,
				KEY_LAST_SHOWN_FOREIGN_EXCHANGE_RATE, value);
	}

	public static void putMapAgreement(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_MAP_AGREEMENT, value);
	}

	public static void putMapSearchRange(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_MAP_SEARCH_RANGE, data);
	}

	public static void putMapSearchType(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_MAP_SEARCH_TYPE, data);
	}

	public static void putNotiBannerImageURL(Context c, String image) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_NOTI_BANNER_IMAGE_URL, image);
	}

	public static void putPibQuickMenuList(Context context, String itemList) {
		setStringUsingBase64(context, PREF_CONFIG, PIB_QUICK_MENU_LIST, itemList);
	}

	public static void putPinDeviceId(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_PIN_DEVICE_ID, data);
	}

	public static void putPinNumberDate(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_PIN_NUMBER_DATE, data);
	}

	/**
	 * Writes KEY_USE_PREV_VERSION, whose stored name is "has_shown_app_guide". getUsePrevVersion
	 * reads the same entry.
	 */
	public static void putPrevVersionUse(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_USE_PREV_VERSION, value);
	}

	public static void putPrincipalSubjectRDN(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_PRINCIPAL_SUBJECT_RDN, data);
	}

	/**
	 * The TMS instance is updated before the local flag is saved. If that call throws, the flag is
	 * not stored.
	 */
	public static void putPushPopupSetting(Context c, boolean selectedValue) {
		TMS.getInstance(c).setPopupNoti(selectedValue);
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_POPUP_SETTING,
				selectedValue);
	}

	/**
	 * Same order as the popup setting: the SDK's ring mode first, then the stored flag.
	 */
	public static void putPushSoundSetting(Context c, boolean selectedValue) {
		TMS.getInstance(c).setRingMode(selectedValue);
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_SOUND_SETTING,
				selectedValue);
	}

	/**
	 * The SDK's vibe mode is set first, then the flag is stored with the same value.
	 */
	public static void putPushVibrationSetting(Context c, boolean selectedValue) {
		TMS.getInstance(c).setVibeMode(selectedValue);
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_PUSH_VIBRATION_SETTING,
				selectedValue);
	}

	public static void putSettingSimpleLogin(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_SETTING_SIMPLE_LOGIN, data);
	}

	public static void putShoppingBasket(Context context, String itemList) {
		setStringUsingBase64(context, PREF_CONFIG, KEY_SHOPPING_BASKET, itemList);
	}

	public static void putSmsAuthScrapFilter(Context c, String data) {
		setStringUsingBase64(c, PREF_CONFIG, KEY_SMS_AUTH_NUM_SCRAP_FILTER, data);
	}

	public static void putTranskeyAutoFoucs(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_TRANSKEY_AUTO_FOUCS, value);
	}

	public static void putTranskeyInputTextVisibility(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG, KEY_TRANSKEY_INPUT_TEXT_VISIBILITY,
				value);
	}

	public static void putTwitterAccessToken(Context c, String value) {
		setString(c, PREF_CONFIG, KEY_TWITTER_TOKEN, value);
	}

	public static void putTwitterAccessTokenSecret(Context c, String value) {
		setString(c, PREF_CONFIG, KEY_TWITTER_TOKEN_SECRET, value);
	}

	public static void putUnknownSourceCheckNotShow(Context c, boolean value) {
		setBooleanUsingBase64(c, PREF_CONFIG,
				KEY_UNKNOWN_SOURCE_CHECK_NOT_SHOW, value);
	}

	/**
	 * Stores the encoded text of "true" or "false", which getBooleanUsingBase64 decodes and
	 * parses.
	 */
	private static void setBooleanUsingBase64(Context c, String prefName,
			String key, boolean value) {
		SharedPreferences pref = c.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		try {
			editor.putString(Util.encodeBase64(key),
					Util.encodeBase64(String.valueOf(value)));
		} catch (UnsupportedEncodingException e) {
			// On failure nothing was put, so the commit below writes no change and any earlier
			// value stays.
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Encodes the key only and stores the value as given. It pairs with getString.
	 */
	private static void setString(Context c, String prefName, String key,
			String value) {
		SharedPreferences pref = c.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		try {
			editor.putString(Util.encodeBase64(key),
					value);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Encodes both key and value. Each call opens the file and commits on its own, so several puts
	 * are several separate synchronous writes.
	 */
	private static void setStringUsingBase64(Context c, String pref,
			String key, String data) {
		SharedPreferences sharedpref = c.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpref.edit();
		try {
			editor.putString(Util.encodeBase64(key),
					Util.encodeBase64(data));
		} catch (UnsupportedEncodingException e) {
			// If either encoding throws, nothing is put and the previous value, if any, remains.
			e.printStackTrace();
		}
		editor.commit();
	}
}
