/*
 * Holds string constants that serve as key names, each a lowercase snake_case literal, grouped by
 * feature with blank lines and short labels. There are no methods or state. Code that stores a
 * value under one of these keys and code that reads it must use the same constant, or at least the
 * same exact, case-sensitive string, for the lookup to match.
 */
package com.cyritro.pot.smart.common.constant;

/**
 * Every member is a public static final String set from a literal, so each is a compile-time
 * constant that javac copies into the classes using it. After changing a value, recompile every
 * user, or compiled callers keep the old string.
 */
public final class KeyInfo {
	/**
	 * Every value in this class differs from every other. Keep new entries unique, since two
	 * constants with equal strings would address the same entry.
	 */
	public static final String EXTRA_ACTION_DATA = "extra_action_data";
	public static final String EXTRA_APP_INFO = "extra_app_info";
	public static final String EXTRA_STARTING_INFO = "extra_starting_info";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_SPASS_AUTH_SVC_AUTH_TYPE = "extra_spass_auth_svc_auth_type";
	public static final String EXTRA_SPASS_AUTH_SVC_APP_ID = "extra_spass_auth_svc_app_id";
	public static final String EXTRA_SPASS_AUTH_SVC_EVENT_ID = "extra_spass_auth_svc_event_id";
	public static final String EXTRA_SPASS_AUTH_SVC_AUTH_TOKEN = "extra_spass_auth_svc_auth_token";
	public static final String EXTRA_SPASS_AUTH_SVC_APP_CERT_HASH = "extra_spass_auth_svc_app_cert_hash";
	public static final String EXTRA_SPASS_AUTH_SVC_USER_ID = "extra_spass_auth_svc_user_id";
	
	/**
	 * This is the only key using the req_ prefix instead of extra_, so a search for extra_ keys
	 * will not find it.
	 */
	public static final String REQ_IC_LOGIN = "req_ic_login";
	public static final String EXTRA_PAGE_ID = "extra_page_id";
	public static final String EXTRA_PAGE_INFO = "extra_page_info";
	public static final String EXTRA_PAGE_MOVE_ACTION = "extra_page_move_action";
	/**
	 * The value is extra_native_page_id, not the constant name in lowercase
	 * (extra_native_page_stack_id), so a text search by name misses it. It still differs from
	 * EXTRA_PAGE_ID's extra_page_id.
	 */
	public static final String EXTRA_NATIVE_PAGE_STACK_ID = "extra_native_page_id";
	public static final String EXTRA_IS_ADDED_TO_PAGE_STACK = "extra_is_added_to_page_stack";
	public static final String EXTRA_POST_DATA = "extra_post_data";
	
	public static final String EXTRA_SEARCH_KEYWORD = "extra_search_keyword";
	public static final String EXTRA_MULTI_URL = "extra_multi_url";
	public static final String EXTRA_GO_HOME = "extra_go_home";
	public static final String EXTRA_GO_LOGIN = "extra_go_login";
	public static final String EXTRA_GO_WEB = "extra_go_web";
	public static final String EXTRA_TARGET_NATIVE_PAGE = "extra_target_native_page";
	
	public static final String EXTRA_LOGIN_JSON_PARAM = "extra_login_json_param";
	public static final String EXTRA_BIO_REQUEST_JSON = "extra_bio_request_json";
	public static final String EXTRA_TRANSKEY_REQUEST_JSON = "extra_transkey_request_json";
	public static final String EXTRA_TRANSKEY_PARAM_ARRAY = "extra_transkey_param_array";
	
