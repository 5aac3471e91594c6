/*
 * Callback giving the error code, expireSec and sentTime of a simple log-in transaction.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface SimpleLogInTransactionListener {
    void onFinished(int errorCode, int expireSec, long sentTime);
}
