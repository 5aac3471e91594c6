/*
 * Provides iris authentication as a process-wide singleton that implements Authenticator, with two
 * paths behind one listener interface. startIdentify uses IntelligentScanManager when it reports
 * enabled, wrapping the listener in IntelligentScanListener to translate codes. Otherwise it
 * fetches a challenge from PassService and runs SamsungIrisManager with a new CancellationSignal
 * and IrisAuthenticateCallback. Both are kept in fields so that cancelIdentify can reach the
 * latest request. isSupported checks a system feature flag, isEnabled asks the Pass service
 * whether "Iris" is enabled, and enableAuthenticator registers "Iris" with PassService.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Size;
import android.view.View;

import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import java.security.Signature;

public class IrisManager implements Authenticator {
    private static final String TAG = IrisManager.class.getSimpleName();
    /**
     * Help codes given to IrisAuthenticateListener.onAuthenticationHelp. IntelligentScan help IDs
     * are mapped onto these, while SamsungIrisManager help IDs are forwarded unchanged.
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
     * Error codes for onAuthenticationError. The value 1 used internally for cancellation and for
     * missing result data is IRIS_ERROR_UNABLE_TO_PROCESS.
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
    /**
     * Built lazily by getInstance from the first context it receives; later calls reuse it
     * whatever context they pass.
     */
    private static IrisManager Instance;
    /**
     * Set anew by each SamsungIrisManager request in startIdentify and set to null only by
     * cancelIdentify, not when a request completes.
     */
    private CancellationSignal mCancellationSignal;
    private final Context mContext;
    /**
     * Callback of the latest SamsungIrisManager request. It is kept after the request ends so that
     * cancelIdentify can reach the listener through it.
     */
    private IrisAuthenticateCallback mIrisAuthenticateCallback;
    /**
     * Obtained once in the constructor; startIdentify checks it for null before starting the
     * SamsungIrisManager path.
     */
    private final SamsungIrisManager mSamsungIrisManager;

    /**
     * Adapts IntelligentScanManager callbacks to IrisAuthenticateListener. Success and failure
     * pass through, while error and help IDs are translated by the methods below.
     */
    private static class IntelligentScanListener implements IntelligentScanManager.AuthenticationListener {
        private final IrisAuthenticateListener mIrisAuthenticateListener;
        private final IrisManager mIrisManager;

        IntelligentScanListener(IrisManager irisManager, IrisAuthenticateListener callback) {
            this.mIrisManager = irisManager;
            this.mIrisAuthenticateListener = callback;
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
         * 1, 4, 6 and 7 become HW_UNAVAILABLE (0), 3 becomes TIMEOUT (2), 5 becomes CANCELED (4),
         * and 8 and 9 both become OPEN_IR_CAMERA_FAIL (8). Any other ID keeps UNABLE_TO_PROCESS
         * (1); for example 2 maps to 1.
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
            sdkLog.d(IrisManager.TAG, "ErrorCode : " + errorcode + ", " + tmperrorcode);
            return tmperrorcode;
        }

        /**
         * 0 maps to GOOD and 1 through 8 map to the lighting, direction, distance and eye hints;
         * for example 6 maps to MOVE_CLOSER (3). Unlisted IDs fall back to CHANGE_YOUR_POSITION
         * (12).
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
            sdkLog.d(IrisManager.TAG, "HelpCode : " + helpcode + ", " + tmphelpcode);
            return tmphelpcode;
        }
    }

    /**
     * Same shape as the listener in Iris but without onIRImage, so no IR frames are delivered
     * through this manager.
     */
    public interface IrisAuthenticateListener {
        void onAuthenticationError(int errorCode, CharSequence errorString);

        void onAuthenticationFailed();

        void onAuthenticationHelp(int helpCode, CharSequence helpString);

        void onAuthenticationSucceeded(byte[] resultData);
    }

    /**
     * Unlike the callback in Iris, it does not call the base methods. It gates error delivery on
     * mFinished so that cancellation and late errors do not reach the listener twice.
     */
    private static class IrisAuthenticateCallback extends SamsungIrisManager.AuthenticationCallback {
        private final IrisAuthenticateListener mIrisAuthenticateListener;
        private final IrisManager mIrisManager;
        /**
         * Set by the first error or by a success. Once set, errors are dropped, while success,
         * help and failed events are still forwarded.
         */
        private boolean mFinished;

        IrisAuthenticateCallback(IrisManager irisManager, IrisAuthenticateListener callback) {
            this.mIrisManager = irisManager;
            this.mIrisAuthenticateListener = callback;
        }

        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            sdkLog.w(IrisManager.TAG, "onAuthenticationError(" + errMsgId + ")");
            if (this.mFinished) {
                return;
            }
            this.mFinished = true;
            this.mIrisAuthenticateListener.onAuthenticationError(errMsgId, errString);
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            sdkLog.w(IrisManager.TAG, "onAuthenticationHelp(" + helpMsgId + ")");
            this.mIrisAuthenticateListener.onAuthenticationHelp(helpMsgId, helpString);
        }

        public void onAuthenticationSucceeded(SamsungIrisManager.AuthenticationResult result) {
            byte[] data = result.getCryptoObject().getFidoResultData();
            if (data == null) {
                sdkLog.w(IrisManager.TAG, "onAuthenticationSucceeded(null)");
                // Missing FIDO data is turned into error 1 through the gated error method. If the
                // request already ended in an error, this report is dropped too.
                onAuthenticationError(1, "");
                return;
            }
            sdkLog.i(IrisManager.TAG, "Iris authentication success (" + data.length + ")");
            // Set before forwarding, so a later cancelIdentify sends no error 1 after a success.
            // For example, success sets mFinished true, and the error from cancelIdentify then
            // returns early.
            this.mFinished = true;
            this.mIrisAuthenticateListener.onAuthenticationSucceeded(data);
        }

        public void onAuthenticationFailed() {
            sdkLog.w(IrisManager.TAG, "onAuthenticationFailed()");
            this.mIrisAuthenticateListener.onAuthenticationFailed();
        }
    }

    /**
     * A null context throws even when the singleton already exists.
     */
    public static IrisManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (Instance == null) {
            Instance = new IrisManager(context);
        }
        return Instance;
    }

    @Override // com.samsung.android.authfw.pass.sdk.authenticator.Authenticator
    public boolean isSupported() {
        return this.mContext.getPackageManager().hasSystemFeature("com.samsung.android.camera.iris");
    }

    @Override // com.samsung.android.authfw.pass.sdk.authenticator.Authenticator
    public boolean isEnabled() {
        try {
            // Returns true only when the Pass service lists "Iris" among the enabled
            // authenticators. A RemoteException is logged and reported as false.
            return PassConnector.getInstance().getPass(this.mContext).getEnabledAuthenticators().contains("Iris");
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            return false;
        }
    }

    public boolean isIntelligentScan() {
        return IntelligentScanManager.getInstance(this.mContext).isEnabled();
    }

    @Override // com.samsung.android.authfw.pass.sdk.authenticator.Authenticator
    public void startIdentify(View view, Object callback) {
        IrisAuthenticateListener listener;
        try {
            listener = (IrisAuthenticateListener) callback;
        } catch (ClassCastException e) {
            sdkLog.e(TAG, "ClassCastException : " + e.getMessage());
            throw new IllegalArgumentException("listener class is invalid");
        }
        // The IntelligentScan path skips the support and enabled checks and the challenge fetch.
        // It also leaves the stored signal and callback unchanged.
        if (IntelligentScanManager.getInstance(this.mContext).isEnabled()) {
            IntelligentScanManager.getInstance(this.mContext).startIdentify(view, new IntelligentScanListener(this, listener));
            return;
        }
        sdkLog.i(TAG, "Start Iris authentication");
        // Only the SamsungIrisManager path throws IllegalStateException, when the manager is
        // missing, the feature flag is absent or "Iris" is not enabled.
        if (this.mSamsungIrisManager == null || !isSupported() || !isEnabled()) {
            throw new IllegalStateException("Not support iris authentication");
        }
        byte[] challenge = PassService.getInstance(this.mContext).getChallenge();
        // Logs only whether the challenge is null ("n") or its length, never its bytes. A null
        // challenge is still passed on into the crypto object.
        sdkLog.i(TAG, new StringBuilder().append("c ").append(challenge == null ? "n" : Integer.valueOf(challenge.length)).toString());
        SamsungIrisManager.CryptoObject cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, challenge);
        // A new signal and callback replace the previous ones. cancelIdentify therefore only
        // reaches the latest request, and each request's callback starts with mFinished false.
        this.mCancellationSignal = new CancellationSignal();
        this.mIrisAuthenticateCallback = new IrisAuthenticateCallback(this, listener);
        this.mSamsungIrisManager.authenticate(cryptoObject, this.mCancellationSignal, 0, this.mIrisAuthenticateCallback, null, view);
    }

    /**
     * Returns true only when a pending SamsungIrisManager signal was cancelled, and the signal is
     * then cleared so a second call returns false. The listener is sent error 1 before the cancel.
     * That error is sent at most once per request, and later errors from the same request are dropped.
     */
    @Override // com.samsung.android.authfw.pass.sdk.authenticator.Authenticator
    public boolean cancelIdentify() {
        boolean isCanceled = false;
        sdkLog.w(TAG, "cancelIdentify");
        // Decided by whether IntelligentScan is enabled now. In that case its own cancel result is
        // returned and the SamsungIrisManager fields are left as they are.
        if (IntelligentScanManager.getInstance(this.mContext).isEnabled()) {
            return IntelligentScanManager.getInstance(this.mContext).cancelIdentify();
        }
        // The callback field is never cleared. A repeated cancel calls it again, and mFinished
        // then drops the error.
        if (this.mIrisAuthenticateCallback != null) {
            this.mIrisAuthenticateCallback.onAuthenticationError(1, "");
        }
        if (this.mCancellationSignal != null) {
            this.mCancellationSignal.cancel();
            this.mCancellationSignal = null;
            isCanceled = true;
        }
        return isCanceled;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private IrisManager(Context context) {
        this.mContext = context;
        this.mSamsungIrisManager = SamsungIrisManager.getInstance(context);
    }

    /**
     * Unlike startIdentify, it uses mSamsungIrisManager without checking it for null.
     */
    public Size getMinimumIrisViewSize() {
        return this.mSamsungIrisManager.getMinimumIrisViewSize();
    }

    @Override // com.samsung.android.authfw.pass.sdk.authenticator.Authenticator
    public void enableAuthenticator() {
        if (!isSupported()) {
            throw new IllegalStateException("not support fingerprint authenticator");
        }
        try {
            PassService.getInstance(this.mContext).registerAuthenticator("Iris");
        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }
    }
}
