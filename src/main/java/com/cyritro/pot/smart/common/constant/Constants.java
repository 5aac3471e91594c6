package com.cyritro.pot.smart.common.constant;

import android.content.Context;

import com.cyritro.pot.smart.ConnectModeConfig;

/**
 * 접속 모드와 서버 주소.
 *
 * The server addresses come from settings (system properties), all defaulting to this machine:
 * smart.connect.mode (REAL or DEV, default ConnectModeConfig.connectMode), smart.server (web and
 * JSON server, default https://127.0.0.1:8443), smart.cip.url (CIP access log, default
 * smart.server + "/cip"), smart.cert.host (certificate relay host, default 127.0.0.1) and
 * smart.aifds.host (AI FDS host, default 127.0.0.1). initializeConnectMode reads them again.
 */
public class Constants {

	public enum ConnectMode {
		REAL,
		DEV
	}

	private static ConnectMode sConnectMode;

	public static String SITE_DOMAIN_URL;
	public static String HOST_URL;
	public static String LOGIN_URL;
	public static String HOME_URL;
	public static String CIP_URL;
	public static String PM_NOTICE_URL;
	public static String E2EE_SERVER_URL;
	public static String CERT_SERVER_URL;
	public static String XECURESMART_XGATE_ADDR;
	public static String AI_FDS_SERVER_IP;

	public static int CERT_SERVER_EXPORT_PORT = 10100;
	public static int CERT_SERVER_SIMPLE_PORT = 10200;
	public static int CERT_RELAY_SERVER_PORT = 10300;
	public static int AI_FDS_SERVER_PORT = 10400;
	public static int AI_FDS_SOKECT_IMEOUT = 10 * 1000;
	public static int AI_FDS_CUS_CODE = 0;

	static {
		load();
	}

	public static ConnectMode getCurrentConnectMode() {
		return sConnectMode;
	}

	/**
	 * 접속 모드와 서버 주소를 설정에서 다시 읽는다.
	 */
	public static void initializeConnectMode(Context context) {
		load();
	}

	private static void load() {
		sConnectMode = ConnectMode.valueOf(System.getProperty("smart.connect.mode", ConnectModeConfig.connectMode.name()));

		String server = System.getProperty("smart.server", "https://127.0.0.1:8443");
		SITE_DOMAIN_URL = server;
		HOST_URL = server + "/json.do";
		LOGIN_URL = server + "/login.do";
		HOME_URL = server + "/home.do";
		PM_NOTICE_URL = server + "/notice.do";
		E2EE_SERVER_URL = server + "/e2ee.do";
		CIP_URL = System.getProperty("smart.cip.url", server + "/cip");
		CERT_SERVER_URL = System.getProperty("smart.cert.host", "127.0.0.1");
		XECURESMART_XGATE_ADDR = CERT_SERVER_URL + ":" + CERT_RELAY_SERVER_PORT;
		AI_FDS_SERVER_IP = System.getProperty("smart.aifds.host", "127.0.0.1");
	}

	/**
	 * SNS 연동 키 (settings smart.facebook.appid, smart.twitter.key, smart.twitter.secret)
	 */
	public static class SNS {
		public static String FACEBOOK_APPID = System.getProperty("smart.facebook.appid", "");
		public static String TWITTER_CONSUMER_KEY = System.getProperty("smart.twitter.key", "");
		public static String TWITTER_CONSUMER_SECRET = System.getProperty("smart.twitter.secret", "");
		public static String[] PERMISSIONS = {"publish_actions"};
	}
}
