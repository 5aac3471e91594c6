/*
 * Delivers the outcome of a certificate operation from the pass service to the app's listener.
 * onResult parses the service's JSON into ResultDataArgs, and binderDied builds an UNKNOWN_ERROR
 * result if the service binder dies; both post a CertificateResultRunner to the main looper.
 * Unlike the other callbacks, the runner takes its operation code from the parsed result when
 * there is one. The reply therefore decides which handler and which listener type are used, and no
 * handler compares it with the requested code. Codes 48 to 51 hand back an AuthenticateResult
 * holding the reply's additional data, while 52 hands back only the error code.
 */
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.sdk.listener.CmpIssueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpOcspVerifyListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpReissueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpRevokeCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpUpdateCertListener;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassListener;

import java.lang.ref.WeakReference;

public class CertificateCallback extends IPassListener.Stub implements IBinder.DeathRecipient {
    private static final String TAG = CertificateCallback.class.getSimpleName();
    private final WeakReference<Context> mContext;
    private final int mOpCode;
    /**
     * Held as Object; the runner casts it to the listener interface that matches the operation
     * code it dispatches on.
     */
    private final Object mAppListener;

    public CertificateCallback(final Context context, final int opCode, final Object listener) {
        mContext = new WeakReference<Context>(context);
        mOpCode = opCode;
        mAppListener = listener;

        // Registered so that a pending request gets an UNKNOWN_ERROR callback if the service
        // process dies before replying.
        PassConnector.getInstance().addDeathRecipient(context, this);
    }

    @Override
    public void binderDied() {
        // Uses the requested op code, so the runner dispatches to the handler for the original
        // request.
        final ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(mOpCode, ErrorCode.UNKNOWN_ERROR).build();
        new Handler(Looper.getMainLooper())
                .post(new CertificateResultRunner(mOpCode, resultDataArgs, mAppListener));
    }

    @Override
    public void onResult(String jsonResult) {
        ResultDataArgs resultDataArgs;
        try {
            resultDataArgs = ResultDataArgs.fromJson(jsonResult);
        } catch (IllegalArgumentException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalArgumentException.");
            resultDataArgs = null;
        } catch (IllegalStateException e) {
            sdkLog.e(TAG, "ResultDataArgs.fromJson(result=" + jsonResult + ") occurred IllegalStateException.");
            // A reply that cannot be parsed is passed on as null; the runner then falls back to
            // mOpCode and the chosen handler reports UNKNOWN_ERROR.
            resultDataArgs = null;
        }
        // Removed before the runner is posted so that a later service death cannot post a second
        // runner and call the listener twice.
        PassConnector.getInstance().removeDeathRecipient(this);
        new Handler(Looper.getMainLooper())
                .post(new CertificateResultRunner(mOpCode, resultDataArgs, mAppListener));
    }

    private final static class CertificateResultRunner implements Runnable {
        private final int mOperationCode;
        private final ResultDataArgs mResultDataArgs;

        private final Object mAppListener;

        /**
         * Example: a request made with code 48 whose reply carries 50 is dispatched to
         * doReturnCmpUpdateCert, which casts the listener to CmpUpdateCertListener. If the app
         * passed a CmpIssueCertListener, the cast fails and the listener is not called.
         */
        private CertificateResultRunner(final int opCode, final ResultDataArgs resultDataArgs, final Object appListener) {
            // Falls back to the requested op code when the result could not be parsed
            mOperationCode = resultDataArgs != null ? resultDataArgs.getOperationCode() : opCode;
            mResultDataArgs = resultDataArgs;
            mAppListener = appListener;
        }

