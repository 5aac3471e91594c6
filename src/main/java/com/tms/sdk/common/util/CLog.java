/*
 * Wraps android.util.Log behind one static on/off switch and one static default tag, both loaded
 * from the properties file when the setters are called. Until setDebugMode runs, every call does
 * nothing. setDebugName changes only the tag of the one-argument methods; the two-argument ones
 * use the tag the caller passes.
 */
package com.tms.sdk.common.util;

import android.content.Context;
import android.util.Log;

/**
 * SDK log; lines are written only when the tms.properties debug_flag is "Y", under debug_tag.
 */
public class CLog {
	private static boolean sDebugMode = false;
	private static String sTag = "TMS";

	public static void setDebugMode(Context context) {
		// Any value other than exactly uppercase "Y" turns logging off.
		sDebugMode = "Y".equals(ProPertiesFileUtil.getString(context, "debug_flag"));
	}

	public static void setDebugName(Context context) {
		String tag = ProPertiesFileUtil.getString(context, "debug_tag");
		sTag = StringUtil.isEmpty(tag) ? "TMS" : tag;
	}

	public static void d(String msg) {
		// String.valueOf turns a null message into the text "null" rather than passing null to
		// Log.
		if (sDebugMode) Log.d(sTag, String.valueOf(msg));
	}

	public static void i(String msg) {
		if (sDebugMode) Log.i(sTag, String.valueOf(msg));
	}

	public static void w(String msg) {
		if (sDebugMode) Log.w(sTag, String.valueOf(msg));
	}

	public static void e(String msg) {
		if (sDebugMode) Log.e(sTag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (sDebugMode) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (sDebugMode) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (sDebugMode) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (sDebugMode) Log.e(tag, String.valueOf(msg));
	}
}
