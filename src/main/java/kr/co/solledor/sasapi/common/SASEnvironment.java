/*
 * Holds three built-in settings, filled once when the class loads; the platform setting is decided
 * by probing for an Android class.
 */
package kr.co.solledor.sasapi.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of the SAS API: a system property of the key's name, else the default below.
 */
public final class SASEnvironment {
	private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

	static {
		DEFAULTS.put("_SAS_CONFIG_PLATFORM", isAndroid() ? "ANDROID" : "DESKTOP");
		DEFAULTS.put("_SAS_CONFIG_APPNAME", "iSAS");
		DEFAULTS.put("_SAS_CONFIG_VERSION", "1.0");
	}

	private SASEnvironment() {
	}

	public static String getString(String key) {
		// A key with neither a property nor a default gives null.
		return System.getProperty(key, DEFAULTS.get(key));
	}

	/**
	 * True on Android (the framework classes are there), false on a desktop JVM.
	 */
	public static boolean isAndroid() {
		try {
			// Only the class's presence is tested; the class is never used.
			Class.forName("android.graphics.BitmapFactory");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
