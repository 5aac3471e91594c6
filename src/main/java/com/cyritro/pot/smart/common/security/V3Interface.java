/*
 * Wraps a V3MobilePlusCtl in a lazily created process-wide singleton that holds the application
 * context and the license key. startV3MobilePlus stores the key, and isV3MobileRunning and
 * stopV3MobilePlus depend on it. Until start has been called, running reports false and stop
 * reports success without calling the control at all. Listener registration and installer launch
 * pass straight through to the control.
 */
package com.cyritro.pot.smart.common.security;

import android.content.Context;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.cyritro.pot.smart.common.util.Logger;

public class V3Interface {
    private static V3Interface sInstance;

    private String mLicenseKey;
    private Context mContext;
    private V3MobilePlusCtl mV3MPlusCtl;

    private V3Interface(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an Activity alive.
        mContext = context.getApplicationContext();
        mV3MPlusCtl = V3MobilePlusCtl.getInstance(mContext);
        mV3MPlusCtl.setIntroType(1);
    }

    public static V3Interface getInstance(Context context) {
        if (sInstance == null) {
            synchronized (V3Interface.class) {
                if (sInstance == null) {
                    sInstance = new V3Interface(context);
                }
            }
        }
        return sInstance;
    }

    public void installV3MobilePlus() {
        mV3MPlusCtl.startProductMarketInstaller();
    }

    /**
     * Returns true only when the installer package name equals the Play Store package. A null
     * installer name, as for a side-loaded install, yields false.
     */
    public boolean isInstalledFromGooglePlay() {
        final String pkg = "com.android.vending";
        boolean ret = false;
        String installerPkg = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        if (pkg.equals(installerPkg)) {
            ret = true;
        }
        return ret;
    }

    public boolean isV3MobileRunning() {
        Logger.d("V3Interface", "isV3MobileRunning, hasLicenseKey="+(mLicenseKey != null));
        if (mLicenseKey == null) {
            return false;
        }
        return mV3MPlusCtl.isV3MobileRunning(mLicenseKey);
    }

    public void registerResultListener(V3MobilePlusResultListener listener) {
        mV3MPlusCtl.registerResultListener(listener);
    }

    /**
     * Stores the key before starting, which makes later running checks and stop calls possible.
     * The control's int result is returned unchanged.
     */
    public int startV3MobilePlus(String licenseKey) {
        mLicenseKey = licenseKey;

        // V3MobilePlus 구동
        return mV3MPlusCtl.RmCtlV3MobilePlus(1, mLicenseKey);
    }

    /**
     * A null key means start was never called, so this returns true without contacting the
     * control. Otherwise it returns true only when the control returns 0.
     */
    public boolean stopV3MobilePlus() {
        if (mLicenseKey == null) {
            return true;
        }

        return mV3MPlusCtl.RmCtlV3MobilePlus(2, mLicenseKey) == 0;
    }

    public void unregisterResultListener(V3MobilePlusResultListener listener) {
        mV3MPlusCtl.unRegisterResultListener(listener);
    }
}
