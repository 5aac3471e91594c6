/*
 * Callback for a simple log-in, with an error code and a message.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface SimpleLogInListener {
    void onFinished(int errorCode, String message);
}
