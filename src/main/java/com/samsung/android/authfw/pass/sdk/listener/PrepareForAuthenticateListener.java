/*
 * Callback for the step before authentication; it reports the error code only.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface PrepareForAuthenticateListener {
    void onFinished(int errorCode);
}
