/*
 * Bridges a license-activation reply from the pass service back to the calling app's
 * ActivateLicenseListener. The service answers through onResult with a JSON string, which is
 * parsed into ResultDataArgs. If the service's binder dies first, binderDied builds a
 * ResultDataArgs carrying error 191 instead. Either way an ActivateLicenseRunner is posted to the
 * main looper, so the listener is called on the main thread, and the runner picks its handler from
 * the operation code given at construction.
 */
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassListener;

import java.lang.ref.WeakReference;

public class ActivateLicenseCallback extends IPassListener.Stub implements IBinder.DeathRecipient {
    private static final String TAG = ActivateLicenseCallback.class.getSimpleName();
    private final WeakReference<Context> mContext;
    private final int mOperationCode;
    private final ActivateLicenseListener mAppListener;

    public ActivateLicenseCallback(Context context, int operationCode, ActivateLicenseListener listener) {
        mContext = new WeakReference<Context>(context);
        mOperationCode = operationCode;
        mAppListener = listener;

        // Registering here, before any reply can arrive, lets binderDied report an error if the
        // service dies while the request is pending; onResult undoes it.
        PassConnector.getInstance().addDeathRecipient(context, this);
    }

    @Override
    public void binderDied() {
        sdkLog.e(TAG, "binderDied");
        // The death path uses the requested operation code, so the operation check in
        // doReturnWhiteListLicense passes and the listener receives 191.
        final ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(mOperationCode, 191)
                .build();

        new Handler(Looper.getMainLooper())
                .post(new ActivateLicenseRunner(mOperationCode, resultDataArgs, mAppListener));
    }

    @Override
    public void onResult(String jsonResult) {

        // Removed first so that a later service death cannot post a second runner and call the
        // listener again after the real result.
        PassConnector.getInstance().removeDeathRecipient(this);

        ResultDataArgs resultDataArgs;
        try {
            resultDataArgs = ResultDataArgs.fromJson(jsonResult);
        } catch (IllegalArgumentException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalArgumentException.");
            // A reply that fails to parse is passed on as null, and the runner then reports 191 to
            // the listener rather than dropping the call.
            resultDataArgs = null;
        } catch (IllegalStateException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalStateException.");
            resultDataArgs = null;
        }

        new Handler(Looper.getMainLooper())
                .post(new ActivateLicenseRunner(mOperationCode, resultDataArgs, mAppListener));
    }

    private final static class ActivateLicenseRunner implements Runnable {
        private final int mOperationCode;
        private final ResultDataArgs mResultDataArgs;

        private final ActivateLicenseListener mAppListener;

        private ActivateLicenseRunner(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final ActivateLicenseListener appListener) {

            mOperationCode = operationCode;
            mResultDataArgs = resultDataArgs;
            mAppListener = appListener;
        }

        private void doReturnWhiteListLicense(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final ActivateLicenseListener appListener) {

            // A null listener ends delivery with only a log entry; none of the later checks run.
            if (appListener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                appListener.onFinished(191);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            // Guards against a reply for a different operation; for example, a request made with
            // code 5 but answered with code 6 is reported as 191 rather than with the reply's own
            // error code.
            if (resultDataArgs.getOperationCode() != operationCode) {
                appListener.onFinished(191);
                sdkLog.e(TAG, "Operation is not matched");
                return;
            }

            final int errorCode = resultDataArgs.getErrorCode();
            sdkLog.i(TAG, "E[" + errorCode + "]");
            appListener.onFinished(errorCode);
        }

        private void doReturnKNOXLicense(
                final int operationCode,
                final ResultDataArgs resultDataArgs,
                final ActivateLicenseListener appListener) {

        }

        @Override
        public void run() {
            // Code 5 goes to doReturnWhiteListLicense and code 6 to doReturnKNOXLicense; any other
            // code is only logged, so the listener gets no call.
            switch (mOperationCode) {
                case 5:
                    doReturnWhiteListLicense(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                case 6:
                    doReturnKNOXLicense(mOperationCode, mResultDataArgs, mAppListener);
                    break;
                default:
                    sdkLog.e(TAG, "op Code is invalid");
                    break;
            }
        }
    }
}
