/*
 * Callback for license activation; onFinished carries only the error code.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface ActivateLicenseListener {
    void onFinished(int errorCode);
}
