/*
 * Unchecked exception carrying the reason a Pass call cannot run.
 */
package com.samsung.android.authfw.pass.sdk;

/**
 * Thrown when the device has no Pass framework (DEVICE_NOT_SUPPORTED) or the framework is too old
 * for the call (VERSION_NOT_SUPPORTED).
 */
public class PassUnsupportedException extends RuntimeException {
    public static final int DEVICE_NOT_SUPPORTED = 0;
    public static final int VERSION_NOT_SUPPORTED = 1;

    private final int mErrorType;

    public PassUnsupportedException(int errorType) {
        // Every errorType other than VERSION_NOT_SUPPORTED, including unknown values, gets the
        // DEVICE_NOT_SUPPORTED message, while getErrorType keeps the raw value.
        super(errorType == VERSION_NOT_SUPPORTED ? "VERSION_NOT_SUPPORTED" : "DEVICE_NOT_SUPPORTED");
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
