/*
 * Holds the SDK's shared constants as fields of an interface, so each one is implicitly public,
 * static and final. They cover the version string, endpoint names, key strings for stored settings
 * and properties, server response codes, popup layout keys, Intent action names, view type numbers
 * and job ids. Nothing here has behaviour; the values matter only where other code compares them
 * or looks them up. The String and int values are compile-time constants, so Java copies them into
 * every class that uses them, and a changed value takes effect only after those classes are
 * recompiled.
 */
package com.tms.sdk;

/**
 * Global constants class
 */
public interface ITMSConsts {

	String TMS_JS_NAME = "";
	/**
	 * Version
	 */
	String TMS_VERSION = "3.0.6";
	
	/**
	 * License
	 */
	String LICENSE_EXPIRED = "";
	String LICENSE_PENDING = "";
	String LICENSE_ACTIVITY = "";
	
	/**
	 * Constant
	 */
	String FLAG_Y = "";
	String FLAG_N = "";
	String TYPE_PREV = "";
	String TYPE_NEXT = "";
	/**
	 * Request-method codes are plain ints: GET is 0 and POST is 1.
	 */
	int POST = 1;
	int GET = 0;

	/**
	 * Key
	 */
	String KEY_DATA = "";

	/**
	 * Connection
	 */
	String PROTOCOL_SSL = "";
	String PROTOCOL_TCP = "";

	/*
	 * API URL 도메인 뒤 배분
	 */
	String API_LOGIN = "login.m";
	String API_LOGOUT = "logout.m";
	String API_RECENT_MSG = "recentMsg.m";
	String API_RECENT_MSG_NEW = "recentMsgNew.m";
	String API_NEW_MSG = "newMsg.m";
	String API_CLICK_MSG = "clickMsg.m";
	String API_READ_MSG = "readMsg.m";
	String API_COLLECT_LOG = "collectLog.m";
	String API_VERIFYSEND = "verifySend.m";
	String API_GET_UMS_STATE = "getUmsState.m";
	String API_SET_CONFIG = "setConfig.m";
	String API_DEVICE_CERT = "deviceCert.m";
	String API_GET_SIGNKEY = "getSignKey.m";

	/**
	 * 1800000 equals 30 × 60 × 1000, which is thirty minutes when read in milliseconds. It is
	 * declared long, so sums with long time values stay in long arithmetic.
	 */
	long EXPIRE_RETAINED_TIME = 1800000;

	String RECEIVER_PUSH = "";

	/**************************************************************************/
	String PRE_DOWNLOAD_SERVER_URL = "download_server_url";

	String DB_ONEDAY_LOG = "oneday_log";

	String PREF_LAST_API_TIME = "pref_last_api_time";

	String DB_YESTERDAY = "yesterday";

	/**************************************************************************/
	/*
	 * ***
	 * Preference Contents
	 */
	String NO_TOKEN = "noToken";
	String DB_ENC_KEY = "";
	/**
	 * Most key values here are the lowercase snake-case form of their names, with the exceptions
	 * noted below. If a value serves as a stored key, changing it leaves data saved under the old
	 * text unread.
	 */
	String DB_APP_USER_ID = "app_user_id";
	String DB_APP_KEY = "app_key";
	String DB_CUST_ID = "cust_id";
	String DB_LOGINED_CUST_ID = "logined_cust_id";

	String DB_UUID = "uuid";

	String DB_LOGINED_STATE = "logined_state";
	/**
	 * The API server URL and the two MQTT URLs have three separate keys. The word order differs
	 * from the PRO_ keys below: mqtt_server_ssl_url here versus mqtt_server_url_ssl there.
	 */
	String DB_SERVER_URL = "server_url";
	String DB_MQTT_SERVER_TCP_URL = "mqtt_server_tcp_url";
	String DB_MQTT_SERVER_SSL_URL = "mqtt_server_ssl_url";
	
	/**
	 * The name says GCM token but the value is registration_id, so search by value when tracing
	 * where this is saved or read.
	 */
	String DB_GCM_TOKEN = "registration_id";
	String DB_MAX_USER_MSG_ID = "max_user_msg_id";
	String DB_API_LOG_FLAG = "api_log_flag";
	String DB_PRIVATE_PROTOCOL = "private_protocol";
	String DB_MQTT_SERVER_CHECK = "mqtt_server_check";
	String DB_API_SERVER_CHECK = "api_server_check";
	String DB_MKT_FLAG = "";
	String DB_NOTI_FLAG = "noti_flag";
	String DB_ALERT_FLAG = "alert_flag";
	String DB_VIBE_FLAG = "vibe_flag";
	String DB_RING_FLAG = "ring_flag";
	String DB_PRIVATE_FLAG = "private_flag";
	String DB_LICENSE_FLAG = "license_flag";
	String DB_LICENSE_YESTERDAY = "license_yesterday";
	String DB_ISPOPUP_ACTIVITY = "ispopup_activity";
	String DB_SDK_LOCK_FLAG = "sdk_lock_flag";
	String DB_UMS_STATE_CHANGE_FLAG = "ums_state_change_flag";
	String DB_UMS_STATE_POPUP_FLAG = "ums_state_popup_flag";

