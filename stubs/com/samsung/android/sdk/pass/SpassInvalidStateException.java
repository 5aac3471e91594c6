package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass device SDK's exception: the fingerprint reader is busy or not
 * ready.
 */
public class SpassInvalidStateException extends IllegalStateException {
    public SpassInvalidStateException(String message) {
        super(message);
    }
}
