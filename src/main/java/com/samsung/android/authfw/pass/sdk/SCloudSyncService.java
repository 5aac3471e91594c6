/*
 * Static pass-through to the sync interface exposed by the pass service's remote object. Every
 * public method follows the same sequence: reject a null context with IllegalArgumentException,
 * log and return without action when AuthFwVersion reports the framework older than V30000, then
 * fetch the interface and invoke the matching remote method, logging and swallowing any
 * RemoteException. No state is kept between calls.
 */
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;
import android.os.RemoteException;

import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.authfw.pass.service.ISCloudSyncService;

public class SCloudSyncService {

    private static final String TAG = SCloudSyncService.class.getSimpleName();

    public static void completeSync(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is invalid");
        }

        // An unsupported framework is a silent no-op for the caller apart from the error log; the
        // same check guards the other three methods.
        if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V30000)) {
            sdkLog.e(TAG, "Not support authentication framework version");
            return;
        }

        sdkLog.v(TAG, "completeSync");
        try {
            getISCloudSyncService(context).completeSync();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }
    }

    /**
     * The interface is fetched anew on every call, not cached; a RemoteException here propagates
     * to the public caller, whose catch logs it.
     */
    private static ISCloudSyncService getISCloudSyncService(Context context) throws RemoteException {
        return PassConnector.getInstance().getPass(context).getSCloudSyncService();
    }


    public static void onStartSync(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is invalid");
        }

        if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V30000)) {
            sdkLog.e(TAG, "Not support authentication framework version");
            return;
        }

        sdkLog.v(TAG, "onStartSync");
        try {
            getISCloudSyncService(context).onStartSync();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }
    }

    public static void resetSyncTime(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is invalid");
        }

        if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V30000)) {
            sdkLog.e(TAG, "Not support authentication framework version");
            return;
        }

        sdkLog.v(TAG, "resetSyncTime");
        try {
            getISCloudSyncService(context).resetSyncTime();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }
    }

    public static void setLastSyncTime(Context context, long timeInMillis) {
        // This method logs its argument before the null-context check, so the log line appears
        // even when the call then throws.
        sdkLog.i(TAG, "setLastSyncTime(" + timeInMillis + ")");
        if (context == null) {
            throw new IllegalArgumentException("context is invalid");
        }

        if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V30000)) {
            sdkLog.e(TAG, "Not support authentication framework version");
            return;
        }

        try {
            getISCloudSyncService(context).setLastSyncTime(timeInMillis);
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }
    }
}
