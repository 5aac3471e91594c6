/*
 * Callback for the step before an unbind; it reports the error code only.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface PrepareForUnbindListener {
    void onFinished(int errorCode);
}
