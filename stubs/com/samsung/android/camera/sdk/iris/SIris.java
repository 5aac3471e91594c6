/*
 * Stand-in for the Samsung camera SDK's iris entry: it initialises on a Samsung device that
 * declares the iris feature.
 */
package com.samsung.android.camera.sdk.iris;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class SIris {

    /**
     * The vendor is checked first, so a non-Samsung device gets VENDOR_NOT_SUPPORTED.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException("not a Samsung device", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        if (!context.getPackageManager().hasSystemFeature("com.samsung.android.camera.iris")) {
            throw new SsdkUnsupportedException("no iris camera", SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }
}
