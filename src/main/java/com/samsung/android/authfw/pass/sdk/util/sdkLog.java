/*
 * Wraps android.util.Log so every tag starts with a fixed prefix and a null message is logged as
 * "null". Each level method compares the fixed minimum level, INFO, with its own level. As a
 * result i, w and e are written, while d and v, and showByteArray, which uses v, write nothing.
 */
package com.samsung.android.authfw.pass.sdk.util;

import android.util.Log;

public class sdkLog {

    public static final boolean DEBUG = false;

    private static final String TAG = "AuthFW_PS_SDK_";

    private final static int sLogLevel = Log.INFO;

    /**
     * Throws so the class can never be instantiated, not even through reflection.
     */
    private sdkLog() {
        throw new AssertionError();
    }

    /**
     * Appends subTag to the prefix; a null subTag leaves the bare prefix.
     */
    private static String concatTAG(String subTag) {

        String newTag = TAG;
        if(subTag != null) {
            newTag += subTag;
        }

        return newTag;
    }

    public static void d(String subTag, String msg) {
        if (sLogLevel <= Log.DEBUG) {
            Log.d(concatTAG(subTag), msg==null?"null":msg);
        }
    }

    public static void e(String subTag, String msg) {
        if (sLogLevel <= Log.ERROR) {
            Log.e(concatTAG(subTag), msg==null?"null":msg);
        }
    }

    public static String getStackTraceString(Throwable error) {
        return Log.getStackTraceString(error);
    }

    public static void i(String subTag, String msg) {
        if (sLogLevel <= Log.INFO) {
            Log.i(concatTAG(subTag), msg==null?"null":msg);
        }
    }

    /**
     * Prints a header row of column indexes from |00| to |0F|, then the bytes as hex, 16 per line,
     * and finally flushes any shorter last line. Example: 20 bytes give one full line of 16 and
     * one line of 4. A null array prints a single notice in place of the dump.
     */
    public static void showByteArray(String subTag, String name, byte[] data) {
        int index = 0;
        StringBuffer sb = new StringBuffer();

        if (data == null) {
            v(subTag, "=================== "+ name +" is null.  ===================");
        } else {
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("|%02X|", i));
            }
    
            v(subTag, "=================== "+ name +" ===================");
            v(subTag, name + " length = " + data.length);
            v(subTag, sb.toString());
            sb.delete(0, sb.length());
    
            for (byte i : data) {
                sb.append(String.format("[%02X]", i));
                index++;
                if (index%16 == 0) {
                    v(subTag, sb.toString());
                    sb.delete(0, sb.length());
                }
            }
    
            if(sb.length() > 0) {
                v(subTag, sb.toString());
            }
        }
        v(subTag, "====================================================");
    }

    public static void v(String subTag, String msg) {
        if (sLogLevel <= Log.VERBOSE) {
            Log.v(concatTAG(subTag), msg==null?"null":msg);
        }
    }
    
    public static void w(String subTag, String msg) {
        if (sLogLevel <= Log.WARN) {
            Log.w(concatTAG(subTag), msg==null?"null":msg);
        }
    }
}
