/*
 * Callback for a Cmp OCSP verification, reporting only the error code.
 */
package com.samsung.android.authfw.pass.sdk.listener;

public interface CmpOcspVerifyListener {
    void onFinished(int errorCode);
}
