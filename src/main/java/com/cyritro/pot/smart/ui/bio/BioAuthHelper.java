/*
 * Drives biometric registration, binding, authentication and unbinding through the Pass SDK's
 * PassService for one named authenticator (Fingerprint, Iris or Faceprint). The constructor
 * initializes the service and walks its state through license activation, account confirmation and
 * registration. Callers then use startOperation to run a numbered step in AuthTask on a background
 * thread. Prepare steps report to shared listeners that start fingerprint or iris identification,
 * and a successful identification advances the shared operation field to the matching bind,
 * authenticate or unbind step and runs AuthTask again. Final results and errors go to the caller's
 * BioResultListener, while the public query methods check hardware support, SDK support and
 * enrollment.
 */
package com.cyritro.pot.smart.ui.bio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.samsung.android.authfw.pass.common.args.AdditionalData;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.authenticator.FingerPrint;
import com.samsung.android.authfw.pass.sdk.authenticator.FingerprintManager;
import com.samsung.android.authfw.pass.sdk.authenticator.IrisManager;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;
import com.samsung.android.authfw.pass.sdk.listener.AuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.BindListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForAuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForBindListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForUnbindListener;
import com.samsung.android.authfw.pass.sdk.listener.SAConfirmListener;
import com.samsung.android.authfw.pass.sdk.listener.UnbindListener;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.smart.common.util.SystemUtil;

import java.util.UUID;

/**
 * Holds one authenticator name and one current operation at a time, so a helper instance runs a
 * single flow, and the listeners built in the constructor are shared by every AuthTask it starts.
 */
public class BioAuthHelper
{
    private static final String logTag = "PassSvc_" + BioAuthHelper.class.getSimpleName();
    private Context context = null;
    private View view = null;

    /**
     * Created once in the constructor and reused by every task; it is shown only while
     * showProgress is true.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts true, but the constructor turns it off once initialize succeeds, so progress stays
     * hidden unless setShowProgress(true) is called later.
     */
    private boolean showProgress = true;

    private PassService passService;
    private BioResultListener resultListener;
    private FingerprintManager.FingerprintAuthenticateListener fingerprintListener;
    private IrisManager.IrisAuthenticateListener irisListener;
    /**
     * The three prepare listeners all funnel into handlePrepareResult, and the bind, authenticate
     * and unbind listeners all funnel into handleAuthResult.
     */
    private PrepareForBindListener prepareBindListener;
    private PrepareForAuthenticateListener prepareAuthListener;
    private PrepareForUnbindListener prepareUnbindListener;
    private BindListener bindListener;
    private AuthenticateListener authenticateListener;
    private UnbindListener unbindListener;

    /**
     * Created on the first iris identification and then kept for later ones.
     */
    private CancellationSignal cancellationSignal = null;
    /**
     * Set by showAuthDialog; the fingerprint callbacks write messages into it and dismiss it on
     * success.
     */
    private FingerprintPopupFragment authDialog;

    /**
     * Written only by the iris success callback and passed to the non-Faceprint bind, authenticate
     * and unbind calls.
     */
    byte[] authToken;

    /**
     * Holds the step that AuthTask runs: 1 registers, 3 and 4 prepare and bind, 5 and 6 prepare
     * and authenticate, 7 and 8 prepare and unbind, and 9 prepares authenticate; the identify
     * callbacks move 3, 5 and 7 on to their next step.
     */
    private int operation;        /// 명령 구분값
    private String authenticator; /// 생체인증 구분값
    /**
     * Guards showAuthDialog so that repeated startFingerprintIdentify calls open only one dialog;
     * success and cancelIdentify reset it.
     */
    private boolean fingerprintIdentifying = false; // 지속적으로 지문을 호출해주기 위한 상태값.

