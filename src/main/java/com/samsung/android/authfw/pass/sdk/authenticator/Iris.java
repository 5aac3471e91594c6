/*
 * Runs iris authentication against a caller's challenge and reports every outcome through one
 * listener interface. After initialize stores the context and the SIrisManager, startIdentify
 * takes one of two paths. On the SIrisManager path, AuthenticationCallback forwards each event and
 * pulls the FIDO result bytes out of the result's crypto object. On the IntelligentScanManager
 * path, IntelligentScanListener translates that manager's error and help codes into this class's
 * IRIS_ constants. The view-size, IR-image and view-type methods act on the stored SIrisManager,
 * so initialize must run before them.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Size;
import android.view.View;

import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.camera.sdk.iris.SIris;
import com.samsung.android.camera.sdk.iris.SIrisManager;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.security.Signature;

@Deprecated
public class Iris {
    private static final String TAG = Iris.class.getSimpleName();
    /**
     * Help codes given to IrisAuthenticateListener.onAuthenticationHelp. Only the IntelligentScan
     * path maps onto these, through getIrisHelpCode; the SIrisManager path forwards its own help
     * IDs unchanged.
     */
    public static final int IRIS_ACQUIRED_CHANGE_YOUR_POSITION = 12;
    public static final int IRIS_ACQUIRED_EYE_NOT_PRESENT = 10;
    public static final int IRIS_ACQUIRED_GOOD = 0;
    public static final int IRIS_ACQUIRED_INSUFFICIENT = 2;
    public static final int IRIS_ACQUIRED_MOVE_CLOSER = 3;
    public static final int IRIS_ACQUIRED_MOVE_DOWN = 8;
    public static final int IRIS_ACQUIRED_MOVE_FARTHER = 4;
    public static final int IRIS_ACQUIRED_MOVE_LEFT = 5;
    public static final int IRIS_ACQUIRED_MOVE_RIGHT = 6;
    public static final int IRIS_ACQUIRED_MOVE_SOMEWHERE_DARKER = 11;
    public static final int IRIS_ACQUIRED_MOVE_UP = 7;
    public static final int IRIS_ACQUIRED_OPEN_EYES_WIDER = 9;
    public static final int IRIS_ACQUIRED_PARTIAL = 1;
    /**
     * Error codes given to IrisAuthenticateListener.onAuthenticationError. IntelligentScan errors
     * are mapped onto these by getIrisErrorCode, while SIrisManager error IDs pass through as
     * received.
     */
    public static final int IRIS_ERROR_AUTH_VIEW_SIZE = 10;
    public static final int IRIS_ERROR_AUTH_WINDOW_TOKEN = 11;
    public static final int IRIS_ERROR_CANCELED = 4;
    public static final int IRIS_ERROR_EVICTED = 13;
    public static final int IRIS_ERROR_EVICTED_DUE_TO_VIDEO_CALL = 14;
    public static final int IRIS_ERROR_EYE_SAFETY_TIMEOUT = 9;
    public static final int IRIS_ERROR_HW_UNAVAILABLE = 0;
    public static final int IRIS_ERROR_LOCKOUT = 6;
    public static final int IRIS_ERROR_NO_EYE_DETECTED = 15;
    public static final int IRIS_ERROR_OPEN_IR_CAMERA_FAIL = 8;
    public static final int IRIS_ERROR_PROXIMITY_TIMEOUT = 12;
    public static final int IRIS_ERROR_START_IR_CAMERA_PREVIEW_FAIL = 7;
    public static final int IRIS_ERROR_TIMEOUT = 2;
    public static final int IRIS_ERROR_UNABLE_TO_PROCESS = 1;
    public static final int IRIS_INVISIBLE_PREVIEW = 4;
    public static final int IRIS_VISIBLE_PREVIEW = 5;
    private Context mContext;
    /**
     * Created with the object but only initialized inside initialize, where an unsupported device
     * raises SsdkUnsupportedException.
     */
    private SIris mSIris = new SIris();
    /**
     * Null until initialize runs; startIdentify and the three setting methods at the end
     * dereference it.
     */
    private SIrisManager mSIrisManager;

    /**
     * Receives the result of either path. onIRImage is reached only on the SIrisManager path,
     * because IntelligentScanListener never calls it.
     */
    public static interface IrisAuthenticateListener {
        public void onAuthenticationError(int errorCode, CharSequence errorString);

        public void onAuthenticationFailed();

        public void onAuthenticationHelp(int helpCode, CharSequence helpString);

        public void onAuthenticationSucceeded(byte[] resultData);

        public void onIRImage(byte[] imageData, int width, int height);
    }

    /**
     * Each override calls the SIrisManager base method first and then forwards to the caller's
     * listener, logging errors, help and failures.
     */
    private final class AuthenticationCallback extends SIrisManager.AuthenticationCallback {
        private final IrisAuthenticateListener mIrisAuthenticateListener;

        private AuthenticationCallback(IrisAuthenticateListener irisAuthenticateListener) {
            this.mIrisAuthenticateListener = irisAuthenticateListener;
        }

        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            sdkLog.w(Iris.TAG, "onAuthenticationError(" + errMsgId + ")");
            this.mIrisAuthenticateListener.onAuthenticationError(errMsgId, errString);
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            sdkLog.w(Iris.TAG, "onAuthenticationHelp(" + helpMsgId + ")");
            this.mIrisAuthenticateListener.onAuthenticationHelp(helpMsgId, helpString);
        }

        public void onAuthenticationSucceeded(SIrisManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // A success that carries no FIDO result data is reported as onAuthenticationFailed, so
            // the listener never receives a null array as a success.
            byte[] data = result.getCryptoObject().getFidoResultData();
            if (data == null) {
                sdkLog.w(Iris.TAG, "onAuthenticationSucceeded(null)");
                this.mIrisAuthenticateListener.onAuthenticationFailed();
                return;
            }
            sdkLog.i(Iris.TAG, "Iris authentication success (" + data.length + ")");
            this.mIrisAuthenticateListener.onAuthenticationSucceeded(data);
        }

        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            sdkLog.w(Iris.TAG, "onAuthenticationFailed()");
            this.mIrisAuthenticateListener.onAuthenticationFailed();
        }

        public void onIRImage(byte[] data, int width, int height) {
            super.onIRImage(data, width, height);
            this.mIrisAuthenticateListener.onIRImage(data, width, height);
        }
    }

    /**
     * Adapts IntelligentScanManager callbacks to IrisAuthenticateListener. Success and failure
     * pass straight through, while error and help IDs are translated first.
     */
    private static class IntelligentScanListener implements IntelligentScanManager.AuthenticationListener {
        private final IrisAuthenticateListener mIrisAuthenticateListener;
        private final Iris mIris;

        IntelligentScanListener(Iris iris, IrisAuthenticateListener irisAuthenticateListener) {
            this.mIris = iris;
            this.mIrisAuthenticateListener = irisAuthenticateListener;
        }

        public void onAuthenticationError(int errMsgId, String string) {
            this.mIrisAuthenticateListener.onAuthenticationError(getIrisErrorCode(errMsgId), string);
        }

        public void onAuthenticationSucceeded(byte[] signedData) {
            this.mIrisAuthenticateListener.onAuthenticationSucceeded(signedData);
        }

        public void onAuthenticationFailed() {
            this.mIrisAuthenticateListener.onAuthenticationFailed();
        }

        public void onAuthenticationHelp(int helpMsgId, String helpString) {
            this.mIrisAuthenticateListener.onAuthenticationHelp(getIrisHelpCode(helpMsgId), helpString);
        }

        /**
         * Folds IntelligentScan error IDs into IRIS_ERROR_ values. 1, 4, 6 and 7 become
         * HW_UNAVAILABLE (0), 3 becomes TIMEOUT (2), 5 becomes CANCELED (4), and 8 and 9 both
         * become OPEN_IR_CAMERA_FAIL (8). Any other ID, such as 0 or 2, stays at the default
         * UNABLE_TO_PROCESS (1); for example 6 maps to 0.
         */
        private int getIrisErrorCode(int errorcode) {
            int tmperrorcode = IRIS_ERROR_UNABLE_TO_PROCESS;
            switch (errorcode) {
                case 1:
                case 4:
                case 6:
                case 7:
                    tmperrorcode = IRIS_ERROR_HW_UNAVAILABLE;
                    break;
                case 3:
                    tmperrorcode = IRIS_ERROR_TIMEOUT;
                    break;
                case 5:
                    tmperrorcode = IRIS_ERROR_CANCELED;
                    break;
                case 8:
                    tmperrorcode = IRIS_ERROR_OPEN_IR_CAMERA_FAIL;
                    break;
                case 9:
                    tmperrorcode = IRIS_ERROR_OPEN_IR_CAMERA_FAIL;
                    break;
            }
            sdkLog.d(Iris.TAG, "ErrorCode : " + errorcode + ", " + tmperrorcode);
            return tmperrorcode;
        }

        /**
         * 0 maps to GOOD and 1 through 8 map to lighting, direction, distance or eye hints; for
         * example 2 maps to MOVE_UP (7). Any other ID, such as 9 or -1, keeps the default
         * CHANGE_YOUR_POSITION (12).
         */
        private int getIrisHelpCode(int helpcode) {
            int tmphelpcode = IRIS_ACQUIRED_CHANGE_YOUR_POSITION;
            switch (helpcode) {
                case 0:
                    tmphelpcode = IRIS_ACQUIRED_GOOD;
                    break;
                case 1:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_SOMEWHERE_DARKER;
                    break;
                case 2:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_UP;
                    break;
                case 3:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_DOWN;
                    break;
                case 4:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_LEFT;
                    break;
                case 5:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_RIGHT;
                    break;
                case 6:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_CLOSER;
                    break;
                case 7:
                    tmphelpcode = IRIS_ACQUIRED_MOVE_FARTHER;
                    break;
                case 8:
                    tmphelpcode = IRIS_ACQUIRED_OPEN_EYES_WIDER;
                    break;
            }
            sdkLog.d(Iris.TAG, "HelpCode : " + helpcode + ", " + tmphelpcode);
            return tmphelpcode;
        }
    }

    /**
     * Context and manager are stored before SIris.initialize runs, so they are set even if that
     * call throws. An SsdkUnsupportedException of any type is turned into DEVICE_NOT_SUPPORTED.
     * The return value reports whether Iris is an enabled authenticator.
     */
    public boolean initialize(Context context) throws PassUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.mContext = context;
        this.mSIrisManager = SIrisManager.getSIrisManager(context);
        try {
            this.mSIris.initialize(context);
        } catch (SsdkUnsupportedException e) {
            sdkLog.e(TAG, "SsdkUnsupportedException : " + e.getMessage());
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        return hasEnrolledIris(context);
    }

    /**
     * Static, so it needs no initialize; it only checks the package manager for the iris camera
     * feature flag.
     */
    public static boolean isHardwareDetected(Context context) {
        if (context != null) {
            return context.getPackageManager().hasSystemFeature("com.samsung.android.camera.iris");
        }
        throw new IllegalArgumentException("context is null");
    }

    /**
     * The context argument is only null-checked. The query itself goes through mContext, so it
     * relies on initialize having stored it first.
     */
    protected boolean hasEnrolledIris(Context context) {
        if (context != null) {
            try {
                // Enabled means the string "Iris" is among the authenticator names the Pass
                // service reports. A RemoteException from that service yields false instead of
                // propagating.
                return PassConnector.getInstance().getPass(this.mContext).getEnabledAuthenticators().contains("Iris");
            } catch (RemoteException e) {
                sdkLog.e(TAG, "RemoteException : " + e.getMessage());
                return false;
            }
        } else {
            throw new IllegalArgumentException("context is null");
        }
    }

    public boolean isIntelligentScan() {
        return IntelligentScanManager.getInstance(this.mContext).isEnabled();
    }

    /**
     * Each of the four arguments must be non-null; the first null found throws
     * IllegalArgumentException before any authentication starts.
     */
    public void startIdentify(byte[] challenge, CancellationSignal cancel, IrisAuthenticateListener callback, View view) {
        if (challenge == null) {
            throw new IllegalArgumentException("Challenge is null");
        } else if (cancel == null) {
            throw new IllegalArgumentException("CancellationSignal is null");
        } else if (callback == null) {
            throw new IllegalArgumentException("listener is null");
        } else if (view == null) {
            throw new IllegalArgumentException("View is null");
        } else if (Build.VERSION.SDK_INT < 18 || !IntelligentScanManager.getInstance(this.mContext).isEnabled()) {
            sdkLog.i(TAG, "Start Iris authentication");
            // The crypto object carries the challenge with no Signature; the success callback
            // later reads the FIDO result data from the result's crypto object.
            SIrisManager.CryptoObject cryptoObject = new SIrisManager.CryptoObject((Signature) null, challenge);
            // On this path the caller's CancellationSignal goes straight to SIrisManager, which
            // handles cancellation itself; no listener is set on the signal here.
            this.mSIrisManager.authenticate(cryptoObject, cancel, 0, new AuthenticationCallback(callback), null, view);
        } else {
            // IntelligentScanManager.startIdentify takes no CancellationSignal, so the caller's
            // signal is bridged to cancelIdentify here. This replaces any cancel listener already
            // set on that signal, and Android runs it at once if the signal is already cancelled.
            cancel.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                public void onCancel() {
                    sdkLog.w(Iris.TAG, "Cancel IntelligentScan");
                    IntelligentScanManager.getInstance(Iris.this.mContext).cancelIdentify();
                }
            });
            sdkLog.d(TAG, "Start IntelligentScan");
            IntelligentScanManager.getInstance(this.mContext).startIdentify(challenge, view, new IntelligentScanListener(this, callback));
        }
    }

    /**
     * Relies on initialize having set mSIrisManager; this method and the two after it pass
     * straight through to it.
     */
    public Size getMinimumIrisViewSize() {
        return this.mSIrisManager.getMinimumIrisViewSize();
    }

    public void enableIRImageCallback(boolean b) {
        this.mSIrisManager.enableIRImageCallback(b);
    }

    public void setIrisViewType(int viewType) {
        this.mSIrisManager.setIrisViewType(viewType);
    }
}
