/*
 * Provides fingerprint authentication for the Pass framework behind the Authenticator interface,
 * choosing at construction between the platform fingerprint API and the SemFingerprintManager API.
 * A single process-wide instance holds the first context it is given and one
 * IFingerprintOperation. Public calls delegate to that operation, which wraps each request's
 * FingerprintAuthenticateListener in a platform callback that forwards events one for one.
 * startIdentify creates the CancellationSignal that cancelIdentify later triggers, while
 * authenticate lets the caller supply its own signal. Enabled state comes from the Pass service's
 * authenticator list, and registration goes through PassService.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.os.UserHandle;
import android.view.View;

import com.samsung.android.authfw.pass.sdk.AuthFwVersion;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.bio.fingerprint.SemFingerprintManager;

public class FingerprintManager implements Authenticator {
    private static final String TAG = FingerprintManager.class.getSimpleName();

    /**
     * Callback set shared by both backends. Each platform callback maps straight onto one of these
     * methods, and the result object of a success is dropped.
     */
    public interface FingerprintAuthenticateListener {
        void onAuthenticationError(int errorCode, CharSequence errString);
        void onAuthenticationFailed();
        void onAuthenticationHelp(int helpCode, CharSequence helpString);
        void onAuthenticationSucceeded();
    }

    /**
     * Error and acquired codes are not translated anywhere in this class. Listeners receive
     * whatever codes the backend reports and can compare them with these values.
     */
    public static final int FINGERPRINT_ERROR_HW_UNAVAILABLE = 1;
    public static final int FINGERPRINT_ERROR_UNABLE_TO_PROCESS = 2;
    public static final int FINGERPRINT_ERROR_TIMEOUT = 3;
    public static final int FINGERPRINT_ERROR_NO_SPACE = 4;
    public static final int FINGERPRINT_ERROR_CANCELED = 5;
    public static final int FINGERPRINT_ERROR_LOCKOUT = 7;
    public static final int FINGERPRINT_ERROR_VENDOR = 8;
    public static final int FINGERPRINT_ERROR_LOCKOUT_PERMANENT = 9;
    public static final int FINGERPRINT_ERROR_USER_CANCELED = 10;
    public static final int FINGERPRINT_ERROR_NO_FINGERPRINTS = 11;
    public static final int FINGERPRINT_ERROR_HW_NOT_PRESENT = 12;
    public static final int FINGERPRINT_ERROR_TEMPLATE_CORRUPTED = 1001;

    public static final int FINGERPRINT_ACQUIRED_GOOD = 0;
    public static final int FINGERPRINT_ACQUIRED_PARTIAL = 1;
    public static final int FINGERPRINT_ACQUIRED_INSUFFICIENT = 2;
    public static final int FINGERPRINT_ACQUIRED_IMAGER_DIRTY = 3;
    public static final int FINGERPRINT_ACQUIRED_TOO_SLOW = 4;
    public static final int FINGERPRINT_ACQUIRED_TOO_FAST = 5;

    /**
     * Values compared with the integer returned by getSensorPosition. Only NOT_SUPPORT and
     * IN_DISPLAY are tested in this class.
     */
    private static final int SENSOR_POSITION_NOT_SUPPORT = 0;
    private static final int SENSOR_POSITION_HOME_KEY = 1;
    private static final int SENSOR_POSITION_IN_DISPLAY = 2;
    private static final int SENSOR_POSITION_REAR = 3;
    private static final int SENSOR_POSITION_POWER_KEY = 4;

    private final Context mContext;
    /**
     * Lazily created singleton. Later getInstance calls return it regardless of the context they
     * pass.
     */
    private static FingerprintManager Instance;
    private final IFingerprintOperation mFingerprintOperation;
    /**
     * Signal for the session begun by startIdentify. It is null when no such session is pending or
     * after cancelIdentify has used it.
     */
    private CancellationSignal mCancellationSignal;

    public static FingerprintManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Returns null rather than throwing on API level 23 (M) and below, so callers must check
        // the result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            sdkLog.e(TAG, "The android version is lower than N !!!");
            return null;
        }

        // The first context passed is kept for the life of the instance.
        if (Instance == null) {
            Instance = new FingerprintManager(context);
        }
        return Instance;
    }

    private FingerprintManager(Context context) {
    	mContext = context;
        // API levels 24 to 27 use the platform android.hardware.fingerprint API, and 28 (P) and
        // above use SemFingerprintManager. Example: on API 26 the Google backend is chosen, so
        // isInDisplaySensor will throw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            sdkLog.i(TAG, "Use Google API");
            mFingerprintOperation = new GoogleFingerprintOperation(context);
        } else {
            sdkLog.i(TAG, "Use SemFingerprint API");
            mFingerprintOperation = new SemFingerprintOperation(context);
        }
    }

    @Override
    public boolean isSupported() {
        // Checks the system feature only. It says nothing about enrolled fingers or the Pass
        // enabled state.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    @Override
    public void enableAuthenticator() {
        // Throws IllegalStateException when the feature is missing. Any failure from PassService
        // registration is only logged, so returning normally does not prove the authenticator was
        // registered.
        if (!isSupported()) {
            throw new IllegalStateException("not support fingerprint authenticator");
        }
        try {
            PassService.getInstance(mContext).registerAuthenticator("Fingerprint");
        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            // Enabled means the Pass service lists the exact string "Fingerprint". A
            // RemoteException is logged and treated as disabled.
            return PassConnector.getInstance().getPass(mContext).getEnabledAuthenticators().contains("Fingerprint") ;
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            return false;
        }
    }

    @Override
    public void startIdentify(View previewView, Object listener) {
        sdkLog.i(TAG, "Start fingerprint authentication");
        // A preview view is accepted but not used; only a warning is logged.
        if (previewView != null) {
            sdkLog.w(TAG, "not support fingerprint preview");
        }

        FingerprintAuthenticateListener authListener;
        // The listener arrives as Object to fit the Authenticator interface, and a wrong type
        // becomes IllegalArgumentException. A null reference passes the cast unchanged.
        try {
            authListener = (FingerprintAuthenticateListener) listener;
        } catch (ClassCastException e) {
            sdkLog.e(TAG, "ClassCastException : " + e.getMessage());
            throw new IllegalArgumentException("listener class is invalid");
        }

        // These checks run after the cast, so a wrong listener type is reported before an
        // unsupported or disabled device.
        if (mFingerprintOperation == null || !isSupported() || !isEnabled()) {
            throw new IllegalStateException("Not support fingerprint authentication");
        }

        // A fresh signal per call replaces any earlier one in the field, so cancelIdentify only
        // reaches the latest session started here. Flags are always 0 on this path.
        mCancellationSignal = new CancellationSignal();
        mFingerprintOperation.authenticate(0, mCancellationSignal, authListener);
    }

    @Override
    public boolean cancelIdentify() {
        sdkLog.w(TAG, "cancelIdentify");
        // Runs before the signal check, so the listener of the backend's most recent authenticate
        // call gets a synthetic error even when cancelIdentify returns false.
        mFingerprintOperation.isCanceled();

        // Returns true only when startIdentify left a signal pending. Sessions begun through
        // authenticate with a caller's own signal are not cancelled here.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
            return true;
        }
        return false;
    }

    public boolean isInDisplaySensor() {
        // Only the Sem backend can report a real position; the Google backend always returns
        // NOT_SUPPORT, so on those devices this method always throws. Example: a position of 2
        // returns true, 1 or 3 returns false, and 0 throws.
        int sensorPosition = mFingerprintOperation.getSensorPosition();
        if (sensorPosition != SENSOR_POSITION_NOT_SUPPORT) {
            return sensorPosition == SENSOR_POSITION_IN_DISPLAY;
        }
        throw new IllegalStateException("Not support in-display check api");
    }

    /**
     * Skips the support and enabled checks and leaves mCancellationSignal untouched. The caller
     * owns both the signal and the flags.
     */
    public void authenticate(int flags, CancellationSignal cancellationSignal, FingerprintAuthenticateListener authListener) {
        mFingerprintOperation.authenticate(flags, cancellationSignal, authListener);
    }

    /**
     * Backend contract. isCanceled raises a synthetic error on the current callback rather than
     * reporting any state.
     */
    private interface IFingerprintOperation {
        boolean hasEnrolledFingerprints();
        void authenticate(int flags, CancellationSignal cancellationSignal, FingerprintAuthenticateListener authListener);
        void isCanceled();
        int getSensorPosition();
        boolean isSupportFingerprint();
    }

    private static final class GoogleFingerprintOperation implements IFingerprintOperation {
        private static final String TAG = "FingerprintManager$GoogleFingerprintOperation";

        private android.hardware.fingerprint.FingerprintManager mGoogleFingerprintManager;
        private android.hardware.fingerprint.FingerprintManager.AuthenticationCallback mAuthenticationCallback;

        private GoogleFingerprintOperation(Context context) {
            mGoogleFingerprintManager = (android.hardware.fingerprint.FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        @Override
        public boolean hasEnrolledFingerprints() {
            return mGoogleFingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public void authenticate(int flags, CancellationSignal cancellationSignal, FingerprintAuthenticateListener authListener) {
            sdkLog.w(TAG, "GoogleFingerprintOperation authenticate");
            // The callback is stored in a field so isCanceled can later invoke it directly. Each
            // authenticate call overwrites it.
            mAuthenticationCallback = new android.hardware.fingerprint.FingerprintManager.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    sdkLog.w(TAG, "GoogleFingerprintOperation - onAuthenticationError");
                    authListener.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    sdkLog.w(TAG, "GoogleFingerprintOperation - onAuthenticationHelp");
                    authListener.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
                    sdkLog.w(TAG, "GoogleFingerprintOperation - onAuthenticationSucceeded");
                    authListener.onAuthenticationSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    sdkLog.w(TAG, "GoogleFingerprintOperation - onAuthenticationFailed");
                    authListener.onAuthenticationFailed();
                }
            };

            // No crypto object or handler is passed. The success result is not forwarded to the
            // listener anyway.
            mGoogleFingerprintManager.authenticate(null, cancellationSignal, flags, mAuthenticationCallback, null);
        }

        @Override
        public void isCanceled() {
            if (mAuthenticationCallback != null) {
                // Calls the stored callback itself, not the platform. The listener therefore sees
                // onAuthenticationError with code 51 and an empty message whether or not a session
                // is still running.
                mAuthenticationCallback.onAuthenticationError(51, "");
            }
        }

        @Override
        public int getSensorPosition() {
            // Always reports NOT_SUPPORT, which makes isInDisplaySensor throw on this backend.
            sdkLog.w(TAG, "In-display check api is only permitted upper P OS");
            return SENSOR_POSITION_NOT_SUPPORT;
        }

        @Override
        public boolean isSupportFingerprint() {
            return mGoogleFingerprintManager.isHardwareDetected();
        }
    }

    private static final class SemFingerprintOperation implements IFingerprintOperation {
        private static final String TAG = "FingerprintManager$SemFingerprintOperation";
        private static final String KEY_SENSOR_POSITION = "key_sensor_position";

        private SemFingerprintManager mSemFingerprintManager;
        private SemFingerprintManager.AuthenticationCallback mAuthenticationCallback;
        private Context mContext;

        private SemFingerprintOperation(Context context) {
            mContext = context;
            // Every method here that uses this manager checks it for null first.
            mSemFingerprintManager = SemFingerprintManager.createInstance(context);
        }

        @Override
        public boolean hasEnrolledFingerprints() {
            if (mSemFingerprintManager == null) {
                sdkLog.e(TAG, "hasEnrolledFingerprints - mSemFingerprintManager is null");
                return false;
            }
            return mSemFingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public void authenticate(int flags, CancellationSignal cancellationSignal, FingerprintAuthenticateListener authListener) {
            sdkLog.w(TAG, "SemFingerprintOperation startIdentify");
            // Built before the null check below, so isCanceled can fire it even when no session
            // was started with the manager.
            mAuthenticationCallback = new SemFingerprintManager.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    sdkLog.w(TAG, "SemFingerprintOperation - onAuthenticationError");
                    authListener.onAuthenticationError(errorCode, errString);
                }

                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    sdkLog.w(TAG, "SemFingerprintOperation - onAuthenticationHelp");
                    authListener.onAuthenticationHelp(helpCode, helpString);
                }

                public void onAuthenticationSucceeded(SemFingerprintManager.AuthenticationResult result) {
                    sdkLog.w(TAG, "SemFingerprintOperation - onAuthenticationSucceeded");
                    authListener.onAuthenticationSucceeded();
                }

                public void onAuthenticationFailed() {
                    sdkLog.w(TAG, "SemFingerprintOperation - onAuthenticationFailed");
                    authListener.onAuthenticationFailed();
                }
            };

            if (mSemFingerprintManager != null) {
                // The user argument is the app's uid divided by 100000 with integer division. For
                // example, uid 1010123 gives 10 and uid 10123 gives 0.
                mSemFingerprintManager.authenticate(null, cancellationSignal, mAuthenticationCallback, null, android.os.Process.myUid() / 100000, null);
            }
        }

        @Override
        public void isCanceled() {
            if (mAuthenticationCallback != null) {
                mAuthenticationCallback.onAuthenticationError(51, "");
            }
        }

        @Override
        public int getSensorPosition() {
            int position = SENSOR_POSITION_NOT_SUPPORT;
            try {
                // When AuthFwVersion reports V30002 as not supported, NOT_SUPPORT is returned
                // without querying the service.
                if (AuthFwVersion.isNotSupportVersion(mContext, AuthFwVersion.V30002)) {
                    sdkLog.w(TAG, "Samsung pass doesn't support in-display check api");
                    return position;
                }

                // Reads the position from the characteristics of authenticator 1. A missing key
                // and a RemoteException both leave the result at NOT_SUPPORT.
                position = PassConnector.getInstance().getPass(mContext).getAuthenticator(1).getCharacteristics()
                        .getIntExtra(KEY_SENSOR_POSITION, SENSOR_POSITION_NOT_SUPPORT);
            } catch (RemoteException e) {
                sdkLog.w(TAG, "RemoteException : " + e.getMessage());
            }
            return position;
        }

        @Override
        public boolean isSupportFingerprint() {
            // Requires both a created manager and the fingerprint system feature.
            if (mSemFingerprintManager == null) {
                sdkLog.e(TAG, "isSupportFingerprint - mSemFingerprintManager is null");
                return false;
            }
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }
    }
}