    /**
     * Runs one PassService call off the UI thread. It reads the operation and authenticator fields
     * when it runs rather than its Integer argument, so callers must set operation before execute,
     * as startOperation and the identify callbacks do.
     */
    private class AuthTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Returns null in every case; real outcomes arrive later through the listeners handed to
         * PassService, not through the task result.
         */
        protected Integer runOperation(Integer... params)
        {
            AuthenticateArgs args = null;

            /// 등록, 인증, 해지 요청에 사용되는 AuthenticateArgs 입니다.
            try
            {
                // 서비스 단위 고유번호
                String agentId = BioConfig.getServiceId();
                // 앱 별 버전 정보
                String versionCode = SystemUtil.getApplicationVersion(context);

                // The same service id and app version feed both AdditionalData and the
                // AuthenticateArgs built below, and the scheme strings are passed through exactly
                // as given.
                final AdditionalData additionalData = AdditionalData.newBuilder(agentId, versionCode)
                        .setVersionSpecificData("1")
                        .setKeyScheme("1")
                        .setCertificateScheme("2").build();

                // A fresh random UUID is generated on every run, so each request carries a
                // different value in that position; the device id fills the slot logged below as
                // the service user id.
                args = AuthenticateArgs
                        .newBuilder(BioConfig.getServiceId()
                                , SystemUtil.getApplicationVersion(context)
                                , DeviceUtil.getDeviceId(context)
                                , UUID.randomUUID().toString()
                                , "198"
                                , authenticator
                        )
                        .setAdditionalData(additionalData.toJson()).build();

                Logger.d(logTag, "AuthenticateArgs mOperation=" + operation);
                Logger.d(logTag, "AuthenticateArgs APP_ID=" + BioConfig.getServiceId());
                Logger.d(logTag, "AuthenticateArgs AppCertHash=" + DeviceUtil.getSignatureDigest(context, context.getPackageName()));
                Logger.d(logTag, "AuthenticateArgs setSvcUserId=" + DeviceUtil.getDeviceId(context));
            }
            catch (Exception e)
            {
                // If building the arguments throws, only the trace is printed and args stays null;
                // the switch still runs, and any step that uses args receives null.
                e.printStackTrace();
            }


            // Operations 1 and 9 need no prior identification, 3, 5 and 7 are prepare steps whose
            // listener leads to identification, and 4, 6 and 8 are finishing steps reached from
            // the identify callbacks. Any other code makes no call.
            switch (operation)
            {
                case 1:
                    Logger.d(logTag, "registerAuthenticator mOperation=" + operation);
                    // Registration passes only the authenticator name, and no listener is attached
                    // here.
                    passService.registerAuthenticator(authenticator);
                    break;
                case 9:
                    Logger.d(logTag, "sCheckAuth mOperation=" + operation);
                    // Shares prepareAuthListener with operation 5, so a zero result still starts
                    // identification, but the identify callbacks advance only 3, 5 and 7, so no
                    // further task follows for operation 9.
                    passService.prepareForAuthenticate(args, prepareAuthListener);
                    break;
                case 3:
                    Logger.d(logTag, "sPrepareBind mOperation=" + operation);
                    passService.prepareForBind(args, prepareBindListener);
                    break;
                case 4:
                    Logger.d(logTag, "sBind mOperation=" + operation);
                    // Faceprint uses the argument object; every other authenticator passes the
                    // stored token instead.
                    if(authenticator.equals("Faceprint"))
                    {
                        passService.bind(args, bindListener);
                    }
                    else
                    {
                        passService.bind(bindListener, authToken);
                    }
                    break;
                case 5:
                    Logger.d(logTag, "sPrepareAuth mOperation=" + operation);
                    passService.prepareForAuthenticate(args, prepareAuthListener);
                    break;
                case 6:
                    Logger.d(logTag, "sAuth mOperation=" + operation);
                    if(authenticator.equals("Faceprint"))
                    {
                        passService.authenticate(args, authenticateListener);
                    }
                    else
                    {
                        // Passes the token field, which only the iris success callback writes.
                        passService.authenticate(authenticator, authenticateListener, authToken);
                    }

                    break;
                case 7:
                    Logger.d(logTag, "sPrepareUnbind mOperation=" + operation);
                    passService.prepareForUnbind(args, prepareUnbindListener);
                    break;
                case 8:
                    Logger.d(logTag, "sUnbind mOperation=" + operation);
                    // Only Faceprint and Iris are handled for unbinding; any other name makes no
                    // call.
                    if(authenticator.equals("Faceprint"))
                    {
                        passService.unbind(args, unbindListener);
                    }
                    else if(authenticator.equals("Iris"))
                    {
                        passService.unbind(unbindListener, authToken);
                    }
                    break;
            }

            return null;
        }

        protected void onResult(Integer params)
        {
            // Only forwards to the base onPostExecute, and the null result is never inspected.
            super.onPostExecute(params);
        }

