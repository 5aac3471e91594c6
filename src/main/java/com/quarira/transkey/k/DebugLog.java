/*
 * Wraps android.util.Log at each level (error, info, debug, verbose, warning, and debug with a
 * stack trace), and writes nothing unless Global.debug is true. Each method builds one line by
 * joining strings from two decode helpers around the message. It passes that line through
 * String.format and then orEmpty, and logs it under the caller's tag.
 */
package com.quarira.transkey.k;

import android.util.Log;

import com.quarira.transkey.Global;
import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.crypto2.Sha1Digest;

/**
 * 디버그시 출력을 위한 클래스.
 *
 * @usage : DebugLog.logError("[Class Name/Method Name]", "Error Message");
 */
@SuppressWarnings("boxing")
public class DebugLog {
    private static final DebugLog INSTANCE = new DebugLog();

    /**	error */
    public static void logError(String TAG, String msg) {
        // Global.debug is checked first, so when it is false the decode helpers and String.format
        // are never called and nothing reaches Log.
        if(Global.debug) Log.e(TAG, orEmpty(String.format(Sha1Digest.xorChars("")+msg+KeyedCipherBase.xorDecode(""))));
    }
    /**	information */
    public static void logInfo(String TAG, String msg) {
        if(Global.debug) Log.i(TAG, orEmpty(String.format(Sha1Digest.xorChars("")+msg+KeyedCipherBase.xorDecode(""))));
    }
    /**
     * Returns text unchanged, or an empty string when text is null, so Log always gets a non-null
     * message.
     */
    private static String orEmpty(String text) {
        String emptyString = "";
        return text == null ? emptyString : text;
    }
    /**	debug */
    public static void logDebug(String TAG, String msg) {
        if(Global.debug) Log.d(TAG, orEmpty(String.format(KeyedCipherBase.xorDecode("")+msg+Sha1Digest.xorChars(""))));
    }
    /**	debug with stacktrace */
    public static void logDebugWithTrace(String TAG, String msg, Throwable t) {
        // Log.getStackTraceString turns t into its full trace text, placed after the message. The
        // message and the trace are joined before logging, so both appear as a single log entry.
        if(Global.debug) Log.d(TAG, orEmpty(String.format(Sha1Digest.xorChars("")+msg+KeyedCipherBase.xorDecode("")+Log.getStackTraceString(t)+Sha1Digest.xorChars(""))));
    }
    /**	verbose */
    public static void logVerbose(String TAG, String msg) {
        if(Global.debug) Log.v(TAG, orEmpty(String.format(KeyedCipherBase.xorDecode("")+msg+Sha1Digest.xorChars(""))));
    }
    /**	warning */
    public static void logWarning(String TAG, String msg) {
        if(Global.debug) Log.w(TAG, orEmpty(String.format(KeyedCipherBase.xorDecode("")+msg+Sha1Digest.xorChars(""))));
    }
}
