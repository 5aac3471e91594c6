/*
 * Callback run when the Pass update completes; it carries no data.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface PassUpdateCompleteListener {
    void onFinished();
}