        @Override
        protected Integer doInBackground(Integer[] params)
        {
            return runOperation(params);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the dialog appears before the
            // service call starts.
            if (showProgress)
            {
                progressDialog.setTitle("알림");

                // Operation 9 matches no case, so the dialog keeps whatever message it last had.
                switch (operation)
                {
                    case 1:
                        progressDialog.setMessage("생체인증 모듈 등록중...");
                        break;
                    case 5:
                    case 6:
                        progressDialog.setMessage("생체인증 진행중...");
                        break;
                    case 7:
                    case 8:
                        progressDialog.setMessage("생체해지 진행중...");
                        break;
                    case 3:
                    case 4:
                        progressDialog.setMessage("생체정보등록 진행중...");
                        break;
                }



                progressDialog.setIndeterminate(true);
                // Being cancelable lets the user close the dialog, but that does not stop the task
                // or the service call.
                progressDialog.setCancelable(true);
                progressDialog. show();
            }
        }
    }

    /**
     * Receives every outcome: errorCode 0 with the AuthenticateResult on success, otherwise the
     * code, its text from the message helpers, and null results.
     */
    public interface BioResultListener
    {
        void onBioResult(String authenticator, int operation, int errorCode, String result, AuthenticateResult results);
    }

    /**
     * Creates the dialog and all listeners before touching the service, because dispatchState can
     * start an AuthTask during construction, and that task relies on them.
     */
    public BioAuthHelper(Context context, String name, BioResultListener listener)
    {
        this.context = context;

        this.authenticator = name;
        this.resultListener = listener;

        progressDialog = new ProgressDialog(this.context);

        fingerprintListener = createFingerprintListener();
        irisListener = createIrisListener();
        prepareBindListener = createPrepareBindListener();
        prepareAuthListener = createPrepareAuthListener();
        prepareUnbindListener = createPrepareUnbindListener();
        bindListener = createBindListener();
        authenticateListener = createAuthenticateListener();
        unbindListener = createUnbindListener();
        cancellationSignal = null;

        passService = PassService.getInstance(context);


        try
        {
            passService.initialize();
            setShowProgress(false);
            // Below version 20001 the helper opens the store page for the pass package and returns
            // without dispatching state. If that launch throws, the exception is ignored and
            // dispatchState still runs.
            if(!isVersionSupported())
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("samsungapps://ProductDetail/" + "com.samsung.android.samsungpass"));
                    // NEW_TASK lets startActivity work even when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    this.context.startActivity(intent);
                    return;
                }
                catch (Exception ee)
                {
                }
            }

            dispatchState();
        }
        catch (PassUnsupportedException e)
        {
            // Only VERSION_NOT_SUPPORTED is handled, by asking an Activity context to update;
            // every other error type is rethrown to the caller.
            switch (e.getErrorType())
            {
                case PassUnsupportedException.VERSION_NOT_SUPPORTED:

                    // A non-Activity context gets no update prompt, and the constructor returns
                    // normally.
                    if(context instanceof Activity)
                    {
                        PassService.updateSamsungPass((Activity)context);
                    }

                    break;

                default:
                    throw e;
            }
        }
        catch (SecurityException e)
        {
            // A SecurityException, including the one checkLicense raises when activation fails
            // during construction, reaches the caller unchanged.
            throw e;
        }
    }


    /**
     * Called by all three prepare listeners while operation still holds the prepare step. A
     * nonzero code is reported as is; zero starts fingerprint or iris identification, and for
     * Faceprint or any other name nothing more happens here.
     */
    private void handlePrepareResult(int result)
    {
        if(result != 0)
        {
            if(resultListener != null)
            {
                resultListener.onBioResult(authenticator, operation, result, BiometricErrorMessages.getBiometricMessage(authenticator, result), null);
            }
        }
        else
        {
            if(authenticator.equals("Fingerprint"))
            {
                startFingerprintIdentify();
            }
            else if(authenticator.equals("Iris"))
            {
                startIrisIdentify();
            }
        }
    }

    /**
     * Final step for bind, authenticate and unbind. It hides the progress dialog first, then
     * reports, and the AuthenticateResult reaches the listener only when the code is 0.
     */
    private void handleAuthResult(int result, AuthenticateResult results)
    {
        if (progressDialog != null && showProgress)
            if (progressDialog.isShowing()) progressDialog.dismiss();

        if(result != 0)
        {
            if(resultListener != null)
            {
                resultListener.onBioResult(authenticator, operation, result, BiometricErrorMessages.getBiometricMessage(authenticator, result), null);
            }
        }
        else
        {
            resultListener.onBioResult(authenticator, operation, 0, BiometricErrorMessages.getBiometricMessage(authenticator, result), results);
        }
    }

    /**
     * States 0 and 1 lead to license handling, 2 to account confirmation first, and 16 straight to
     * registration. Any other state does nothing, and the constructor then ends without starting a
     * task.
     */
    private void dispatchState()
    {
        final int state = passService.getState();

        switch (state)
        {
            case 0:
            case 1:
                // 라이센스 활성화
                checkLicense();
                break;

            case 2:
                // 삼성 계정 동의를 진행한다.
                confirmAccount();
                break;

            case 16:
                startOperation(authenticator, 1);
                break;
        }
    }

    /**
     * With a license it goes straight to registerIfNeeded; otherwise activation is requested, and
     * registration follows only when the callback code is 176, so any other code ends the flow
     * without notifying resultListener.
     */
    private void checkLicense()
    {
        if (passService.hasPassLicense())
        {
            registerIfNeeded();
        }
        else
        {
            try
            {
                passService.activateLicense(new ActivateLicenseListener() {
                    @Override
                    public void onFinished(int resultCode) {
                        if (resultCode == 176)
                            registerIfNeeded();
                    }
                });
            }
            catch (Exception e)
            {
                // Any exception from requesting activation becomes a SecurityException for whoever
                // called checkLicense; when that is the constructor, it is rethrown to its caller.
                throw new SecurityException("Active License Check Error");
            }
        }
    }

    /// 삼성계정 컨펌이 필요한 경우
    private void confirmAccount()
    {
        // Only result 0 continues to checkLicense; any other code stops the chain without
        // notifying resultListener.
        passService.confirmSamsungAccount(new SAConfirmListener() {
            @Override
            public void onFinished(final int resultCode, final String s) {
                if (resultCode == 0)
                {
                    checkLicense();
                }
            }
        });
    }

    /**
     * Starts registration (operation 1) only when the authenticator is supported and not yet
     * enabled, and never for Faceprint; an authenticator that is already enabled is left as it is.
     */
    private void registerIfNeeded()
    {
        if (passService.isSupportedAuthenticator(authenticator))
        {
            final String name = authenticator;

            if (passService.isEnabledAuthenticator(name) == false)
            {
                if (name.equals("Faceprint") == false)
                {
                    startOperation(authenticator, 1);
                }
            }
        }
    }

    /**
     * Bind, authenticate and unbind preparation all share handlePrepareResult, which relies on the
     * operation field to know which step it follows.
     */
    private PrepareForBindListener createPrepareBindListener()
    {
        return new PrepareForBindListener()
        {
            @Override
            public void onFinished(int result)
            {
                handlePrepareResult(result);
            }
        };
    }

    private PrepareForAuthenticateListener createPrepareAuthListener()
    {
        return new PrepareForAuthenticateListener() {
            @Override
            public void onFinished(int result) {
                handlePrepareResult(result);
            }
        };
    }

    private PrepareForUnbindListener createPrepareUnbindListener()
    {
        return new PrepareForUnbindListener() {
            @Override
            public void onFinished(int result) {
                handlePrepareResult(result);
            }
        };
    }

    /**
     * Bind, unbind and authenticate completions all end in handleAuthResult, so the result
     * listener tells them apart by the operation code it receives.
     */
    private BindListener createBindListener()
    {
        return new BindListener() {
            @Override
            public void onFinished(int result, AuthenticateResult results) {
                handleAuthResult(result, results);
            }
        };
    }

    private UnbindListener createUnbindListener()
    {
        return new UnbindListener() {
            @Override
            public void onFinished(int result, AuthenticateResult results) {
                handleAuthResult(result, results);
            }
        };
    }

    private AuthenticateListener createAuthenticateListener()
    {
        return new AuthenticateListener() {
            @Override
            public void onFinished(int result, AuthenticateResult results) {
                handleAuthResult(result, results);
            }
        };
    }

    /// fingerprint
    private void startFingerprintIdentify()
    {
        // 지문 인식을 시작한다.
        try
        {
            FingerprintManager fpManager = FingerprintManager.getInstance(context);

            // startIdentify is called on every entry, but the dialog opens only when no
            // identification is marked active, so a repeat call keeps the existing dialog.
            fpManager.startIdentify(null, fingerprintListener);

            if (this.fingerprintIdentifying== false)
            {
                this.showAuthDialog();
                this.fingerprintIdentifying= true;
            }
        }
        catch (SpassInvalidStateException ise)
        {
            // An invalid-state error is reported as 2014 and any other failure as 255, both with
            // fingerprint messages; if startIdentify itself throws, the dialog is never opened.
            if (resultListener == null) return;
            resultListener.onBioResult(authenticator, operation, 2014, BiometricErrorMessages.getBiometricMessage("Fingerprint", 2014), null);
        }
        catch (Exception e)
        {
            if (resultListener == null) return;
            resultListener.onBioResult(authenticator, operation, 255, BiometricErrorMessages.getBiometricMessage("Fingerprint", 255), null);
        }
    }

    /// fingerprint - FingerprintAuthenticateListener
    private FingerprintManager.FingerprintAuthenticateListener createFingerprintListener()
    {
        return new FingerprintManager.FingerprintAuthenticateListener()
        {
            @Override
            public void onAuthenticationError(int eventStatus, CharSequence charSequence)
            {
                Logger.d(logTag, "onAuthenticationError eventStatus - " + eventStatus);
                Logger.d(logTag, "onAuthenticationError, charSequence - " +charSequence.toString());

                // Errors and failed matches only change the dialog text to message 2099.
                // resultListener is not called, so the caller hears nothing until success or
                // cancelIdentify.
                if (authDialog != null)
                    authDialog.showMessage(BiometricErrorMessages.getFingerprintMessage(2099));
            }

            @Override
            public void onAuthenticationFailed()
            {
                Logger.d(logTag, "onAuthenticationFailed");

                if (authDialog != null)
                    authDialog.showMessage(BiometricErrorMessages.getFingerprintMessage(2099));
            }

            @Override
            public void onAuthenticationHelp(int eventStatus, CharSequence charSequence)
            {
                Logger.d(logTag, "onAuthenticationHelp eventStatus - " + eventStatus);
                Logger.d(logTag, "onAuthenticationHelp, charSequence - " + charSequence.toString());
            }

            @Override
            public void onAuthenticationSucceeded()
            {
                Logger.d(logTag, "onAuthenticationSucceeded mOperation - " + operation);
                Logger.d(logTag, "onAuthenticationSucceeded isFingerPrintStartIdentify - " + fingerprintIdentifying);

                // A match moves the prepare step to its finishing step and runs it, and the field
                // is set before execute because AuthTask reads the field, not its argument. For
                // example, operation 5 becomes 6 and the next task calls authenticate.
                if(operation == 5)
                {
                    operation = 6;
                    new AuthTask().execute(6);
                }
                else if(operation == 3)
                {
                    operation = 4;
                    new AuthTask().execute(4);
                }
                else if(operation == 7)
                {
                    operation = 8;
                    new AuthTask().execute(8);
                }

                // The dialog is dismissed after the next task is queued, and the flag is cleared
                // so that a later identification opens a new dialog.
                if (authDialog != null && fingerprintIdentifying)
                {
                    authDialog.dismiss();
                    fingerprintIdentifying = false;
                }
            }
        };
    }

    /// iris
    @SuppressLint("NewApi") private void startIrisIdentify()
    {
        // At API level 9 or below, code 1 is reported with the SDK message instead of identifying.
        // Otherwise the view given to setView is passed through, or null if setView was never
        // called.
        if(Build.VERSION.SDK_INT > 9)
        {
            if(cancellationSignal == null)
            {
                cancellationSignal = new CancellationSignal();
            }

            if(irisListener == null)
            {
                irisListener = createIrisListener();
            }

            IrisManager.getInstance(context).startIdentify(view, irisListener);
        }
        else
        {
            if(resultListener != null)
            {
                resultListener.onBioResult(authenticator, operation, 1, BiometricErrorMessages.getSamsungPassMessage(1), null);
            }
        }
    }

    /// iris - IrisAuthenticateListener
    private IrisManager.IrisAuthenticateListener createIrisListener()
    {
        return new IrisManager.IrisAuthenticateListener()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                String message = "ERROR [" + errorCode + "] " + errString + "\n";
                if (progressDialog != null && showProgress)
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                // Unlike the fingerprint path, iris errors and failed matches go straight to
                // resultListener, with the error code or 2011, after the progress dialog is
                // hidden.
                if(resultListener != null)
                {
                    resultListener.onBioResult(authenticator, operation, errorCode, BiometricErrorMessages.getBiometricMessage(authenticator, errorCode), null);
                }

            }

            @Override
            public void onAuthenticationFailed()
            {
                if (progressDialog != null && showProgress)
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                if(resultListener != null)
                {
                    resultListener.onBioResult(authenticator, operation, 2011, BiometricErrorMessages.getBiometricMessage(authenticator, 2011), null);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
            {
                String message = "HELP [" + helpMsgId + "] " + helpString + "\n";
                // Help events only hide the progress dialog and report nothing.
                if (progressDialog != null && showProgress)
                    if (progressDialog.isShowing()) progressDialog.dismiss();
            }

            @Override
            public void onAuthenticationSucceeded(byte[] authToken)
            {
                // The token is stored before advancing, because the finishing step passes it to
                // bind, authenticate or unbind.
                BioAuthHelper.this.authToken = authToken;


                if(operation == 5)
                {
                    operation = 6;
                    new AuthTask().execute(6);
                }
                else if(operation == 3)
                {
                    operation = 4;
                    new AuthTask().execute(4);
                }
                else if(operation == 7)
                {
                    operation = 8;
                    new AuthTask().execute(8);
                }
            }
        };
    }

    public void setView(View view)
    {
        // Stores the view that startIrisIdentify hands to the iris manager.
        this.view = view;
    }

    /**
     * @param name 생체인증을 진행할 생체모듈 이름
     * @param op 수행할 Operation 값
     */
    public void startOperation(String name, int op)
    {
        // Overwrites authenticator and operation, so starting a new operation while a flow is
        // pending changes what its later callbacks see and report.
        authenticator = name;

        operation = op;

        new AuthTask().execute(op);
    }

    /**
     * 프로그래스 사용 설정을 한다
     * @param showProgress  프로그래스를 사용하려면 true, 사용이 아니면 false를 설정한다
     */
    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

    /**
     * Samsung Pass App의 버전 유효성 체크
     * @return 설치된 SPass App 버전이 20001 미만인 경우 false, 그 이상인 경우 true
     */
    public boolean isVersionSupported()
    {
        // The constructor uses this to decide whether to open the store page instead of
        // dispatching state.
        int version = passService.getVersion();

        return 20001 <= version;
    }

    /**
     * 생체모듈 지원여부 체크
     * @param name 체크할 생체모듈 이름
     * @return  인식하고자 하는 생체모듈이 하드웨어적으로 지원하지 않는 경우 false, 지원하는 경우 true
     */
    public boolean isAuthenticatorSupported(String name)
    {
        // Above API 22 the SDK FingerprintManager decides hardware support, otherwise
        // FingerPrint.isHardwareDetected does; PassService is asked only when hardware passes.
        // Names other than Fingerprint and Iris, a null name, or any thrown exception all give
        // false.
        if (passService == null) return false;

        boolean result = false;

        try
        {
            if (name.equals("Fingerprint"))
            {
                if(Build.VERSION.SDK_INT > 22)
                {
                    if(FingerprintManager.getInstance(context).isSupported())
                    {
                        result = passService.isSupportedAuthenticator("Fingerprint"); //지문
                    }
                }
                else
                {
                    if(FingerPrint.isHardwareDetected(context))
                    {
                        result =  passService.isSupportedAuthenticator("Fingerprint"); //지문
                    }
                }
            }
            else if (name.equals("Iris"))
            {
                if(IrisManager.getInstance(context).isSupported( ))
                {
                    result =  passService.isSupportedAuthenticator("Iris");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 생체인증 API 수행 상태 체크
     * @return  PassService 상태값
     */
    public int getState()
    {
        // This is the same value that dispatchState switches on.
        return passService.getState();
    }

    /**
     * 생체등록 여부 확인
     * @param name 생체모듈 이름
     * @return 생체등록 확인하고자 하는 모듈 이름이 생체등록 되지 않은 경우 false, 생체등록 된 경우 true
     */
    public boolean isAuthenticatorEnabled(String name)
    {
        // Uses the same hardware gate as isAuthenticatorSupported but asks whether the
        // authenticator is enrolled; Faceprint and unknown names return false.
        if (passService == null) return false;

        boolean result = false;

        try
        {
            if (name.equals("Fingerprint"))
            {
                if(Build.VERSION.SDK_INT > 22)
                {
                    if(FingerprintManager.getInstance(context).isSupported())
                    {
                        result = passService.isEnabledAuthenticator("Fingerprint"); //지문
                    }
                }
                else
                {
                    if(FingerPrint.isHardwareDetected(context))
                    {
                        result =  passService.isEnabledAuthenticator("Fingerprint"); //지문
                    }
                }
            }
            else if (name.equals("Iris"))
            {
                if(IrisManager.getInstance(context).isSupported())
                {
                    result =  passService.isEnabledAuthenticator("Iris");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * IRIS 인증 상태 체크
     * @return 생체라이브러리 지원, 생체 모듈 등록 상태인 경우 true, 그렇지 않은 경우 false
     */
    public boolean isIrisReady()
    {
        boolean result = false;

        try
        {
            // True only when hardware support, SDK support and enrollment all hold; any exception
            // gives false.
            if (IrisManager.getInstance(context).isSupported() && passService.isSupportedAuthenticator("Iris"))
            {
                if (passService.isEnabledAuthenticator("Iris")) result = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 생체인증 모듈 등록여부 체크
     * @param name 체크하고자 하는 생체모듈 이름
     * @return 생체모듈이 등록되어 있으면 true, 그렇지 않은 경우 false
     */
    public boolean checkAuthenticatorAvailable(String name)
    {
        // Combines the support and enrollment checks. Faceprint skips the hardware test and asks
        // PassService directly, and names other than the three give false.
        boolean result = false;

        try
        {
            if (name.equals("Fingerprint"))
            {
                if(Build.VERSION.SDK_INT > 22)
                {
                    if(FingerprintManager.getInstance(context).isSupported())
                    {
                        // These log lines issue the same PassService queries that the condition
                        // below repeats.
                        Logger.d(logTag, "is Supported Authenticator : " + passService.isSupportedAuthenticator("Fingerprint"));
                        Logger.d(logTag, "is Enabled Authenticator : " + passService.isEnabledAuthenticator("Fingerprint"));
                        if (passService.isSupportedAuthenticator("Fingerprint") && passService.isEnabledAuthenticator("Fingerprint"))
                        {
                            result = true;
                        }
                    }
                }
                else
                {
                    if(FingerPrint.isHardwareDetected(context))
                    {
                        Logger.d(logTag, "is Supported Authenticator : " + passService.isSupportedAuthenticator("Fingerprint"));
                        Logger.d(logTag, "is Enabled Authenticator : " + passService.isEnabledAuthenticator("Fingerprint"));
                        if (passService.isSupportedAuthenticator("Fingerprint") && passService.isEnabledAuthenticator("Fingerprint"))
                        {
                            result = true;
                        }
                    }
                }
            }
            else if (name.equals("Iris"))
            {
                if(IrisManager.getInstance(context).isSupported() && passService.isSupportedAuthenticator("Iris") && passService.isEnabledAuthenticator("Iris"))
                {
                    result = true;
                }
            }
            else if (name.equals("Faceprint"))
            {
                if(passService.isSupportedAuthenticator("Faceprint") && passService.isEnabledAuthenticator("Faceprint"))
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only fingerprint cancellation notifies the listener, with code 8, even when cancelIdentify
     * threw; iris cancellation reports nothing, and other names do nothing. The flag is cleared
     * first so that a later identification opens a new dialog.
     */
    @SuppressLint("NewApi") public void cancelIdentify()
    {
        if (authenticator.equals("Iris"))
        {
            try
            {
                IrisManager.getInstance(context).cancelIdentify();
            }
            catch (Exception e)
            {}
        }
        else if (authenticator.equals("Fingerprint"))
        {
            try
            {
                this.fingerprintIdentifying = false;
                FingerprintManager.getInstance(context).cancelIdentify();
            }
            catch (Exception e) {}

            if (resultListener != null) resultListener.onBioResult(authenticator, operation, 8,BiometricErrorMessages.getFingerprintMessage(8), null);
        }

    }

    public void showAuthDialog()
    {
        // Requires the constructor's context to be a FragmentActivity, or the cast throws; inside
        // startFingerprintIdentify that failure is reported as code 255. The popup gets this
        // helper as its listener.
        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        authDialog = new FingerprintPopupFragment();
        authDialog.setPopupListener(this);
        authDialog.show(ft, FingerprintPopupFragment.class.getSimpleName());
    }
}
