/*
 * Receives an operation result from the pass service over binder as a JSON string, parses it into
 * ResultDataArgs, and posts a Runnable to the main looper, which picks a listener type by
 * operation code and calls its onFinished. The constructor registers this object through
 * PassConnector as a death recipient. A delivered result unregisters it, while a binder death
 * instead builds an UNKNOWN_ERROR result for the same operation and sends it down the same path.
 * Each handler compares the result's operation code with the one the callback was built with, and
 * a mismatch reaches the listener as UNKNOWN_ERROR.
 */
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLoginTransactionResult;
import com.samsung.android.authfw.pass.sdk.listener.AuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.BindListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForAuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForBindListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForUnbindListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInTransactionListener;
import com.samsung.android.authfw.pass.sdk.listener.TidAuthListener;
import com.samsung.android.authfw.pass.sdk.listener.UnbindListener;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassListener;

/**
 * One instance serves one request: it holds the app's listener as a plain Object, plus the
 * operation code that later decides which listener interface that object is cast to.
 */
public class SvcAuthenticationCallback extends IPassListener.Stub implements IBinder.DeathRecipient {
    private static final String TAG = SvcAuthenticationCallback.class.getSimpleName();

    private final Context mContext;
    /**
     * Held untyped; each handler casts it to the interface its operation expects, and a wrong type
     * makes that handler log and return without notifying anyone.
     */
    private final Object mAppListener;
    /**
     * Routing key for the runner's switch, and the value each handler compares against the
     * operation code carried inside the result.
     */
    private final int mOperationCode;

    public SvcAuthenticationCallback(Context context, int operationCode, Object appListener) {
        mContext = context;
        // operation 38 is reported back as operation 35
        if (38 == operationCode) {
            // Because handlers compare the result's operation code with this stored value, a
            // result for a request built with 38 must report 35 to pass the match check in
            // doReturnAuth, where case 35 is routed.
            mOperationCode = 35;
        } else {
            mOperationCode = operationCode;
        }
        mAppListener = appListener;
        // Registering before any result arrives lets binderDied fire if the service dies
        // mid-request; onResult undoes the registration once a result is going to be delivered.
        PassConnector.getInstance().addDeathRecipient(context, this);
    }

    @Override
    public void binderDied() {
        sdkLog.e(TAG, "binderDied");
        // Building the result with mOperationCode itself makes the handler's operation-match check
        // pass, so the listener receives UNKNOWN_ERROR through its normal error branch instead of
        // being dropped.
        ResultDataArgs resultDataArgs =
                ResultDataArgs.newBuilder(mOperationCode, ErrorCode.UNKNOWN_ERROR).build();
        // Delivery goes through the main looper, the same as in onResult, so listener callbacks
        // from this class run on the main thread in both cases.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SvcAuthenticationRunner(mOperationCode, resultDataArgs, mAppListener));
    }


