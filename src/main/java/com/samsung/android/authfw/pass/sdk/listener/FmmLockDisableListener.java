/*
 * Callback for an Fmm lock disable, with an error code and message.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface FmmLockDisableListener {
    void onFinished(int errorCode, String message);
}
