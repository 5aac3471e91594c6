/*
 * Tells whether an active install session started by the Samsung Pass application is running, and
 * notifies listeners when that session ends. isUpdating scans all install sessions; on the first
 * active match it registers one session callback on the main looper, storing the installer and
 * callback in static fields. When that session finishes, the callback unregisters itself, posts
 * onFinished for every registered listener to the main thread, and clears its static reference so
 * that a later isUpdating can register again.
 */
package com.samsung.android.authfw.pass.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is static, so the at most one pending callback and the listener list are shared across
 * the whole process.
 */
@TargetApi(21)
public class AuthFwUpdateChecker {
    private static final String TAG = AuthFwUpdateChecker.class.getSimpleName();

    private static final String SAMSUNG_PASS_PACKAGE = "com.samsung.android.samsungpass";
    private static PackageInstaller mPackageInstaller = null;
    private static UpdateSessionCallback mUpdateSessionCallback = null;
    /**
     * Copy-on-write, so the loop in onFinished walks a snapshot and listeners added or removed
     * meanwhile do not break the iteration.
     */
    private static CopyOnWriteArrayList<UpdateListener> mUpdateListenerList = new CopyOnWriteArrayList<UpdateListener>();

    public interface UpdateListener {
        public void onFinished();
    }

    /**
     * Below API 21 the PackageInstaller API is absent, so the method returns false. Only sessions
     * whose installer is the Samsung Pass package and that are active count. If several sessions
     * match, only the first one found is tracked.
     */
    public static boolean isUpdating(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        // Stored statically because the callback's onFinished needs the same installer to
        // unregister itself.
        mPackageInstaller = context.getPackageManager().getPackageInstaller();

        List<PackageInstaller.SessionInfo> sessions = mPackageInstaller.getAllSessions();
        if (!sessions.isEmpty()) {
            for (PackageInstaller.SessionInfo session : sessions) {
                if (SAMSUNG_PASS_PACKAGE.equals(session.getInstallerPackageName()) && session.isActive()) {
                    sdkLog.w(TAG, "Authentication Framework is in update");
                    sdkLog.v(TAG, "Installed Package : " + session.getAppPackageName());
                    sdkLog.v(TAG, "Installer Package : " + session.getInstallerPackageName());

                    // Guards against registering a second callback while one is still waiting for
                    // its session to finish.
                    if (mUpdateSessionCallback == null) {
                        int currentSessionId = session.getSessionId();
                        Handler callbackHandler = new Handler(Looper.getMainLooper());
                        mUpdateSessionCallback = new UpdateSessionCallback(callbackHandler, currentSessionId);

                        mPackageInstaller.registerSessionCallback(mUpdateSessionCallback, callbackHandler);
                    }


                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Listeners stay registered after being notified; only removeUpdateListener takes them out.
     */
    public static void registerUpdateListener(UpdateListener updateListener) {
        sdkLog.v(TAG, "register");
        mUpdateListenerList.add(updateListener);
    }

    public static void removeUpdateListener(UpdateListener updateListener) {
        sdkLog.v(TAG, "remove");
        mUpdateListenerList.remove(updateListener);
    }

    private static class UpdateCompleteRunner implements Runnable {
        private final UpdateListener mUpdateListener;

        private UpdateCompleteRunner(UpdateListener updateListener) {
            mUpdateListener = updateListener;
        }

        @Override
        public void run() {
            mUpdateListener.onFinished();
        }
    }

    /**
     * The other overrides only log events for the tracked session id and ignore all other
     * sessions.
     */
    @TargetApi(21)
    private static class UpdateSessionCallback extends PackageInstaller.SessionCallback {
        private final Handler mHandler;
        private final int mCurrentSessionId;

        private UpdateSessionCallback(Handler handler, int currentSessionId) {
            mHandler = handler;
            mCurrentSessionId = currentSessionId;
        }

        @Override
        public void onCreated(int sessionId) {
            if (mCurrentSessionId == sessionId) {
                sdkLog.v(TAG, "onCreate(" + sessionId + ")");
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            if (mCurrentSessionId == sessionId) {
                sdkLog.v(TAG, "onBadgingChanged(" + sessionId + ")");
            }
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
            if (mCurrentSessionId == sessionId) {
                sdkLog.v(TAG, "onActiveChanged(" + sessionId + ", " + active + ")");
            }
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            if (mCurrentSessionId == sessionId) {
                sdkLog.v(TAG, "onProgressChanged(" + sessionId + ", " + progress + ")");
            }
        }

        /**
         * Reports the end of the session whether or not the install succeeded; the success flag is
         * only logged.
         */
        @Override
        public void onFinished(int sessionId, boolean success) {
            if (mCurrentSessionId == sessionId) {
                sdkLog.i(TAG, "onFinished(" + sessionId + ", " + success + ")");
                mPackageInstaller.unregisterSessionCallback(this);

                Iterator<AuthFwUpdateChecker.UpdateListener> iterator = mUpdateListenerList.iterator();
                while (iterator.hasNext()) {
                    UpdateListener updateListener = iterator.next();
                    // Each listener runs later on the handler's main looper, not inline inside
                    // this callback.
                    mHandler.post(new UpdateCompleteRunner(updateListener));
                }

                // Cleared last, so that the next isUpdating call can track a new update session.
                mUpdateSessionCallback = null;
            }
        }
    }
}
