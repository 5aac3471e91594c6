/*
 * Logs an exception at error level with its stack trace, under one fixed tag; a null message is
 * logged as "null".
 */
package com.selvetra.logging;

import android.util.Log;

/** Writes an exception caught by the KS library to the log. */
public final class ExceptionLogger {
	private static final String TAG = "KSCertificate";

	public static void log(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
