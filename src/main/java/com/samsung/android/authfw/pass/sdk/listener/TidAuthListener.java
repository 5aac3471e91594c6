/*
 * Callback for a Tid authentication, with an error code and a message.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface TidAuthListener {
    void onFinished(int errorCode, String message);
}
