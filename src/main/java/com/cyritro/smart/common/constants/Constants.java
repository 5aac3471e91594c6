/*
 * Shared fixed settings: a debug switch, the UTF-8 charset name, one-minute (60000 ms) socket
 * timeouts and a package name.
 */
package com.cyritro.smart.common.constants;

/**
 * The class Constants.
 */
public final class Constants {

    public static final boolean DEBUG = false;

    public static final String DEFAULT_CHAR_SET = "UTF-8";

    public static final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 1000 * 60;

    public static final int DEFAULT_SOCKET_READ_TIMEOUT = 1000 * 60;

    public static final String APP_PACKAGE_SMART_OTP = "com.cyritro.otp.smart";

}
