/*
 * Stand-in for the Samsung Pass device SDK (v1) entry: it initialises on a Samsung device only.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spass {

    /**
     * Checks only the vendor, never device features.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException("not a Samsung device", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
    }
}
