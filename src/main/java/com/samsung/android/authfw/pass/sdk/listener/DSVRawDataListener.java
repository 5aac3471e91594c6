/*
 * Callback delivering the error code and the DSVRawDataArgs of handwriting input.
 */
package com.samsung.android.authfw.pass.sdk.listener;

import com.samsung.android.authfw.pass.common.args.DSVRawDataArgs;

public interface DSVRawDataListener {
    void onFinished(int errorCode, DSVRawDataArgs rawData);
}
