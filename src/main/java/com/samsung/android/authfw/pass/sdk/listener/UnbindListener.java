/*
 * Callback for an unbind, giving the error code and AuthenticateResult.
 */
package com.samsung.android.authfw.pass.sdk.listener;

import com.samsung.android.authfw.pass.common.args.AuthenticateResult;

public interface UnbindListener {
    void onFinished(int errorCode, AuthenticateResult result);
}
