/*
 * Stand-in for the Samsung device SDK's vendor check: a device is a Samsung one when its
 * manufacturer says so.
 */
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        // The brand also counts, compared without regard to case.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