    @Override
    public void onResult(String result) {
        ResultDataArgs resultDataArgs;
        // A parse failure is not fatal here: resultDataArgs becomes null, and every handler that
        // has a valid listener then reports UNKNOWN_ERROR to it.
        try {
            resultDataArgs = ResultDataArgs.fromJson(result);
        } catch (IllegalArgumentException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result) occurred IllegalArgumentException.");
            resultDataArgs = null;
        } catch (IllegalStateException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result) occurred IllegalStateException.");
            resultDataArgs = null;
        }

        // Error code 21 ends handling at this point: the death recipient stays registered and
        // nothing is posted, so the listener gets no call for this result.
        if (null != resultDataArgs && 21 == resultDataArgs.getErrorCode()) {
            sdkLog.w(TAG, "Need to update samsung pass framework!");
            return;
        }

        // Unregistering only once a result will actually be posted means a later binder death
        // cannot produce a second callback for the same request.
        PassConnector.getInstance().removeDeathRecipient(this);

        // An AIDL stub method runs on a binder thread, so the listener call is moved onto the main
        // thread here.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SvcAuthenticationRunner(mOperationCode, resultDataArgs, mAppListener));
    }

    /**
     * Carries the operation code, parsed result and listener to the main thread; being a static
     * nested class, it keeps no reference to the outer callback.
     */
    private static final class SvcAuthenticationRunner implements Runnable {
        private final int mOperationCode;
        private final ResultDataArgs mResultDataArgs;
        private final Object mAppListener;

        private SvcAuthenticationRunner(int operationCode, ResultDataArgs resultDataArgs, Object appListener) {
            mOperationCode = operationCode;
            mResultDataArgs = resultDataArgs;
            mAppListener = appListener;
        }

        @Override
        public void run() {
            // Several operation codes share one handler, and the code itself is passed on so the
            // handler can match it against the result. Example: a callback built with 38 stores
            // 35, lands in doReturnAuth, and needs resultDataArgs.getOperationCode() to be 35.
            switch (mOperationCode) {
                case 32:
                case 12288:
                    doReturnPrepareForBind(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 33:
                case 39:
                case 12289:
                case 12294:
                    doReturnBind(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 34:
                case 8224:
                case 8226:
                case 12290:
                    doReturnPrepareForAuth(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 35:
                case 40:
                case 12291:
                case 12295:
                    doReturnAuth(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 8225:
                case 8227:
                    doReturnTidAuth(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 36:
                case 12292:
                    doReturnPrepareForUnbind(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 37:
                case 41:
                case 12293:
                case 12296:
                    doReturnUnbind(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 4098:
                    doReturnPrepareSimpleLoginApp(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 4099:
                    doReturnSimpleLoginApp(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                default:
                    // An unlisted code reaches no listener, so that request never gets an
                    // onFinished call.
                    sdkLog.e(TAG, "op Code is invalid");
                    break;
            }
        }

        /**
         * Checks run in a fixed order: listener type, presence of a result, matching operation,
         * service error code, then payload parsing. Each failure ends with exactly one onFinished
         * call, except a missing or mistyped listener, which only logs.
         */
        private void doReturnBind(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            BindListener bindListener = null;
            // A ClassCastException leaves the variable null, so a wrong listener type and a null
            // listener both land on the silent return below; the same holds in every handler.
            try {
                bindListener = (BindListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == bindListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                bindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                bindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            // Any non-zero code is passed through unchanged with a null result; only code 0 goes
            // on to parse the authentication payload.
            if (0 != errorCode) {
                bindListener.onFinished(errorCode, null);
                return;
            }

            final String authResult = resultDataArgs.getAuthenticateResult();
            AuthenticateResult authenticateResult;
            // A reported success whose payload cannot be parsed reaches the listener as
            // UNKNOWN_ERROR rather than as 0.
            try {
                authenticateResult = AuthenticateResult.fromJson(authResult);
            } catch (IllegalArgumentException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalArgumentException.");
                bindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            } catch (IllegalStateException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalStateException.");
                bindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            }

            sdkLog.i(TAG, "sb " + errorCode);
            // errorCode is always 0 at this point, because non-zero codes returned above.
            bindListener.onFinished(errorCode, authenticateResult);
        }

        /**
         * Same check sequence as doReturnBind, delivering a parsed AuthenticateResult to an
         * AuthenticateListener on success.
         */
        private void doReturnAuth(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            AuthenticateListener authenticateListener = null;

            try {
                authenticateListener = (AuthenticateListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == authenticateListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                authenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                authenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            // As with bind, the service's own error code is forwarded as is, and parsing is
            // skipped.
            if (0 != errorCode) {
                authenticateListener.onFinished(errorCode, null);
                return;
            }

            final String authResult = resultDataArgs.getAuthenticateResult();
            AuthenticateResult authenticateResult;
            try {
                authenticateResult = AuthenticateResult.fromJson(authResult);
            } catch (IllegalArgumentException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalArgumentException.");
                authenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            } catch (IllegalStateException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalStateException.");
                authenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            }

            sdkLog.i(TAG, "sa " + errorCode);
            authenticateListener.onFinished(errorCode, authenticateResult);
        }

        /**
         * Prepare steps carry no payload: after the listener, null-result and operation checks,
         * the service error code goes straight to onFinished, whether it is 0 or not.
         */
        private void doReturnPrepareForBind(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            PrepareForBindListener prepareForBindListener = null;

            try {
                prepareForBindListener = (PrepareForBindListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == prepareForBindListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                prepareForBindListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                prepareForBindListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            // No zero check is needed here since there is nothing to parse; success and failure
            // share the final call.
            int errorCode = resultDataArgs.getErrorCode();
            sdkLog.i(TAG, "spb " + errorCode);
            prepareForBindListener.onFinished(errorCode);
        }

        /**
         * Same shape as doReturnPrepareForBind, for the prepare-for-authenticate step, and it
         * serves three separate operation codes from the switch.
         */
        private void doReturnPrepareForAuth(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            PrepareForAuthenticateListener prepareForAuthenticateListener = null;

            try {
                prepareForAuthenticateListener = (PrepareForAuthenticateListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == prepareForAuthenticateListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                prepareForAuthenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                prepareForAuthenticateListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            sdkLog.i(TAG, "spa " + errorCode);
            prepareForAuthenticateListener.onFinished(errorCode);
        }

        /**
         * Unbind results are parsed as AuthenticateResult just like bind and authenticate, so a
         * success still depends on getAuthenticateResult holding readable JSON.
         */
        private void doReturnUnbind(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            UnbindListener unbindListener = null;

            try {
                unbindListener = (UnbindListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == unbindListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                unbindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                unbindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            if (0 != errorCode) {
                unbindListener.onFinished(errorCode, null);
                return;
            }

            final String authResult = resultDataArgs.getAuthenticateResult();
            AuthenticateResult authenticateResult;
            try {
                // A parse failure here turns a successful unbind into UNKNOWN_ERROR for the
                // listener.
                authenticateResult = AuthenticateResult.fromJson(authResult);
            } catch (IllegalArgumentException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalArgumentException.");
                unbindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            } catch (IllegalStateException e) {
                sdkLog.e(TAG, "AuthenticateResult.fromJson(authResult) occurred IllegalStateException.");
                unbindListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                return;
            }

            sdkLog.i(TAG, "su " + errorCode);
            unbindListener.onFinished(errorCode, authenticateResult);
        }

        /**
         * Same shape as the other prepare handlers: one error code, no payload, no zero check.
         */
        private void doReturnPrepareForUnbind(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            PrepareForUnbindListener prepareForUnbindListener = null;

            try {
                prepareForUnbindListener = (PrepareForUnbindListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == prepareForUnbindListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                prepareForUnbindListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                prepareForUnbindListener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            sdkLog.i(TAG, "spu " + errorCode);
            prepareForUnbindListener.onFinished(errorCode);
        }

        /**
         * Unlike the other result handlers, both outcomes carry a string: a non-zero code comes
         * with getAdditionalData, and success delivers the raw callback URL response with no JSON
         * parsing.
         */
        private void doReturnTidAuth(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            TidAuthListener tidAuthListener = null;

            try {
                tidAuthListener = (TidAuthListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == tidAuthListener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (null == resultDataArgs) {
                tidAuthListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                tidAuthListener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            int errorCode = resultDataArgs.getErrorCode();
            if (0 != errorCode) {
                // The error branch forwards the service's extra data instead of null, so listeners
                // may see a non-null second argument on failure.
                tidAuthListener.onFinished(errorCode, resultDataArgs.getAdditionalData());
                return;
            }

            // Passed on as is; no parse step exists, so this handler has no parse-failure branch.
            final String callbackRsp = resultDataArgs.getCallbackUrlResponse();
            sdkLog.i(TAG, "ti " + errorCode);
            tidAuthListener.onFinished(errorCode, callbackRsp);
        }

        /**
         * One catch-all handles every failure: a missing result and an operation mismatch are
         * thrown as Exception so they share the catch branch with parsing errors, which reports
         * UNKNOWN_ERROR with 0 and 0L for expiry and sent time.
         */
        private void doReturnPrepareSimpleLoginApp(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            SimpleLogInTransactionListener listener = null;

            try {
                listener = (SimpleLogInTransactionListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == listener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            try {
                if (null == resultDataArgs) {
                    throw new Exception("invalid result");
                }

                if (resultDataArgs.getOperationCode() != operationCode) {
                    throw new Exception("Operation is not matched");
                }

                int errorCode = resultDataArgs.getErrorCode();
                if (0 != errorCode) {
                    sdkLog.e(TAG, "Error - " + ErrorCode.stringValueOf(errorCode));
                    // On a service error nothing is parsed, so the numeric arguments are 0 and 0L.
                    listener.onFinished(errorCode, 0, 0L);
                    return;
                }

                // Any exception thrown while parsing or while reading the parsed object falls into
                // the catch below.
                SimpleLoginTransactionResult result = SimpleLoginTransactionResult.fromJson(resultDataArgs.getAuthenticateResult());
                sdkLog.i(TAG, "mpa " + errorCode);
                // The expiry seconds and sent time come from the parsed transaction result, not
                // from ResultDataArgs itself.
                listener.onFinished(errorCode, result.getExpireSec(), result.getSentTime());
            } catch (Exception e) {
                sdkLog.e(TAG, "Exception - " + e.getMessage());
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, 0, 0L);
            }
        }

        /**
         * Same structure as doReturnPrepareSimpleLoginApp, but a success delivers the simple-login
         * auth token string read straight from ResultDataArgs, with no payload parsing.
         */
        private void doReturnSimpleLoginApp(int operationCode, ResultDataArgs resultDataArgs, final Object object) {
            SimpleLogInListener listener = null;

            try {
                listener = (SimpleLogInListener) object;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (null == listener) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            try {
                if (null == resultDataArgs) {
                    throw new Exception("invalid result");
                }

                if (resultDataArgs.getOperationCode() != operationCode) {
                    throw new Exception("Operation is not matched");
                }

                int errorCode = resultDataArgs.getErrorCode();
                if (0 != errorCode) {
                    sdkLog.e(TAG, "Error - " + ErrorCode.stringValueOf(errorCode));
                    // The token argument is null on every failure path, both here and in the
                    // catch.
                    listener.onFinished(errorCode, null);
                    return;
                }

                String authenticateToken = resultDataArgs.getSimpleLoginAuthToken();
                sdkLog.i(TAG, "ma " + errorCode);
                listener.onFinished(errorCode, authenticateToken);
            } catch (Exception e) {
                sdkLog.e(TAG, "Exception - " + e.getMessage());
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            }
        }
    }

}
