/*
 * Gives the message classes one named entry point to the shared JSON helpers.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.samsung.android.authfw.pass.common.args.JsonHelper;

/**
 * The v2 messages use the SDK's one Gson (getGson, fromJson).
 */
public final class GsonHelper extends JsonHelper {
    private GsonHelper() {
    }
}
