/*
 * Callback for an SA confirmation, with an error code and a message.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface SAConfirmListener {
    void onFinished(int errorCode, String message);
}