	/**
	 * app_key_check differs from app_key only by a suffix, so a prefix match on app_key would hit
	 * both keys.
	 */
	String DB_APP_KEY_CHECK = "app_key_check";

	String DB_PRIVATE_LOG_FLAG = "private_log_flag";
	
	String DB_NOTI_CHANNEL_ID = "noti_channel_id"; 

	/**
	 * These values carry a pref_ prefix, unlike the DB_ values above, so PREF_APP_USER_ID and
	 * DB_APP_USER_ID are distinct strings.
	 */
	String PREF_APP_USER_ID = "pref_app_user_id";
	String PREF_ENC_KEY = "pref_enc_key";
	String PREF_DEVICECERT_STATUS = "pref_devicecert_status";
	String PREF_POPUP_SETTING = "pref_popup_setting";
	String PREF_FILE_NAME = "";
	
	String PREF_WEB_LINK_URL = "pref_web_link_url";
	/**
	 * click_list and read_list lack the pref_ prefix that the neighbouring PREF_ values have.
	 */
	String PREF_CLICK_LIST = "click_list";
	String PREF_READ_LIST = "read_list";
	String DEFAULT_ENC_KEY = "";

	String DB_SSL_SIGN_KEY = "ssl_sign_key";
	String DB_SSL_SIGN_PASS = "ssl_sign_pass";

	String AUTH_ENC_KEY = "";

	/**************************************************************************/
	String PRO_API_SERVER_URL = "api_server_url";
	String PRO_MQTT_FLAG = "";
	/**
	 * PRO_APP_KEY and DB_APP_KEY are both app_key, so the two names give identical strings and
	 * cannot be told apart by their text.
	 */
	String PRO_APP_KEY = "app_key";
	String PRO_MQTT_SERVER_URL_SSL = "mqtt_server_url_ssl";
	String PRO_MQTT_SERVER_URL_TCP = "mqtt_server_url_tcp";
	String PRO_MQTT_SERVER_KEEPALIVE = "mqtt_server_keepalive";
	String PRO_NOTI_RECEIVER = "noti_receiver";
	String PRO_NOTI_RECEIVER_CLASS = "noti_receiver_class";
	String PRO_NOTI_O_BADGE = "noti_o_badge";
	String PRO_PUSH_RECEIVER_CLASS = "push_receiver_class";
	String PRO_NOTI_GROUP_FLAG = "noti_group_flag";
	String PRO_MQTT_POLLING_FLAG = "mqtt_polling_flag";
	String PRO_MQTT_POLLING_INTERVAL = "mqtt_polling_interval";
	String PRO_SCREEN_WAKEUP_FLAG = "screen_wakeup_flag";
	String PRO_DISP_NOTI_COUNT_FLAG = "disp_noti_count_flag";
	/**
	 * The name ends in SHOWINT but the value is push_popup_showing_flag.
	 */
	String PRO_PUSH_POPUP_SHOWINT_FLAG = "push_popup_showing_flag";
	String PRO_PUSH_POPUP_ACTIVITY = "push_popup_activity";
	String PRO_PUSH_POPUP_SHOWING_TIME = "push_popup_showing_time";
	/**
	 * The value is debug_flag, which is spelled differently from the name, so match on the value.
	 */
	String PRO_DEBUG_FALG = "debug_flag";
	String PRO_DEBUG_TAG = "debug_tag";
	/**
	 * The value is spelled debug_log_falg, and any lookup must use that exact text.
	 */
	String PRO_DEBUG_LOG_FLAG = "debug_log_falg";
	String PRO_GCM_PROJECT_ID = "gcm_project_id";
	String PRO_ENABLE_TMS_UUID = "enable_TmsUUID";
	String PRO_BIG_TEXT_MODE = "big_text_mode";
	
	
	/**************************************************************************/
	String RECEIVER_CHANGE_POPUP = "receiver_popup_change";
	String POPUP_ACTIVITY = "popup_activity";

