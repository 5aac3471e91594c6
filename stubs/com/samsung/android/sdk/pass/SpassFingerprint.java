/*
 * Stand-in for the Samsung Pass device SDK (v1) fingerprint reader, run on the platform's
 * FingerprintManager. Status codes: 0 success, 4 timed out, 8 cancelled, 12 not matched, 7 sensor
 * error.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.SparseArray;

public class SpassFingerprint {
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 4;
    public static final int STATUS_SENSOR_FAILED = 7;
    public static final int STATUS_USER_CANCELLED = 8;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 12;

    public interface IdentifyListener {
        void onFinished(int status);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    private final FingerprintManager mManager;
    private CancellationSignal mCancel;

    public SpassFingerprint(Context context) {
        mManager = context.getSystemService(FingerprintManager.class);
    }

    public boolean hasRegisteredFinger() {
        return mManager != null && mManager.hasEnrolledFingerprints();
    }

    /** Enrolled fingers by index; this reader keeps no names, so each is "Finger <n>". */
    public SparseArray<String> getRegisteredFingerprintName() {
        SparseArray<String> names = new SparseArray<>();
        if (hasRegisteredFinger()) {
            // At most one entry, at index 1, however many fingers are enrolled.
            names.put(1, "Finger 1");
        }
        return names;
    }

    public void startIdentify(final IdentifyListener listener) {
        if (mCancel != null) {
            throw new SpassInvalidStateException("identify is already running");
        }
        if (mManager == null || !mManager.hasEnrolledFingerprints()) {
            throw new SpassInvalidStateException("no registered fingerprint");
        }
        mCancel = new CancellationSignal();
        listener.onReady();
        mManager.authenticate(null, mCancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(listener, STATUS_AUTHENTIFICATION_SUCCESS);
            }

            @Override
            public void onAuthenticationFailed() {
                finish(listener, STATUS_AUTHENTIFICATION_FAILED);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Any error other than cancel or timeout reports STATUS_SENSOR_FAILED.
                finish(listener, errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ? STATUS_USER_CANCELLED
                        : errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT ? STATUS_TIMEOUT_FAILED : STATUS_SENSOR_FAILED);
            }
        }, null);
        listener.onStarted();
    }

    /**
     * Shows no dialog and ignores context and enablePassword.
     */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        startIdentify(listener);
    }

    public void cancelIdentify() {
        if (mCancel == null) {
            throw new SpassInvalidStateException("identify is not running");
        }
        mCancel.cancel();
    }

    public String getGuideForPoorQuality() {
        return "Place your finger on the sensor again.";
    }

    private void finish(IdentifyListener listener, int status) {
        // Cleared before the listener runs, so onFinished may start a new identify.
        mCancel = null;
        listener.onFinished(status);
        listener.onCompleted();
    }
}
