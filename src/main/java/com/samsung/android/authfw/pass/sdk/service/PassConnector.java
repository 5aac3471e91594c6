/*
 * Finds, starts and keeps a binder to the Pass system service for SDK callers, through one
 * instance shared by the whole process. Callers go through start or getPass, which run
 * ensureServiceConnected. That method looks the binder up by name through ServiceManager and
 * probes it with getPassVersion; if the probe fails, it starts the service by explicit intent and
 * polls the lookup for up to five seconds. Once the binder is found, the instance links itself to
 * the binder's death and calls initialize. binderDied clears the cached binder, so the next call
 * repeats the lookup and the start.
 */
package com.samsung.android.authfw.pass.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassService;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.lang.reflect.Method;

/**
 * Acts as its own death recipient so that the cached binder is dropped when the service process
 * dies.
 */
public class PassConnector implements IBinder.DeathRecipient {
    private static final String TAG = PassConnector.class.getSimpleName();

    /**
     * The holder class is first loaded by getInstance, so the single instance is created lazily,
     * and the JVM's class initialization keeps that creation to one instance across threads.
     */
    private static class OperationsHolder {
        private static final PassConnector INSTANCE = new PassConnector();
    }

    public static PassConnector getInstance() {
        return OperationsHolder.INSTANCE;
    }

    private static final String PASS_APPLICATION_PACKAGE = "com.samsung.android.samsungpass";
    private static final String PASS_SERVICE_NAME = "com.samsung.android.pass.IPassService";

    private static final String PASS_SERVICE_PACKAGE = "com.samsung.android.authfw";
    private static final String PASS_SERVICE_CLASS = "com.samsung.android.authfw.pass.PassService";
    private static final String PASS_SERVICE_ACTION = "com.samsung.android.pass.IPassService";

    public static final int VERSION_TOGGLE_AUTH_TYPE = 103700000;

    /**
     * Shared by every caller; it is null until a lookup succeeds and is set back to null by
     * binderDied.
     */
    private IPassService mIPassService = null;
    private boolean mIsServiceConnected = false;

