/*
 * Has no fields, so toJson produces {} and validate accepts everything.
 */
package com.samsung.android.authfw.pass.common.args;

/**
 * Optional data of an OCSP check, sent to Pass as JSON (the app passes none).
 */
public final class OcspAdditionalData implements Arguments {

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
    }
}
