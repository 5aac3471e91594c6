/*
 * Maps each named framework version to its integer and compares it with the version the service
 * reports.
 */
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;

/**
 * Versions of the Pass framework service (the value its getPassVersion reports) that added APIs.
 */
public enum AuthFwVersion {
    V20002(20002), V20004(20004), V20008(20008), V20009(20009), V20010(20010),
    V30000(30000), V30002(30002), V40000(40000);

    private final int mVersion;

    AuthFwVersion(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /** True when the framework is older than version, or cannot be reached. */
    public static boolean isNotSupportVersion(Context context, AuthFwVersion version) {
        // For example, a reported 30000 against V30002 gives 30000 < 30002, so the result is true.
        return ProcessPass.getVersion(context) < version.getVersion();
    }
}
