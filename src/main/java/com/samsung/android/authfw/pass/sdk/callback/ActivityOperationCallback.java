/*
 * Carries the result of an activity-based pass operation from the service back to whichever app
 * listener was supplied, held as a plain Object. The service replies through onResult with JSON,
 * which is parsed into ResultDataArgs, and a death of the service binder is turned into an
 * UNKNOWN_ERROR result by binderDied. Both paths post an ActivityOperationRunner to the main
 * looper. The runner uses the operation code given at construction to choose the listener type to
 * cast to: code 0 for PassRegisterListener, 4 for SAConfirmListener and 97 for
 * FmmLockDisableListener. Each listener receives an error code together with the text that
 * ErrorCode.stringValueOf gives for that code.
 */
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.sdk.listener.FmmLockDisableListener;
import com.samsung.android.authfw.pass.sdk.listener.PassRegisterListener;
import com.samsung.android.authfw.pass.sdk.listener.SAConfirmListener;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassListener;

import java.lang.ref.WeakReference;

public class ActivityOperationCallback extends IPassListener.Stub implements IBinder.DeathRecipient {
    private static final String TAG = ActivityOperationCallback.class.getSimpleName();
    private final WeakReference<Context> mContext;
    private final int mOperationCode;
    /**
     * Typed as Object because the matching listener interface depends on mOperationCode; the
     * caller must pass the type that the runner casts to for that code.
     */
    private final Object mAppListener;

    public ActivityOperationCallback(final Context context, final int operationCode, final Object listener) {
        mContext = new WeakReference<Context>(context);
        mOperationCode = operationCode;
        mAppListener = listener;

        // Registered at construction so that a pending request still ends with a listener call if
        // the service process dies; onResult removes it again.
        PassConnector.getInstance().addDeathRecipient(context, this);
    }

    @Override
    public void binderDied() {
        sdkLog.e(TAG, "binderDied");
        // Built with the constructor's operation code, so the runner's code comparison succeeds
        // and the listener sees UNKNOWN_ERROR.
        final ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(mOperationCode, ErrorCode.UNKNOWN_ERROR)
                .build();

        new Handler(Looper.getMainLooper())
                .post(new ActivityOperationRunner(mOperationCode, resultDataArgs, mAppListener));
    }

    @Override
    public void onResult(String jsonResult) {

        // Unregistering before delivery keeps binderDied from posting a second runner once a real
        // result has been handled.
        PassConnector.getInstance().removeDeathRecipient(this);

        ResultDataArgs resultDataArgs;
        try {
            resultDataArgs = ResultDataArgs.fromJson(jsonResult);
        } catch (IllegalArgumentException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalArgumentException.");
            // Parse failures become a null result, which every handler reports to the listener as
            // UNKNOWN_ERROR.
            resultDataArgs = null;
        } catch (IllegalStateException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalStateException.");
            resultDataArgs = null;
        }
        // Binder callbacks run on a binder thread; posting to the main looper means the app
        // listener is invoked on the main thread.
        new Handler(Looper.getMainLooper())
                .post(new ActivityOperationRunner(mOperationCode, resultDataArgs, mAppListener));
    }

    private final static class ActivityOperationRunner implements Runnable {
        private final int mOperationCode;
        private final ResultDataArgs mResultDataArgs;

        private final Object mAppListener;

        private ActivityOperationRunner(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final Object appListener) {

            mOperationCode = operationCode;
            mResultDataArgs = resultDataArgs;
            mAppListener = appListener;
        }

        private void doReturnEnroll(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final Object appListener) {

            // A wrong listener type throws ClassCastException, which is caught and leaves listener
            // null, while a null appListener casts to null without throwing. Both cases end at the
            // check below with only a log entry and no callback.
            PassRegisterListener listener = null;
            try {
                listener = (PassRegisterListener) appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "invalid result");
                return;
            }

            // A reply whose operation code differs from the request, such as code 4 returned for a
            // code 0 request, is reported as UNKNOWN_ERROR instead of with the reply's own error.
            if (resultDataArgs.getOperationCode() != operationCode) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            final int errorCode = resultDataArgs.getErrorCode();

            // The service's error code is passed through unchanged, paired with its string form.
            listener.onFinished(errorCode, ErrorCode.stringValueOf(errorCode));
        }

        private void doReturnSAConfirm(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final Object appListener) {

            // Same cast-and-check sequence as doReturnEnroll, but against SAConfirmListener.
            SAConfirmListener listener = null;
            try {
                listener = (SAConfirmListener) appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            final int errorCode = resultDataArgs.getErrorCode();

            listener.onFinished(errorCode, ErrorCode.stringValueOf(errorCode));
        }

        private void doReturnFmmLockDisable(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final Object appListener) {

            // Same sequence again, for FmmLockDisableListener; the three handlers differ only in
            // the listener type.
            FmmLockDisableListener listener = null;
            try {
                listener = (FmmLockDisableListener) appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "invalid result");
                return;
            }

            if (resultDataArgs.getOperationCode() != operationCode) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, ErrorCode.stringValueOf(ErrorCode.UNKNOWN_ERROR));
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            final int errorCode = resultDataArgs.getErrorCode();

            listener.onFinished(errorCode, ErrorCode.stringValueOf(errorCode));
        }

        @Override
        public void run() {

            // Dispatch uses the requested code, not the one in the reply; the reply's code is only
            // compared inside each handler. Unknown codes are logged and no listener is called.
            switch (mOperationCode) {
                case 0:
                    doReturnEnroll(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 4:
                    doReturnSAConfirm(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 97:
                    doReturnFmmLockDisable(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                default:
                    sdkLog.e(TAG, "op Code is invalid");
                    break;
            }
        }
    }
}
