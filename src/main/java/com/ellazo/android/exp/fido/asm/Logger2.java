/*
 * Static pass-throughs to android.util.Log under several names: trace logs at verbose level, d,
 * debug and log at debug, info at info, warn and warning at warn, and error at error.
 * String.valueOf turns a null message into the text null before logging.
 */
package com.ellazo.android.exp.fido.asm;

import android.util.Log;

/**
 * FIDO 모듈 로그 출력 (android.util.Log). client.Logger2, asm.util.AsmLogger가 같은 메소드를 쓴다.
 */
public class Logger2 {

	public static void trace(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

	public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

	public static void debug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

	public static void log(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

	public static void info(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

	public static void warn(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

	public static void warning(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

	public static void error(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
}