        private void doReturnCmpIssueCert(final ResultDataArgs resultDataArgs, final Object appListener) {
            // A ClassCastException from a wrong listener type is caught and leaves listener null,
            // as does a null appListener; both end below with a log entry and no callback.
            CmpIssueCertListener listener = null;
            try {
                listener = (CmpIssueCertListener)appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                // With no parsed result, the listener gets UNKNOWN_ERROR and a null
                // AuthenticateResult.
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            // The reply's additional data is wrapped in an AuthenticateResult only when it is
            // non-empty; for null or empty data the listener receives the error code with a null
            // result.
            String ocspStatus = resultDataArgs.getAdditionalData();
            AuthenticateResult result = null;
            if (ocspStatus != null && ocspStatus.length() > 0) {
                result = AuthenticateResult.newBuilder("", "", "").build();
                result.setAdditionalData(ocspStatus);
            }
            // The error code comes straight from the reply, and no success check gates the result
            // object, so additional data can accompany a failure code.
            listener.onFinished(resultDataArgs.getErrorCode(), result);
        }

        private void doReturnCmpReissueCert(final ResultDataArgs resultDataArgs, final Object appListener) {
            // Same steps as doReturnCmpIssueCert, cast to CmpReissueCertListener.
            CmpReissueCertListener listener = null;
            try {
                listener = (CmpReissueCertListener)appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            String ocspStatus = resultDataArgs.getAdditionalData();
            AuthenticateResult result = null;
            if (ocspStatus != null && ocspStatus.length() > 0) {
                result = AuthenticateResult.newBuilder("", "", "").build();
                result.setAdditionalData(ocspStatus);
            }
            listener.onFinished(resultDataArgs.getErrorCode(), result);
        }

        private void doReturnCmpUpdateCert(final ResultDataArgs resultDataArgs, final Object appListener) {
            // Same steps again, cast to CmpUpdateCertListener.
            CmpUpdateCertListener listener = null;
            try {
                listener = (CmpUpdateCertListener)appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            String ocspStatus = resultDataArgs.getAdditionalData();
            AuthenticateResult result = null;
            if (ocspStatus != null && ocspStatus.length() > 0) {
                result = AuthenticateResult.newBuilder("", "", "").build();
                result.setAdditionalData(ocspStatus);
            }
            listener.onFinished(resultDataArgs.getErrorCode(), result);
        }

        private void doReturnCmpRevokeCert(final ResultDataArgs resultDataArgs, final Object appListener) {
            // Same steps again, cast to CmpRevokeCertListener.
            CmpRevokeCertListener listener = null;
            try {
                listener = (CmpRevokeCertListener)appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            String ocspStatus = resultDataArgs.getAdditionalData();
            AuthenticateResult result = null;
            if (ocspStatus != null && ocspStatus.length() > 0) {
                result = AuthenticateResult.newBuilder("", "", "").build();
                result.setAdditionalData(ocspStatus);
            }
            listener.onFinished(resultDataArgs.getErrorCode(), result);
        }

        /**
         * Unlike the four handlers above, this one ignores the additional data and passes only the
         * error code to CmpOcspVerifyListener.
         */
        private void doReturnCmpOnlineVerify(final ResultDataArgs resultDataArgs, final Object appListener) {
            CmpOcspVerifyListener listener = null;
            try {
                listener = (CmpOcspVerifyListener)appListener;
            } catch (ClassCastException e) {
                sdkLog.e(TAG, "getting listener failed");
            }

            if (listener == null) {
                sdkLog.e(TAG, "invalid listener");
                return;
            }

            if (resultDataArgs == null) {
                listener.onFinished(ErrorCode.UNKNOWN_ERROR);
                sdkLog.e(TAG, "invalid result");
                return;
            }

            listener.onFinished(resultDataArgs.getErrorCode());
        }


        @Override
        public void run() {
            // Switches on the code resolved in the constructor; a reply code outside 48 to 52 is
            // only logged and the listener is never called.
            switch (mOperationCode) {
                case 48:
                    doReturnCmpIssueCert(mResultDataArgs, mAppListener);
                    break;
                case 49:
                    doReturnCmpReissueCert(mResultDataArgs, mAppListener);
                    break;
                case 50:
                    doReturnCmpUpdateCert(mResultDataArgs, mAppListener);
                    break;
                case 51:
                    doReturnCmpRevokeCert(mResultDataArgs, mAppListener);
                    break;
                case 52:
                    doReturnCmpOnlineVerify(mResultDataArgs, mAppListener);
                    break;
                default:
                    sdkLog.e(TAG, "op Code is invalid");
                    break;
            }
        }
    }
}