    /**
     * Static and used only inside waitForService, where its timed wait acts as the pause between
     * lookups.
     */
    private static final Object mWaitLock = new Object();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (mIsServiceConnected) {
            mIsServiceConnected = false;
        }
    }

    /**
     * Never throws: on failure the error is only logged, and the return value may be null or a
     * binder that did not answer the probe.
     */
    public IPassService getPass(Context context) {
        try {
            start(context);
        } catch (PassUnsupportedException e) {
            sdkLog.e(TAG, e.getMessage());
        }

        return mIPassService;
    }

    public void start(Context context) throws PassUnsupportedException {
        if (!ensureServiceConnected(context, true)) {
            sdkLog.e(TAG, "start : ensureServiceConnected failed");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }

    /**
     * If the connection cannot be made, the exception is logged and the method still tries to link
     * when a cached binder exists.
     */
    public void addDeathRecipient(Context context, IBinder.DeathRecipient deathRecipient) {
        sdkLog.v(TAG, "addDeathRecipient");
        try {
            start(context);
        } catch (PassUnsupportedException e) {
            sdkLog.e(TAG, "PassUnsupportedException(" + e.getMessage() + ")");
        }

        if (mIPassService != null) {
            try {
                mIPassService.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                sdkLog.e(TAG, "linkToDeath failed");
            } catch (NullPointerException npe) {
                sdkLog.e(TAG, "NullPointerException");
            }
        }
    }

    /**
     * If no binder is cached, the resulting NullPointerException falls into the catch-all and is
     * only logged.
     */
    public void removeDeathRecipient(IBinder.DeathRecipient deathRecipient) {
        sdkLog.v(TAG, "removeDeathRecipient");
        try {
            mIPassService.asBinder().unlinkToDeath(deathRecipient, 0);
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Rejects the device in order: not a Samsung device, then no framework package, then no Pass
     * application, each failing with DEVICE_NOT_SUPPORTED.
     */
    private static void checkSamsungPassSupported(Context context) throws PassUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            sdkLog.e(TAG, "This is not samsung device!");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        if (!isExistPackage(context, PASS_SERVICE_PACKAGE)) {
            sdkLog.e(TAG, "Device not supported - AuthFramework");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        if (!isExistPackage(context, PASS_APPLICATION_PACKAGE)) {
            sdkLog.e(TAG, "Device not supported - Samsung Pass Application");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }

    /**
     * A NameNotFoundException leaves pi null, so a missing package yields false rather than an
     * exception.
     */
    private static boolean isExistPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        if (pi == null) {
            return false;
        }

        return true;
    }

    /**
     * Uses a cheap remote call as a liveness probe instead of relying on the death notification
     * alone.
     */
    private boolean isPassServiceAlive() {
        if (mIPassService == null) {
            return false;
        }

        try {
            mIPassService.getPassVersion();
            sdkLog.v(TAG, "PassService is alive");
            return true;
        } catch (RemoteException e) {
            // Only DeadObjectException means the remote process is gone; any other RemoteException
            // is still counted as alive.
            if (e instanceof DeadObjectException) {
                sdkLog.v(TAG, "isPassServiceAlive : PassService died");
                return false;
            } else {
                sdkLog.v(TAG, "PassService is alive");
                return true;
            }
        }
    }

    /**
     * Synchronized so that concurrent callers do not start the service and poll for it at the same
     * time. When waitQueue is false, success only means that startService returned a component,
     * and mIPassService may still be null.
     */
    private synchronized boolean ensureServiceConnected(Context context, boolean waitQueue) {
        if (mIPassService == null) {
            mIPassService = getPassService();
        }

        if (isPassServiceAlive()) {
            return true;
        }

        if (!startPassService(context)) {
            sdkLog.e(TAG, "startPassService failed");
            return false;
        }

        // Waiting is needed because startService returns before the service has published its
        // binder under its name.
        if (waitQueue && !waitForService()) {
            sdkLog.e(TAG, "waitForService failed");
            return false;
        }

        sdkLog.v(TAG, "ensureServiceConnected succeeded");
        mIsServiceConnected = true;

        return true;
    }

    private boolean startPassService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PASS_SERVICE_PACKAGE, PASS_SERVICE_CLASS));
        intent.setAction(PASS_SERVICE_ACTION);

        sdkLog.v(TAG, "Start Pass Service");

        // startService returns null when no matching service exists, which is the only case
        // treated as failure here.
        ComponentName componentName = context.startService(intent);
        if (componentName == null) {
            sdkLog.e(TAG, "Failed to startService");
            return false;
        } else {
            sdkLog.v(TAG, "startPassService Done");
        }

        return true;
    }

    /**
     * Polls the lookup about every 100 ms until a binder appears or 5000 ms of elapsed realtime
     * have passed, which allows roughly fifty attempts. Elapsed realtime keeps counting during
     * deep sleep, so the deadline holds even if the device sleeps.
     */
    private boolean waitForService() {
        final long TIMEOUT_MILLIS = 5000;
        final long deadlineMs = SystemClock.elapsedRealtime() + TIMEOUT_MILLIS;

        while (true) {
            synchronized (mWaitLock) {
                mIPassService = getPassService();
                if (mIPassService != null) {
                    sdkLog.v(TAG, "waitForService : Pass Service started");

                    try {
                        // Linking here makes binderDied clear the cache when the service dies, so
                        // that a later ensureServiceConnected restarts it.
                        mIPassService.asBinder().linkToDeath(this, 0);
                    } catch (RemoteException e) {
                        sdkLog.e(TAG, "linkToDeath failed");
                    } catch (NullPointerException npe) {
                        sdkLog.e(TAG, "NullPointerException");
                    }

                    try {
                        // A failed initialize is only logged; the binder is still reported as
                        // found.
                        mIPassService.initialize();
                    } catch (RemoteException e) {
                        sdkLog.e(TAG, "initialize failed");
                    }

                    return true;
                }

                // An InterruptedException just restarts the loop, so the deadline check here is
                // what ends waiting.
                long remainingMs = deadlineMs - SystemClock.elapsedRealtime();

                if (remainingMs <= 0) {
                    sdkLog.e(TAG, "waitForService : timeout");
                    return false;
                }

                try {
                    sdkLog.v(TAG, "try to timed wait");
                    mWaitLock.wait(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs on a binder thread, not under the synchronized lock. Clearing the cache forces the next
     * ensureServiceConnected to look the service up again.
     */
    @Override
    public void binderDied() {
        mIsServiceConnected = false;
        mIPassService = null;
        sdkLog.w(TAG, "binderDied : Pass Service died");
    }

    /**
     * Android's ServiceManager is hidden, so getService is called through reflection. Any failure,
     * including a missing class or method, yields null.
     */
    private IPassService getPassService() {
        try {
            @SuppressWarnings("rawtypes")
            Class sm = Class.forName("android.os.ServiceManager");
            Method getService = sm.getMethod("getService", new Class[]{String.class});
            String serviceName = PASS_SERVICE_NAME;

            // Non-owner users get a per-user service instance
            int personaId = android.os.Process.myUid() / 100000;
            sdkLog.i(TAG, "personaId : " + personaId);

            // Android gives each user a uid range of 100000, so the division yields the user id.
            // For example, uid 1010123 gives 10, and the name becomes PASS_SERVICE_NAME + "_10";
            // user 0 keeps the plain name.
            if (personaId != 0) {
                serviceName = PASS_SERVICE_NAME + "_" + personaId;
            }

            sdkLog.d(TAG, "[Service Name]" + serviceName);
            IBinder binder = (IBinder) getService.invoke(sm, new Object[]{serviceName});
            // asInterface returns null for a null binder, which happens when no service is
            // registered under that name.
            return IPassService.Stub.asInterface(binder);
        } catch (Exception e) {
            sdkLog.e(TAG, "getPassService failed");
            return null;
        }
    }

    /**
     * Compares the framework package's versionCode against the given minimum; a missing package
     * counts as unsupported.
     */
    public static boolean isSupportedFWVersion(Context context, int requiredVersion) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(PASS_SERVICE_PACKAGE, PackageManager.GET_META_DATA);
            if (pi.versionCode < requiredVersion) {
                sdkLog.w(TAG, "Not supported function");
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            sdkLog.e(TAG, e.getMessage());
            return false;
        }
    }
}
