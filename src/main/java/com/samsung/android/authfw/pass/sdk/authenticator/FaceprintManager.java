/*
 * Bridges an app's face authentication requests to a remote IFaceprintManager reached through the
 * pass service. getIFaceprintManager returns that manager only when the service's pass version is
 * at least sFaceSupportVersion, and each public method treats a null manager as unsupported.
 * startIdentify wraps the caller's FaceprintAuthenticateListener in a binder callback that also
 * watches for the service dying. Results arrive as Intents carrying an OPERATION code and are
 * posted to the main looper, where AuthenticateResultRunner decodes them into the matching
 * listener method. The callback stays registered as a death recipient until a non-help result
 * arrives.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.samsung.android.authfw.pass.authenticator.IFaceprintAuthenticateListener;
import com.samsung.android.authfw.pass.authenticator.IFaceprintManager;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

public class FaceprintManager implements Authenticator {
    private static final String TAG = FaceprintManager.class.getSimpleName();

    /**
     * Minimum pass version for face support, compared against getPassVersion in
     * getIFaceprintManager.
     */
    private static final int sFaceSupportVersion = 20009;
    /**
     * Extra keys read from result Intents; the OPERATION value decides which of the remaining keys
     * the runner reads.
     */
    private static final String OPERATION = "OPERATION";
    private static final String WRAPPED_DATA = "WRAPPED_DATA";
    private static final String ERROR_CODE = "ERROR_CODE";
    private static final String ERROR_STRING = "ERROR_STRING";
    private static final String HELP_CODE = "HELP_CODE";
    private static final String HELP_STRING = "HELP_STRING";

    /**
     * Values of the OPERATION extra; sOp_Help is the only one that leaves the death recipient
     * registered.
     */
    private static final int sOp_Success = 0;
    private static final int sOp_Error = 1;
    private static final int sOp_Help = 2;
    private static final int sOp_Fail = 3;

    public static final int FACE_ACQUIRED_GOOD = 0;
    public static final int FACE_ACQUIRED_INVALID = 2;
    public static final int FACE_ACQUIRED_LOW_QUALITY = 3;
    public static final int FACE_ACQUIRED_FAKE = 4;
    public static final int FACE_ACQUIRED_TOO_BIG = 5;
    public static final int FACE_ACQUIRED_TOO_SMALL = 6;
    public static final int FACE_ACQUIRED_MISALIGNED = 7;

    public static final int FACE_ERROR_LOCKOUT = 10001;
    public static final int FACE_ERROR_CAMERA_FAILURE = 10003;
    public static final int FACE_ERROR_CAMERA_UNAVAILABLE = 10005;

    /**
     * Error codes delivered to onAuthenticationError; FACE_ERROR_UNABLE_TO_PROCESS is also what
     * this class substitutes for a null, malformed or dying-service result.
     */
    public static final int FACE_ERROR_TIMEOUT = 3;
    public static final int FACE_ERROR_NO_SPACE = 4;
    public static final int FACE_ERROR_CANCELED = 5;
    public static final int FACE_ERROR_UNABLE_TO_PROCESS = 2;

    /**
     * Created from the first non-null context and then returned for every later call, whose
     * context is ignored.
     */
    private static FaceprintManager Instance = null;

    private final Context mContext;

    private FaceprintManager(Context context) {
        mContext = context;
    }

    /**
     * Looks up the manager on every call, with two getPass round trips. Example: a pass version of
     * 20008 is below 20009, so this returns null; 20009 or higher returns the service's manager. A
     * RemoteException also yields null.
     */
    private IFaceprintManager getIFaceprintManager() {
        try {
            if (sFaceSupportVersion > PassConnector.getInstance().getPass(mContext).getPassVersion()) {
                sdkLog.w(TAG, "not support face authentication");
                return null;
            }

            return PassConnector.getInstance().getPass(mContext).getFaceprintManager();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }

        return null;
    }

    public static FaceprintManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (Instance == null) {
            Instance = new FaceprintManager(context);
        }

        return Instance;
    }

    /**
     * Returns false when the manager is unavailable or the remote call fails, otherwise the
     * service's own answer.
     */
    @Override
    public boolean cancelIdentify() {
        sdkLog.w(TAG, "cancelIdentify");
        IFaceprintManager iFaceprintManager = getIFaceprintManager();
        if (iFaceprintManager == null) {
            return false;
        }

        try {
            return iFaceprintManager.cancelIdentify();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }

        return false;
    }

    /**
     * Fails fast with IllegalStateException when unsupported; a failure while registering
     * "Faceprint" with PassService is only logged and never reaches the caller.
     */
    @Override
    public void enableAuthenticator() {
        if (!isSupported()) {
            throw new IllegalStateException("not support faceprint authenticator");
        }

        try {
            PassService.getInstance(mContext).registerAuthenticator("Faceprint");
        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public boolean isEnabled() {
        IFaceprintManager faceprintManager = getIFaceprintManager();
        if (faceprintManager == null) {
            sdkLog.e(TAG, "faceprintManager is null");
            return false;
        }

        try {
            return faceprintManager.isEnabled();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }

        return false;
    }

    @Override
    public boolean isSupported() {
        IFaceprintManager faceprintManager = getIFaceprintManager();
        if (faceprintManager == null) {
            sdkLog.e(TAG, "faceprintManager is null");
            return false;
        }
        try {
            return faceprintManager.isSupported();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }

        return false;
    }

    /**
     * A non-null view is accepted but only logged; face preview is not offered.
     */
    @Override
    public void startIdentify(View view, Object listener) {
        sdkLog.i(TAG, "Start face authentication");

        if (view != null) {
            sdkLog.w(TAG, "not support faceprint preview");
        }

        FaceprintAuthenticateListener faceAuthListener;
        // The cast accepts null, so a null listener gets past this point and its results are later
        // dropped in AuthenticateResultRunner.run.
        try {
            faceAuthListener = (FaceprintAuthenticateListener) listener;
        } catch (ClassCastException e) {
            sdkLog.e(TAG, "ClassCastException : " + e.getMessage());
            throw new IllegalArgumentException("listener class is invalid");
        }

        IFaceprintManager faceprintManager = getIFaceprintManager();

        // isSupported and isEnabled each fetch the manager again, so this check costs several more
        // remote calls; any false result throws IllegalStateException.
        if (faceprintManager == null || !isSupported() || !isEnabled()) {
            throw new IllegalStateException("Not support faceprint authentication");
        }
        try {
            // Creating the callback registers it as a death recipient before the request is sent.
            IFaceprintAuthenticateListener wrapper =
                    new FaceprintAuthenticateCallback(mContext, faceAuthListener);
            // The challenge may be null; it is logged only as its length or n and passed to the
            // service as is.
            byte[] challenge = PassService.getInstance(mContext).getChallenge();
            sdkLog.i(TAG, "c " + ((challenge == null) ? "n" : challenge.length));
            faceprintManager.startIdentify(challenge, wrapper);
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }
    }

    public interface FaceprintAuthenticateListener {
        void onAuthenticationSucceeded(byte[] wrappedData);
        void onAuthenticationFailed();
        void onAuthenticationError(int errMsgId, String errString);
        void onAuthenticationHelp(int helpMsgId, String helpString);
    }

    /**
     * Binder-side callback that the service invokes with results; every result, including a
     * service death, is re-posted to a main-looper Handler, so the listener always runs on the
     * main thread.
     */
    private static class FaceprintAuthenticateCallback extends IFaceprintAuthenticateListener.Stub
            implements IBinder.DeathRecipient {

        private final Handler mHandler;
        private final FaceprintAuthenticateListener mFaceAuthenticateListener;

        private FaceprintAuthenticateCallback(Context context, FaceprintAuthenticateListener listener) {
            mFaceAuthenticateListener = listener;
            mHandler = new Handler(Looper.getMainLooper());

            PassConnector.getInstance().addDeathRecipient(context, this);
        }

        /**
         * Turns loss of the service into an ordinary error result with
         * FACE_ERROR_UNABLE_TO_PROCESS and an empty string, delivered through the same runner.
         */
        @Override
        public void binderDied() {
            sdkLog.e(TAG, "binderDied");

            Intent result = new Intent();
            result.putExtra(OPERATION, sOp_Error);
            result.putExtra(ERROR_CODE, FaceprintManager.FACE_ERROR_UNABLE_TO_PROCESS);
            result.putExtra(ERROR_STRING, "");

            mHandler.post(new AuthenticateResultRunner(mFaceAuthenticateListener, result));
        }

        @Override
        public void onAuthenticationResult(Intent result) {
            // A null result is replaced by the same synthetic error as binderDied, so the runner
            // always receives an OPERATION code.
            if (result == null) {
                sdkLog.e(TAG, "result is null");
                result = new Intent();
                result.putExtra(OPERATION, sOp_Error);
                result.putExtra(ERROR_CODE, FaceprintManager.FACE_ERROR_UNABLE_TO_PROCESS);
                result.putExtra(ERROR_STRING, "");
            }

            // Help results leave the death recipient in place; success, failure, error, and any
            // unknown or missing OPERATION (read as -1) unregister it.
            if (sOp_Help != result.getIntExtra(OPERATION, -1)) {
                PassConnector.getInstance().removeDeathRecipient(this);
            }

            mHandler.post(new AuthenticateResultRunner(mFaceAuthenticateListener, result));
        }
    }

    /**
     * Main-thread half of the callback: decodes one result Intent and calls exactly one listener
     * method, or none when the listener is null.
     */
    private static class AuthenticateResultRunner implements Runnable {

        private final Intent mIntent;
        private final FaceprintAuthenticateListener mFaceprintAuthenticateListener;

        private AuthenticateResultRunner(FaceprintAuthenticateListener listener, Intent intent) {
            mFaceprintAuthenticateListener = listener;
            mIntent = intent;
        }

        @Override
        public void run() {

            if (mFaceprintAuthenticateListener == null) {
                sdkLog.e(TAG, "FaceprintAuthenticateListener is null");
                return;
            }

            // The callback never posts a null Intent, since it replaces null results, but this
            // case still maps to an error.
            if (mIntent == null) {
                sdkLog.e(TAG, "result is null");
                authenticationError(FaceprintManager.FACE_ERROR_UNABLE_TO_PROCESS, "");
                return;
            }

            // A missing OPERATION extra reads as -1 and lands in the default branch, where it is
            // reported as FACE_ERROR_UNABLE_TO_PROCESS.
            switch (mIntent.getIntExtra(OPERATION, -1)) {
                case sOp_Success:
                    byte[] wrappedData = mIntent.getByteArrayExtra(WRAPPED_DATA);
                    authenticationSucceeded(wrappedData);
                    break;
                case sOp_Error:
                    // A missing ERROR_CODE or HELP_CODE reaches the listener as -1, and a missing
                    // string as null.
                    int errMsgId = mIntent.getIntExtra(ERROR_CODE, -1);
                    String errString = mIntent.getStringExtra(ERROR_STRING);
                    authenticationError(errMsgId, errString);
                    break;
                case sOp_Help:
                    int helpMsgId = mIntent.getIntExtra(HELP_CODE, -1);
                    String helpString = mIntent.getStringExtra(HELP_STRING);
                    authenticationHelp(helpMsgId, helpString);
                    break;
                case sOp_Fail:
                    authenticateFailed();
                    break;

                default:
                    sdkLog.e(TAG, "not support operation");
                    authenticationError(FaceprintManager.FACE_ERROR_UNABLE_TO_PROCESS, "");
                    break;
            }
        }

        /**
         * A success without wrapped data is downgraded to an error, so onAuthenticationSucceeded
         * never receives null.
         */
        private void authenticationSucceeded(byte[] wrappedData) {
            if (wrappedData == null) {
                sdkLog.e(TAG, "onAuthenticationSucceeded(null)");
                authenticationError(FaceprintManager.FACE_ERROR_UNABLE_TO_PROCESS, "");
                return;
            }
            sdkLog.i(TAG, "Face authentication success (" + wrappedData.length + ")");
            mFaceprintAuthenticateListener.onAuthenticationSucceeded(wrappedData);
        }

        private void authenticateFailed() {
            sdkLog.w(TAG, "onAuthenticationFailed()");
            mFaceprintAuthenticateListener.onAuthenticationFailed();
        }

        private void authenticationError(int errMsgId, String errString) {
            sdkLog.w(TAG, "onAuthenticationError(" + errMsgId + ")");
            mFaceprintAuthenticateListener.onAuthenticationError(errMsgId, errString);
        }

        private void authenticationHelp(int helpMsgId, String helpString) {
            sdkLog.w(TAG, "onAuthenticationHelp(" + helpMsgId + ")");
            mFaceprintAuthenticateListener.onAuthenticationHelp(helpMsgId, helpString);
        }
    }
}
