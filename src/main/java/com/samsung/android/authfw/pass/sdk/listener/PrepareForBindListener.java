/*
 * Callback for the step before a bind; it reports the error code only.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface PrepareForBindListener {
    void onFinished(int errorCode);
}