	/**************************************************************************/
	/*
	 * ***
	 * API Response Code
	 */
	/*
	 * ***
	 * "000" ⇒ 정상처리
	 */
	String CODE_SUCCESS = "000";
	/**
	 * These three 90x codes are declared next to CODE_SUCCESS, apart from the other 90x codes
	 * below. Every code is a three-digit String, so a response must be matched by its exact text,
	 * and "000" is not equal to "0".
	 */
	String CODE_PARAMS_IS_NULL = "905";
	String CODE_LICENSE_PENDING = "906";
	String CODE_LICENSE_EXPIRED = "907";

	/*
	 * ***
	 * "100" ⇒ parameter 오류
	 */
	String CODE_NULL_PARAM = "100";
	/*
	 * ***
	 * "101" ⇒ parameter 오류
	 */
	String CODE_WRONG_SIZE_PARAM = "101";
	/*
	 * ***
	 * "102" ⇒ parameter 오류
	 */
	String CODE_WRONG_PARAM = "102";

	/*
	 * ***
	 * "103" ⇒ agent decrypt 오류
	 */
	String CODE_DECRPYT_FAIL = "103";

	/*
	 * ***
	 * "104" ⇒ server에서 데이터 파싱 오류
	 */
	String CODE_PARSING_JSON_ERROR = "104";
	/*
	 * ***
	 * "105" ⇒ parameter 오류
	 */
	String CODE_WRONG_SESSION = "105";
	/*
	 * ***
	 * "106" ⇒ agent으로 data encrypt 오류
	 */
	String CODE_ENCRYPT_ERROR = "106";
	/*
	 * ***
	 * "109" ⇒ 유효하지 않은 API
	 */
	String CODE_API_INVALID = "109";

	/*
	 * ***
	 * "200" ⇒ agent에서 발생하는 오류
	 */
	String CODE_INNER_ERROR = "200";
	/*
	 * ***
	 * "201" ⇒ extra 오류
	 */
	String CODE_EXTRA_ERROR = "201";

	/*
	 * ***
	 * "901" ⇒ 세션 만료
	 */
	String CODE_SESSION_EXPIRED = "901";
	/*
	 * ***
	 * "902" ⇒ connection error
	 */
	String CODE_CONNECTION_ERROR = "902";
	/*
	 * ***
	 * "903" ⇒ 응답이 없는 경우
	 */
	String CODE_NOT_RESPONSE = "903";
	/*
	 * ***
	 * "904" ⇒ 서버 주소 없음
	 */
	String CODE_URL_IS_NULL = "904";

	/**************************************************************************/
	String XML_RICH_BUTTON_TYPE = "xml_rich_button_type";
	String XML_TEXT_BUTTON_TYPE = "xml_text_button_type";
	String XML_LAYOUT_RICH_RES_ID = "layout_rich_res_id";
	String XML_LAYOUT_TEXT_RES_ID = "layout_text_res_id";
	String XML_RICH_BUTTON_TAG_NAME = "xml_rich_button_tag_name";
	String XML_TEXT_BUTTON_TAG_NAME = "xml_text_button_tag_name";
	String XML_AND_DEFAULT_FLAG = "xml_and_default_flag";
	String TOP_LAYOUT_FLAG = "top_layout_flag";
	String TOP_BACKGROUND_RES_ID = "top_background_res_id";
	String TOP_TITLE_RES_ID = "top_title_res_id";
	/**
	 * The value is spelled top_title_type, unlike the name.
	 */
	String TOP_TITLE_TYEP = "top_title_type";
	/**
	 * This value and the next one leave out the word title: they are top_text_color and
	 * top_text_size.
	 */
	String TOP_TITLE_TEXT_COLOR = "top_text_color";
	String TOP_TITLE_SIZE = "top_text_size";
	String TOP_TITLE_TEXT_DATA = "top_title_text_data";
	String TOP_BACKGROUND_COLOR = "top_background_color";
	String CONTENT_BACKGROUND_RES_ID = "content_background_res_id";
	String CONTENT_TEXT_COLOR = "content_text_color";
	String CONTENT_TEXT_SIZE = "content_text_size";
	String CONTENT_BACKGROUND_COLOR = "content_background_color";
	/**
	 * This value and BOTTOM_BACKGROUND_COLOR keep a capital B in bottom_Background, and
	 * String.equals is case-sensitive, so a lowercase spelling will not match.
	 */
	String BOTTOM_BACKGROUND_RES_ID = "bottom_Background_res_id";
	String BOTTOM_RICH_BTN_COUNT = "bottom_rich_btn_count";
	String BOTTOM_TEXT_BTN_COUNT = "bottom_text_btn_count";
	String BOTTOM_BTN_RES_ID = "bottom_btn_res_id";
	String BOTTOM_BTN_RICH_CLICKLISTENER = "bottom_btn_rich_clickListener";
	String BOTTOM_BTN_TEXT_CLICKLISTENER = "bottom_btn_text_clickListener";
	String BOTTOM_BACKGROUND_COLOR = "bottom_Background_color";
	String BOTTOM_BTN_TEXT_NAME = "bottom_btn_text_name"; 
	String BOTTOM_BTN_TEXT_COLOR = "bottom_btn_text_color"; 
	String BOTTOM_BTN_TEXT_STATE = "bottom_btn_text_state"; 
	String BOTTOM_BTN_TEXT_SIZE = "bottom_btn_text_size";
	String WEB_LINK_RICH_TOUCHLISTENER = "web_link_rich_touchListener";
	String POPUP_BACKGROUND_RES_ID = "popup_background_res_id";
	String POPUP_BACKGROUND_COLOR = "popup_background_color";
	String TOP_TITLE_TEXT = "text";
	String TOP_TITLE_IMAGE = "image";
	/**
	 * The four device-certificate status values are distinct strings, so a stored status compares
	 * equal to exactly one of them.
	 */
	String DEVICECERT_PENDING = "devicecert_pending";
	String DEVICECERT_COMPLETE = "devicecert_complete";
	String DEVICECERT_PROGRESS = "devicecert_progress";
	String DEVICECERT_FAIL = "devicecert_fail";
	String DB_NOTIORPOPUP_SETTING = "notiorpopup_setting";

