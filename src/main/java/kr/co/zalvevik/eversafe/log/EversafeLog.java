/*
 * Static wrappers over android.util.Log that format the message only when arguments are present,
 * never let a bad format string throw, and pick up a trailing Throwable for the stack trace.
 */
package kr.co.zalvevik.eversafe.log;

import android.util.Log;

/**
 * Log output of the SDK. The message is a format string when arguments follow it; a Throwable given
 * first, or as the last argument, is logged with its stack trace.
 */
public final class EversafeLog {

    private EversafeLog() {
    }

    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            // With no arguments the text is not run through String.format, so a literal % in it is
            // printed as is.
            return msg;
        }
        try {
            // A trailing Throwable is still passed here as an argument; String.format ignores
            // arguments the format does not use.
            return String.format(msg, args);
        } catch (Exception e) {
            // A format that does not match its arguments logs the raw text instead of throwing
            // from a log call.
            return msg;
        }
    }

    private static Throwable lastThrowable(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args), lastThrowable(args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args), lastThrowable(args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), lastThrowable(args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), lastThrowable(args));
    }

    public static void w(Throwable t, String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), t);
    }

    public static void e(Throwable t, String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), t);
    }
}