	/**
	 * The result keys reuse the extra_transkey_ prefix of the request keys above and differ in the
	 * segment after it, for example param_array versus result_array.
	 */
	public static final String EXTRA_TRANSKEY_RESULT_ARRAY = "extra_transkey_result_array";
	public static final String EXTRA_TRANSKEY_RESULT_SIGN = "extra_transkey_result_sign";
	public static final String EXTRA_BIO_PIN_ENC_DATA = "extra_bio_pin_enc_data";
	public static final String EXTRA_BIO_CERT_SIGN_RESULT = "extra_bio_cert_sign_result";
	public static final String EXTRA_SMS_AUTH_NUMBER = "extra_sms_auth_number";
	public static final String EXTRA_SMART_OTP_AUTH_NO = "extra_smart_otp_auth_no";
	
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_TALK_DATA = "extra_talk_data";
	public static final String EXTRA_LOGIN_TYPE = "extra_login_type";
	
	public static final String EXTRA_TALK_PARAM = "extra_talk_param";
	
	public static final String EXTRA_POPUP_TYPE = "extra_popup_type";
	
	// BioAuthenticator
	public static final String EXTRA_BIO_AUTHENTICATOR_TYPE = "extra_bio_authenticator_type";
	public static final String EXTRA_DATA_FOR_CERT_SIGN = "extra_data_for_cert_sign";
	public static final String EXTRA_BIO_CERT_SERIAL = "extra_bio_cert_serial";
	public static final String EXTRA_BIO_CERT_LOGIN = "extra_bio_cert_login";
	public static final String EXTRA_BIO_TITLE = "extra_bio_title";
	public static final String EXTRA_IS_FROM_LOGIN = "extra_is_from_login";	
	public static final String EXTRA_FORCE_IC_CERT_LOGIN = "extra_force_ic_cert_login";	
	public static final String EXTRA_ONLY_LOGIN = "extra_only_login";	
	/**
	 * The stored string is extra_ic_cert_sign_value_passed, which does not follow the constant's
	 * name. Match on this literal when the key appears in raw data.
	 */
	public static final String EXTRA_IC_CERT_SIGN_USED = "extra_ic_cert_sign_value_passed";
	public static final String EXTRA_IC_CERT_FORCED_TO_USE = "extra_ic_cert_forced_to_use";
	// Barcode
	public static final String EXTRA_CALLBACK_FUNCTION = "extra_callback_function";
	public static final String EXTRA_SEND_SUCCESS = "extra_send_success";

	public static final String EXTRA_TRANSKEY_TITLE = "extra_transkey_title";
	public static final String EXTRA_TRANSKEY_SECURE_KEY = "extra_transkey_secure_key";
	public static final String EXTRA_KEYPAD_WEBACTION_TYPE = "extra_keypad_webaction_type";
	
	public static final String EXTRA_IMAGE_INDEX_KEY = "extra_image_index_key";

	public static final String EXTRA_STAFF_NAME = "extra_staff_name";
	public static final String EXTRA_STAFF_NUMBER = "extra_staff_number";
	public static final String EXTRA_CERT_KEY_ID = "extra_cert_key_id";
	public static final String EXTRA_CERT_KEY_RDN = "extra_cert_key_rdn";
	public static final String EXTRA_CERT_LIST_TYPE = "extra_cert_list_type";

	public static final String EXTRA_PUSH_QRCODE = "extra_push_qrcode";
	public static final String EXTRA_PUSH_DATA = "extra_push_data";

	public static final String EXTRA_PDF_VIEWER = "extra_pdf_viewer";
	
	public static final String EXTRA_FINISH_APP = "extra_finish_app";
	/**
	 * These two keys and the ones below extend or sit beside extra_finish_app as separate strings.
	 * A lookup under EXTRA_FINISH_APP never returns a value stored under
	 * extra_finish_app_by_eversafe or extra_session_timeout.
	 */
	public static final String EXTRA_FINISH_APP_BY_EVERSAFE = "extra_finish_app_by_eversafe";
	public static final String EXTRA_FINISH_APP_BY_CODE_GUARD = "extra_finish_app_by_code_guard";
	public static final String EXTRA_SECURE_KEY_VALID_TIME_EXCEED = "extra_secure_key_valid_time_exceed";
	public static final String EXTRA_SESSION_TIMEOUT = "extra_session_timeout";
	public static final String EXTRA_USE_SCRAP = "extra_use_scrap";
}