	String KEY_ENC_PARAM = "data";

	String KEY_MSG_ID = "";
	
	String KEY_MSG_TYPE = "";
	
	/**
	 * These are custom action names with no package prefix. ACTION_MQTT_BUNDLE uses an underscore
	 * where the others use MQTT followed by a dot.
	 */
	String ACTION_MQTT_BUNDLE = "MQTT_BUNDLE";
	
	String ACTION_RECONNECT = "MQTT.RECONNECT";
	
	String ACTION_START = "";
	
	String ACTION_STOP = "";
	
	String ACTION_POLLING = "MQTT.POLLING";
	
	String ACTION_FORCE_START = "MQTT.FORCE_START";
	
	String ACTION_CHANGERECONNECT = "MQTT.CHANGERECONNECT";
	
	/**
	 * This is a full dotted action string, unlike the short MQTT names above.
	 */
	String ACTION_RECEIVE = "com.google.android.fcm.intent.RECEIVE";
	
	/**
	 * The power, user-present and boot values equal the Android platform's Intent action strings
	 * for those system broadcasts, so they can be compared directly with the action of a system
	 * Intent.
	 */
	String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
	
	String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";
	
	String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
	
	String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
	String ACTION_ACTION_PACKAGE_RESTARTED = "android.intent.action.ACTION_PACKAGE_RESTARTED";
	
	String KEY_APP_USER_ID = "";

	/**************************************************************************/
	String KEY_MSG = "message";
	
	/**************************************************************************/
	String KEY_API_DEFAULT = "";
	
	String KEY_API_CODE = "code";
	
	String KEY_API_MSG = "msg";
	
	String KEY_SOUND = "sound";
	
	String KEY_NOTI_IMG = "notiImg";
	
	String KEY_NOTI_MSG = "notiMsg";
	
	String KEY_NOTI_TITLE = "notiTitle";

	/**************************************************************************/
	String TMS_PROPERY_NAME = "tms.properties";

	/**************************************************************************/
	/*
	 * ***
	 * View Params
	 */
	int TITLE_TEXT_DEFAULT_SIZE = 25;
	
	/**
	 * TEXT_DEFAULT_SIZE is 15 and the title default is 25; neither value carries a unit.
	 */
	int TEXT_DEFAULT_SIZE = 15;
	
	/**
	 * The view type numbers are distinct ints covering 1 to 8. LINEARLAYOUT is declared last but
	 * holds 2, filling the gap between TEXTVIEW and WEBVIEW.
	 */
	int TEXTVIEW = 1;
	
	int WEBVIEW = 3;
	
	int PROGRESSBAR = 4;
	
	int IMAGEVIEW = 5;
	
	int BUTTON_VIEW = 6;
	
	int IMAGE_BUTTON = 7;
	
	int RELATIVELAYOUT = 8;

	int LINEARLAYOUT = 2;
	
	/*
	 * JOB Scheduler
	 */
	long JOB_SCHEDULER_INTERVAL = 1000;
	/**
	 * 0x1000 is 4096 and 0x1001 is 4097. The Android JobScheduler identifies a job within an app
	 * by its id, and scheduling with an id already in use replaces that job. These two ids must
	 * therefore stay distinct for both jobs to exist at once.
	 */
	int JOB_SCHEDULER_ID = 0x1000;
	int JOB_SCHEDULER_ID_NETWORK_CHANGED = 0x1001;
	int INTERVAL_COUNT_16 = 16;
}
