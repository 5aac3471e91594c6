/*
 * Adapts the Spass fingerprint SDK to the framework's own listener and status codes. initialize
 * must run first. It builds the SpassFingerprint object, initializes Spass and creates one
 * IdentifyListener adapter that every later identify call reuses. startIdentify and
 * startIdentifyWithDialog only store the caller's listener in a shared field before starting. The
 * adapter reads that field on each callback, so events go to whichever listener was stored most
 * recently. Whether fingerprint is enabled is read from the Pass service's list of enabled
 * authenticators, not from the SDK.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

@Deprecated
public class FingerPrint {

    public interface FingerPrintAuthenticateListener {
        void onFinished(int status);
        void onReady();
        void onStarted();
        void onCompleted();
    }

    /**
     * Success is 0 and failure 16. Any status the adapter does not fold into 16 reaches the
     * listener unchanged, so callers compare it against these constants as is.
     */
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    public static final int STATUS_TIMEOUT_FAILED = 0x04;
    public static final int STATUS_SENSOR_FAILED = 0x07;
    public static final int STATUS_USER_CANCELLED = 0x08;
    public static final int STATUS_QUALITY_FAILED = 0x0c;
    public static final int STATUS_OPERATION_DENIED = 0x33;

    private static final String TAG = FingerPrint.class.getSimpleName();
    private Spass mSpass = new Spass();
    private static boolean mIsHardwareDetected = false;
    private SpassFingerprint mSpassFingerPrint;
    private SpassFingerprint.IdentifyListener mFingerPrintListener;
    private FingerPrintAuthenticateListener mAuthenticateListener;

    @SuppressLint("InlinedApi")
    public static boolean isHardwareDetected(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * Must be called before any identify, cancel or guide call, because those use
     * mSpassFingerPrint, which is only set here. The return value is the Pass service's enabled
     * state from hasEnrolledFinger, not whether initialization worked. An unsupported device
     * surfaces as PassUnsupportedException instead.
     */
    public boolean initialize(Context context) throws PassUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mSpassFingerPrint = new SpassFingerprint(context);
        try {
            mSpass.initialize(context);
        } catch(SsdkUnsupportedException e) {
            sdkLog.e(TAG, "SsdkUnsupportedException : " + e.getMessage());
            // The SDK exception is converted to the framework's own exception with the
            // DEVICE_NOT_SUPPORTED reason, so callers of initialize handle only
            // PassUnsupportedException.
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        mFingerPrintListener = FingerPrintListener();
        return FingerPrint.this.hasEnrolledFinger(context);
    }

    /**
     * The adapter is built once here. Its callbacks read mAuthenticateListener when they fire, so
     * one of the start methods must have stored a listener before events arrive.
     */
    private SpassFingerprint.IdentifyListener FingerPrintListener() {
        return new SpassFingerprint.IdentifyListener() {
            @Override
            public void onStarted() {
                mAuthenticateListener.onStarted();
            }

            @Override
            public void onReady() {
                mAuthenticateListener.onReady();
            }

            @Override
            public void onCompleted() {
                mAuthenticateListener.onCompleted();
            }

            @Override
            public void onFinished(final int status) {
                sdkLog.i(TAG, "fingerprint authentication finished (" + status + ")");
                // Example: raw status 13 reaches the caller as onFinished(16), while raw status 8
                // is passed on as 8, which matches STATUS_USER_CANCELLED.
                switch (status) {
                    // These statuses are reported as an authentication failure
                    case 9:
                    case 13:
                    case 100:
                        mAuthenticateListener.onFinished(STATUS_AUTHENTIFICATION_FAILED);
                        break;
                    default:
                        mAuthenticateListener.onFinished(status);
                }
            }
        };
    }
 
    public void startIdentify(FingerPrintAuthenticateListener listener) {
        sdkLog.i(TAG, "Start fingerprint authentication");
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Stored before starting so the adapter can forward the very first callback of this
        // session to this listener.
        mAuthenticateListener = listener;
        mSpassFingerPrint.startIdentify(mFingerPrintListener);
    }

    @Deprecated
    public void startIdentifyWithDialog(Context context, FingerPrintAuthenticateListener listener) {
        sdkLog.i(TAG, "Start fingerprint authentication with dialog ");
        mAuthenticateListener = listener;
        mSpassFingerPrint.startIdentifyWithDialog(context, mFingerPrintListener, false);
    }

    public void cancelIdentify() {
        sdkLog.w(TAG, "cancelIdentify");
        mSpassFingerPrint.cancelIdentify();
    }

    public String getGuideForPoorQuality() {
        return mSpassFingerPrint.getGuideForPoorQuality();
    }

    protected boolean hasEnrolledFinger(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        try {
            // True only when the Pass service's enabled-authenticator list contains the exact
            // string "Fingerprint". A RemoteException is logged and read as not enabled.
            return PassConnector.getInstance().getPass(context).getEnabledAuthenticators().contains("Fingerprint");
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            return false;
        }
    }
}
