package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

/**
 * Stand-in for the Samsung Pass device SDK (v1) entry: it initialises on a Samsung device with a
 * fingerprint reader.
 */
public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    private boolean mFingerprint;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException("not a Samsung device", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        mFingerprint = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT && mFingerprint;
    }
}
