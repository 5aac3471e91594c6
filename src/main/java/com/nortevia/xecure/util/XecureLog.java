/*
 * Gates Android log output on a static level: 2 or more shows errors, 3 or more adds debug, and
 * the default 0 logs nothing.
 */
package com.nortevia.xecure.util;

import android.util.Log;

public class XecureLog {
	public static final int ERROR = 2;
	public static final int DEBUG = 3;
	
	public static int level = 0;

	public static void logError(String msg) {
		if(level >= ERROR) {
			Log.e("XecureSmart", msg);
		}
	}
	
	public static void logDebug(String msg) {
		if(level >= DEBUG) {
			Log.d("XecureSmart", msg);
		}
	}

}
