/*
 * Callback for Pass registration, with an error code and a message.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface PassRegisterListener {
    void onFinished(int errorCode, String message);
}
