/*
 * Forwards an app's pass operations to a remote service obtained from PassConnector and converts
 * its replies. Each non-private entry point first checks AuthFwUpdateChecker, then either calls an
 * older binder method directly or, when the service version is at least V40000, builds nested JSON
 * requests sent through getPassAuthenticate(). Authentication runs as a prepare request and a post
 * request; their binder callbacks save the prepare response, the caller's arguments, the challenge
 * and the certification token in maps keyed by calling uid. Signing, challenge and certificate
 * calls read those maps through mCallingUid, so on newer services they need a completed prepare
 * step first.
 */
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.PassState;
import com.samsung.android.authfw.pass.common.args.AdditionalData;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.ChannelAuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.OcspAdditionalData;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.common.utils.Encoding;
import com.samsung.android.authfw.pass.sdk.callback.ActivateLicenseCallback;
import com.samsung.android.authfw.pass.sdk.callback.ActivityOperationCallback;
import com.samsung.android.authfw.pass.sdk.callback.CertificateCallback;
import com.samsung.android.authfw.pass.sdk.callback.DSVRawDataCallback;
import com.samsung.android.authfw.pass.sdk.callback.SvcAuthenticationCallback;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpIssueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpOcspVerifyListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpReissueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpRevokeCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpUpdateCertListener;
import com.samsung.android.authfw.pass.sdk.listener.DSVRawDataListener;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResult;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateIssueInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateOnlineVerifyInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateP7SignInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateP7VerifyInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateRevokeInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateUpdateInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.ChannelInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.PrepareAuthResult;
import com.samsung.android.authfw.pass.sdk.v2.message.RpInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPostInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPreInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.SignRequest;
import com.samsung.android.authfw.pass.service.IPassAuthenticateCallback;
import com.samsung.android.pass.IPassListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static state and static methods, so the three maps and mCallingUid are shared by
 * every caller in the process. No instance is ever created here.
 */
public class ProcessPass {
    private static final String TAG = "ProcessPass";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. p7Sign rejects plain data above this, and p7Verify
     * rejects source data above it; both return null in that case.
     */
    private static final int LARGE_DATA_SIZE_THRESHOLD = 5 * 1024 * 1024;
    /**
     * 900 * 1024 = 921,600 bytes. In p7Sign, data above this size is written to a file and passed
     * as a ParcelFileDescriptor instead of inline. For example, 1,000,000 bytes goes through the
     * file, 500,000 bytes stays inline, and 6,000,000 bytes is already refused by
     * LARGE_DATA_SIZE_THRESHOLD.
     */
    private static final int PARAMETER_SIZE_THRESHOLD = 900 * 1024;

    /**
     * Keyed by calling uid. first is the raw prepare response JSON from the service and second is
     * the authentication arguments JSON the caller sent. AuthPrepareCallback and
     * AuthCallbackForSystemUi write it; the post requests, sign, p7Sign and getRpInfo read it. A
     * put replaces the previous pair for that uid, and nothing here removes entries.
     */
    private static final ConcurrentHashMap<Integer, Pair<String, String>> mPrepareSamsungPassResponseJsonMap = new ConcurrentHashMap<>();
    /**
     * Certification token per calling uid, written by AuthPostCallback and AuthCallbackForSystemUi
     * only when the result carries a token. It is read by sign, p7Sign and the certificate
     * requests through getCertificationTokenJson, which turns a missing entry into "".
     */
    private static final ConcurrentHashMap<Integer, String> mCertificationTokenJsonMap = new ConcurrentHashMap<>();
    /**
     * Challenge per calling uid, written only by AuthPrepareCallback and read by generateChallenge
     * when the service is V40000 or newer.
     */
    private static final ConcurrentHashMap<Integer, byte[]> mChallengeMap = new ConcurrentHashMap<>();

    /**
     * Uid captured by the most recent prepare or post callback. Every map read in this class uses
     * this single field, so a later call sees the data of whichever callback ran last. Before any
     * callback has run it holds the int default 0.
     */
    private static int mCallingUid;

    /**
     * Turns the service's reply to a certificate request into a ResultDataArgs JSON and hands it
     * to the listener. The opCode given here is reported back unchanged, so it must match the
     * opcode the CertificateCallback was created with.
     */
    private static class CertRequestCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final IPassListener passListener;

        private CertRequestCallback(int opCode, IPassListener passListener) {
            this.opCode = opCode;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent data) {
            sdkLog.i(TAG, "CertRequestCallback - authenticateCallback");
            try {
                if (data != null) {
                    String responseJson = data.getStringExtra("key_samsung_pass_response");
                    // A reply without a response string still produces a result, carrying only the
                    // opcode and the callback's error code.
                    if (responseJson == null) {
                        sdkLog.e(TAG, "authenticateCallback - responseJson is null");
                        String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                        passListener.onResult(resultJson);
                        return;
                    }
                    SamsungPassResponse samsungPassResponse;
                    try {
                        // A response that cannot be parsed is reported the same way as a missing
                        // one, so the listener always receives exactly one result on this branch.
                        samsungPassResponse = SamsungPassResponse.fromJson(responseJson);
                    } catch (Exception e) {
                        sdkLog.e(TAG, "authenticateCallback - Json fail");
                        e.printStackTrace();
                        String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                        passListener.onResult(resultJson);
                        return;
                    }
                    // The callback's own errorCode is used here, unlike the authentication
                    // callbacks, which take the error code from the parsed AuthenticationResponse.
                    ResultDataArgs.Builder builder = ResultDataArgs.newBuilder(opCode, errorCode);
                    // The raw result string of the response is attached as additional data only
                    // when present; an absent result leaves the additional data unset.
                    if (samsungPassResponse.getResult() != null) {
                        builder.setAdditionalData(samsungPassResponse.getResult());
                    }
                    ResultDataArgs resultDataArgs = builder.build();
                    String resultJson = resultDataArgs.toJson();
                    passListener.onResult(resultJson);

                } else {
                    // A null intent still reaches the listener, carrying only the callback's error
                    // code.
                    sdkLog.e(TAG, "authenticateCallback - callback intent is null // errorCode [ " + errorCode + " ]");
                    String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                    passListener.onResult(resultJson);
                }
            } catch (RemoteException e) {
                sdkLog.e(TAG, "authenticateCallback - exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the service's reply to a post request. It merges the caller's original arguments
     * (service user id, event id, authenticator) with the service's result (auth token, device
     * root key cert, account key cert, bind assertion) into one AuthenticateResult.
     */
    private static class AuthPostCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final IPassListener passListener;

        private AuthPostCallback(int opCode, String authArgsJson, IPassListener passListener) {
            this.opCode = opCode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent data) throws RemoteException {
            sdkLog.i(TAG, "AuthPostCallback - authenticateCallback");
            if (data != null) {
                String responseJson = data.getStringExtra("key_samsung_pass_response");
                AuthenticateArgs authenticateArgs;
                AuthenticationResponse authResponse;
                AuthenticationResult authResult;
                try {
                    // The caller's arguments are parsed again from the JSON captured when the
                    // callback was built, so they describe the same request that produced this
                    // reply.
                    authenticateArgs = AuthenticateArgs.fromJson(authArgsJson);
                    authResponse = AuthenticationResponse.fromJson(SamsungPassResponse.fromJson(responseJson).getResult());
                    // A response whose result does not parse into an AuthenticationResponse is
                    // reported with the callback's error code and stops here, before any state is
                    // stored.
                    if (authResponse == null) {
                        sdkLog.e(TAG, "authenticateCallback - the result of SamsungPassResponse is invalid.");
                        String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                        passListener.onResult(resultJson);
                        return;
                    }
                    authResult = AuthenticationResult.fromJson(authResponse.getAuthenticationResult());
                } catch (Exception e) {
                    sdkLog.e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                    passListener.onResult(resultJson);
                    return;
                }
                // Stores the binder caller's uid in the shared field before writing the token, so
                // later sign and certificate calls look the token up under the same uid.
                mCallingUid = getCallingUid();

                // The token is saved only when present; if the result has none, a token stored
                // earlier for this uid stays in place.
                if (authResult.getCertificationToken() != null) {
                    setCertificationTokenJson(mCallingUid, authResult.getCertificationToken());
                }

                AuthenticateResult authenticateResult = AuthenticateResult.newBuilder(
                        authenticateArgs.getSvcUserId(),
                        authResult.getAuthToken(),
                        authenticateArgs.getAuthenticator()
                ).setSvcEventId(authenticateArgs.getSvcEventId()).setDeviceRootKeyCert(authResult.getDeviceRootKeyCert())
                        .setAccountKeyCert(authResult.getAccountKeyCert())
                        .setBindAssertion(authResult.getBindAssertion())
                        .build();

                // The reported error code comes from the parsed AuthenticationResponse rather than
                // from the callback argument.
                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, authResponse.getErrorCode())
                        .setAuthenticateResult(authenticateResult.toJson()).build();
                String resultJson = resultDataArgs.toJson();
                passListener.onResult(resultJson);

            } else {
                sdkLog.e(TAG, "AuthPostCallback - callback intent is null // errorCode [ " + errorCode + " ]");
                String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                passListener.onResult(resultJson);
            }
        }
    }

    /**
     * Handles the reply to a prepare request. It saves the full response together with the
     * caller's argument JSON for the post step, saves the challenge, and forwards the unparsed
     * authentication result string to the listener.
     */
    private static class AuthPrepareCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final IPassListener passListener;

        private AuthPrepareCallback(int opCode, String authArgsJson, IPassListener passListener) {
            this.opCode = opCode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent data) throws RemoteException {
            sdkLog.i(TAG, "AuthPrepareCallback - authenticateCallback");
            if (data != null) {

                String responseJson = data.getStringExtra("key_samsung_pass_response");
                AuthenticationResponse authResponse;
                PrepareAuthResult prepareAuthResult;
                try {
                    authResponse = AuthenticationResponse.fromJson(SamsungPassResponse.fromJson(responseJson).getResult());
                    // Nothing is stored when the response result is invalid, so a following post
                    // step finds either no pair or the pair from an earlier prepare.
                    if (authResponse == null) {
                        sdkLog.e(TAG, "authenticateCallback - the result of SamsungPassResponse is invalid.");
                        String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                        passListener.onResult(resultJson);
                        return;
                    }
                    prepareAuthResult = PrepareAuthResult.fromJson(authResponse.getAuthenticationResult());
                } catch (Exception e) {
                    sdkLog.e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                    passListener.onResult(resultJson);
                    return;
                }
                // Captures the binder caller's uid first, because the three stores below and every
                // later lookup are keyed by it.
                mCallingUid = getCallingUid();
                // The pair is stored before the challenge check, so a post request can proceed
                // even when the challenge is missing. For channel opcodes authArgsJson is the full
                // channel JSON, which saasChannelPostRequest relies on when it parses the stored
                // second value.
                setSamsungPassResponseJson(mCallingUid, responseJson, authArgsJson);

                // A missing challenge is only logged; generateChallenge then returns whatever an
                // earlier prepare stored for this uid, or null.
                if (prepareAuthResult.getChallenge() == null) {
                    sdkLog.e(TAG, "authenticateCallback - challenge is null");
                } else {
                    setChallenge(mCallingUid, prepareAuthResult.getChallenge());
                }
                // Unlike the post callbacks, this passes the authentication result string as it
                // came from the service instead of building an AuthenticateResult.
                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, authResponse.getErrorCode())
                        .setAuthenticateResult(authResponse.getAuthenticationResult()).build();

                String resultJson = resultDataArgs.toJson();
                passListener.onResult(resultJson);

            } else {
                sdkLog.e(TAG, "AuthPrepareCallback - callback intent is null // errorCode [ " + errorCode + " ]");
                String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                passListener.onResult(resultJson);
            }
        }
    }

    /**
     * Handles the reply to a single-step "type_all" request. It does the storing work of both
     * earlier callbacks except the challenge: it saves the response pair and the certification
     * token, then reports an AuthenticateResult built the same way as in AuthPostCallback.
     */
    private static class AuthCallbackForSystemUi extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final IPassListener passListener;

        private AuthCallbackForSystemUi(int opCode, String authArgsJson, IPassListener passListener) {
            this.opCode = opCode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent data) throws RemoteException {
            sdkLog.i(TAG, "AuthCallbackForSystemUi - authenticateCallback");
            if (data != null) {

                String responseJson = data.getStringExtra("key_samsung_pass_response");
                AuthenticateArgs authenticateArgs;
                AuthenticationResponse authResponse;
                AuthenticationResult authResult;
                try {
                    authenticateArgs = AuthenticateArgs.fromJson(authArgsJson);
                    // Parsing and validation mirror AuthPostCallback, so a bad reply ends in a
                    // result carrying the callback's error code.
                    authResponse = AuthenticationResponse.fromJson(SamsungPassResponse.fromJson(responseJson).getResult());
                    if (authResponse == null) {
                        sdkLog.e(TAG, "authenticateCallback - the result of SamsungPassResponse is invalid.");
                        String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                        passListener.onResult(resultJson);
                        return;
                    }
                    authResult = AuthenticationResult.fromJson(authResponse.getAuthenticationResult());
                } catch (Exception e) {
                    sdkLog.e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                    passListener.onResult(resultJson);
                    return;
                }
                // The uid must be captured before the stores below, since they and every later
                // lookup are keyed by it.
                mCallingUid = getCallingUid();
                // Storing the pair here lets getRpInfo, sign and p7Sign find the app id and
                // version after a one-step flow, just as after a prepare step.
                setSamsungPassResponseJson(mCallingUid, responseJson, authArgsJson);

                // As in AuthPostCallback, a missing token leaves any earlier token for this uid
                // unchanged.
                if (authResult.getCertificationToken() != null) {
                    setCertificationTokenJson(mCallingUid, authResult.getCertificationToken());
                }

                AuthenticateResult authenticateResult = AuthenticateResult.newBuilder(
                        authenticateArgs.getSvcUserId(),
                        authResult.getAuthToken(),
                        authenticateArgs.getAuthenticator()
                ).setSvcEventId(authenticateArgs.getSvcEventId()).setDeviceRootKeyCert(authResult.getDeviceRootKeyCert())
                        .setAccountKeyCert(authResult.getAccountKeyCert()).setBindAssertion(authResult.getBindAssertion())
                        .build();

                // The error code again comes from the parsed response, not from the callback
                // argument.
                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, authResponse.getErrorCode())
                        .setAuthenticateResult(authenticateResult.toJson()).build();
                String resultJson = resultDataArgs.toJson();
                passListener.onResult(resultJson);

            } else {
                sdkLog.e(TAG, "AuthCallbackForSystemUi - callback intent is null // errorCode [ " + errorCode + " ]");
                String resultJson = ResultDataArgs.newBuilder(opCode, errorCode).build().toJson();
                passListener.onResult(resultJson);
            }
        }
    }

    /**
     * Starts the connection to the service unless the framework is updating, and logs the service
     * version. getVersion returns -1 when the version cannot be read, and that value is logged as
     * is.
     */
    static void initialize(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return;

        PassConnector.getInstance().start(context);
        sdkLog.i(TAG, "Start pass service {" + getVersion(context) + ", 2.0.77}");
    }

    /**
     * Opens the registration activity with request code 0, passing regJson through unchanged. The
     * callback only logs, so the caller gets no result from this call, and a RemoteException is
     * only logged.
     */
    static void registerAuthenticator(Context context, String authenticatorType, byte[] regJson) {
        if (AuthFwUpdateChecker.isUpdating(context)) return;

        IPassListener.Stub callback = new IPassListener.Stub() {
            @Override
            public void onResult(String resultJson) {
                sdkLog.w(TAG, "ras result");
            }
        };
        // The type is adjusted before it is sent, so "None" may be replaced on older services.
        authenticatorType = adjustAuthenticator(context, authenticatorType);
        try {
            PassConnector.getInstance().getPass(context).startPassActivity(0, authenticatorType, callback, regJson);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Same flow as the overload above, with an empty byte array as the payload.
     */
    static void registerAuthenticator(Context context, String authenticatorType) {
        if (AuthFwUpdateChecker.isUpdating(context)) return;

        IPassListener.Stub callback = new IPassListener.Stub() {
            @Override
            public void onResult(String resultJson) {
                sdkLog.w(TAG, "ras result");
            }
        };
        authenticatorType = adjustAuthenticator(context, authenticatorType);

        try {
            PassConnector.getInstance().getPass(context).startPassActivity(0, authenticatorType, callback, new byte[0]);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Replaces "None" when the service does not support it, judged by AuthFwVersion V20004, and
     * returns any other value unchanged. Example: supported [Fingerprint, Iris] and enabled
     * [Fingerprint] gives "Iris". If every supported type is already enabled, or the supported
     * list is empty, the result is "Fingerprint".
     */
    private static String adjustAuthenticator(Context context, String authenticatorType) {
        if ("None".equals(authenticatorType)
                && AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V20004)) {

            sdkLog.w(TAG, "Not support - AuthenticatorType.NONE");
            List<String> supportedAuthenticatorTypeList = getSupportedAuthenticators(context);
            List<String> enabledAuthenticatorTypeList = getEnabledAuthenticators(context);

            // Pick the first supported authenticator that is not enabled yet
            for (String authenticatorTypeStr : supportedAuthenticatorTypeList) {
                if (!enabledAuthenticatorTypeList.contains(authenticatorTypeStr)) {
                    return authenticatorTypeStr;
                }
            }
            return "Fingerprint";
        }
        return authenticatorType;
    }

    /**
     * Returns false while updating, when the service is not activated, or on RemoteException. On a
     * service older than version 20001 it returns true without calling the service.
     */
    static boolean setAuthenticatorType(Context context, String authenticatorType) {
        if (AuthFwUpdateChecker.isUpdating(context)) return false;

        if (!PassStatus.isActivated(getState(context))) {
            sdkLog.w(TAG, "Pass service is not activated");
            return false;
        }
        try {
            // Versions below 20001 have no such call, and the method reports success for them.
            if (PassConnector.getInstance().getPass(context).getPassVersion() < 20001) {
                sdkLog.w(TAG, "Not supported version");
                return true;
            }
            return PassConnector.getInstance().getPass(context).setAuthTypeInAuthenticate(authenticatorType);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Returns an empty list while updating or when the remote call fails; otherwise returns the
     * list exactly as the service gives it.
     */
    static List<String> getSupportedAuthenticators(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return new ArrayList<>();

        List<String> supportedAuthenticators;
        try {
            supportedAuthenticators = PassConnector.getInstance().getPass(context).getSupportedAuthenticators();
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
            supportedAuthenticators = new ArrayList<>();
        }
        return supportedAuthenticators;
    }

    /**
     * Same contract as getSupportedAuthenticators: an empty list while updating or on
     * RemoteException, otherwise the service's list.
     */
    public static List<String> getEnabledAuthenticators(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return new ArrayList<>();
        List<String> enabledAuthenticatorTypes;
        try {
            enabledAuthenticatorTypes = PassConnector.getInstance().getPass(context).getEnabledAuthenticators();
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
            enabledAuthenticatorTypes = new ArrayList<>();
        }
        return enabledAuthenticatorTypes;
    }

    /**
     * While the framework is updating, the call is deferred: the registered listener retries with
     * the same arguments when the update finishes, and nothing is reported in the meantime. When
     * the service is not activated, the listener receives 191 at once. A RemoteException is only
     * logged, and the listener is not called.
     */
    static void activateLicense(final Context context, final int licenseId, final ActivateLicenseListener listener) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            // Removing the listener before retrying keeps it from firing again for
                            // later updates. If an update is still running, the retry registers a
                            // fresh listener.
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            activateLicense(context, licenseId, listener);
                        }
                    }
            );
            return;
        }

        if (!PassStatus.isActivated(getState(context))) {
            listener.onFinished(191);
            return;
        }
        // ActivateLicenseCallback receives the service's reply and calls the listener.
        ActivateLicenseCallback clientCallback = new ActivateLicenseCallback(context, licenseId, listener);
        try {
            PassConnector.getInstance().getPass(context).activateLicense(licenseId, clientCallback);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Returns a challenge from one of two sources, depending on the service version, and turns an
     * empty or missing value into null. It returns null while updating or after a RemoteException.
     */
    static byte[] generateChallenge(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        byte[] challenge = null;
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {
                sdkLog.i(TAG, "generateChallenge");
                // On newer services no remote call is made; the value is the challenge
                // AuthPrepareCallback stored for mCallingUid, or null if no prepare has run.
                challenge = getChallenge(mCallingUid);
            } else {
                challenge = PassConnector.getInstance().getPass(context).generateChallenge();
            }
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
        if (challenge == null || challenge.length == 0) {
            return null;
        }
        return challenge;
    }

    /**
     * Produces a signature over data. On newer services this needs the stored prepare pair and
     * certification token; on older ones it calls signEx. It returns null while updating or when
     * not activated, and returns an empty array when the stored arguments cannot be parsed. A null
     * or empty signature, including one left by a RemoteException, becomes a SignatureException.
     */
    static byte[] sign(Context context, byte[] data, AuthenticateArgs signAuthArgs) throws SignatureException {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        if (!PassStatus.isActivated(getState(context))) {
            sdkLog.e(TAG, "sign - Pass service is not activated");
            return null;
        }

        byte[] sign = null;
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                // The stored arguments supply the app id and version for the request, so a prepare
                // or one-step authentication must have completed first.
                Pair<String, String> samsungPassResponseJson = getSamsungPassResponseJson(mCallingUid);
                if (samsungPassResponseJson == null) {
                    sdkLog.e(TAG, "sign - the response of prepare is null!");
                    // Setting an empty array instead of returning lets the check at the end turn
                    // this case into a SignatureException.
                    sign = new byte[0];
                } else {
                    AuthenticateArgs authArgs;
                    try {
                        authArgs = AuthenticateArgs.fromJson(samsungPassResponseJson.second);
                    } catch (Exception e) {
                        sdkLog.e(TAG, "sign - Json fail[1]");
                        e.printStackTrace();
                        // This path returns the empty array directly instead of throwing.
                        return new byte[0];
                    }
                    // App id and version come from the stored arguments, while the package name
                    // comes from the current context.
                    RpInfo rpInfo = RpInfo.newBuilder(authArgs.getAppId(), authArgs.getAppVer(), context.getPackageName()).build();

                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);
                    // getCertificationTokenJson returns "" when no token is stored, so without a
                    // completed post or one-step flow this branch is skipped and the call ends in
                    // a SignatureException.
                    if (!TextUtils.isEmpty(certificationTokenJson)) {

                        AdditionalData additionalData;
                        try {
                            // Additional data comes from the signAuthArgs passed to this call, not
                            // from the stored prepare arguments. Null arguments or unparsable data
                            // leave it null, and signing continues without it.
                            additionalData = signAuthArgs == null ? null : AdditionalData.fromJson(signAuthArgs.getAdditionalData());
                        } catch (Exception e) {
                            sdkLog.e(TAG, "sign - Json fail[2]");
                            e.printStackTrace();
                            additionalData = null;
                        }

                        Intent intent = new Intent();
                        SignRequest signRequest = SignRequest.newBuilder(rpInfo, certificationTokenJson, data, additionalData).build();
                        SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_authentication_sign", signRequest.toJson(), rpInfo).build();

                        intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());

                        // Unlike the authentication flow, this is a synchronous request; the
                        // signature is read from the reply's "key_sign_response" extra.
                        Intent response = PassConnector.getInstance().getPass(context).getPassAuthenticate().request(intent);
                        sign = response.getByteArrayExtra("key_sign_response");

                    } else {
                        sdkLog.e(TAG, "sign - CertificationToken is null");
                        sign = new byte[0];
                    }
                }
            } else {
                // Older services receive the caller's arguments as JSON, or null when none are
                // given.
                sign = PassConnector.getInstance().getPass(context).signEx(data, signAuthArgs == null ? null : signAuthArgs.toJson());
            }
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
        if (sign == null || sign.length == 0) {
            throw new SignatureException();
        }
        return sign;
    }

    /**
     * Reads every certificate the service reports and parses it into an SCertificate. The list is
     * empty while updating, on RemoteException, or when the service reports none; a null filter
     * returns everything parsed.
     */
    static List<SCertificate> getCertificate(Context context, CertificateUtil.CertificateFilter filter) {
        if (AuthFwUpdateChecker.isUpdating(context)) return new ArrayList<>();

        List<String> certList;
        try {
            certList = PassConnector.getInstance().getPass(context).getCertificates();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "get cert error");
            return new ArrayList<>();
        }

        if (certList == null || certList.size() == 0) {
            sdkLog.d(TAG, "cert num error");
            return new ArrayList<>();
        }

        List<SCertificate> certificateList = new ArrayList<>();
        for (String certInfo : certList) {
            // Each entry: base64 certificate ":" base64 R value ":" authenticator type
            String[] stringSplitArr = certInfo.split(":");
            X509Certificate x509Certificate = null;
            byte[] rValue = null;
            try {
                // An entry whose certificate bytes do not parse as X.509 is skipped, and the
                // remaining entries are still processed.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Encoding.Base64.decode(stringSplitArr[0])));
                rValue = Encoding.Base64.decode(stringSplitArr[1]);
                SCertificate certificate = new SCertificate(x509Certificate, rValue);
                // The third field becomes the certificate's authenticator type, which the
                // authenticator filter below compares against.
                if (stringSplitArr[2] != null) {
                    certificate.setAuthenticatorType(stringSplitArr[2]);
                }
                certificateList.add(certificate);

            } catch (CertificateException e) {
                sdkLog.e(TAG, "Certificate exception");
            }
        }

        if (filter == null) {
            return certificateList;
        }

        // The filter's four criteria are applied together; each one left unset disables that step
        // in filterCertificate.
        certificateList = filterCertificate(certificateList, filter.getAuthenticatorTypeList(),
                filter.getDn(), filter.getValidityCheck(), filter.getCa());
        return certificateList;
    }

    /**
     * Narrows the list in four passes, each over the result of the one before: subject DN
     * substring, CA bit mask, authenticator type, then current validity. A certificate must pass
     * every enabled pass to be returned.
     */
    private static List<SCertificate> filterCertificate(List<SCertificate> certificateList, List<String> authenticatorTypeList,
                                                        String targetDN, boolean validityCheck, int bitMaskCa) {
        List<SCertificate> filteredCertificateList;

        // Substring match on the subject DN name, so "CN=Kim" also matches "CN=Kimberly,O=X". A
        // null targetDN skips this pass.
        if (targetDN != null) {
            filteredCertificateList = new ArrayList<>();
            for (SCertificate certificate : certificateList) {
                X509Certificate x509Certificate = certificate.getCertificate();
                if (x509Certificate.getSubjectDN().getName().contains(targetDN)) {
                    filteredCertificateList.add(certificate);
                }
            }
            certificateList = filteredCertificateList;
        }
        // Keeps a certificate when its CA code shares at least one bit with the mask. With mask 6
        // (binary 110), code 2 (010) is kept and code 8 (1000) is dropped; a mask of 0 skips this
        // pass.
        if (bitMaskCa != 0) {

            filteredCertificateList = new ArrayList<>();
            for (SCertificate certificate : certificateList) {
                X509Certificate x509Certificate = certificate.getCertificate();

                if ((CertificateUtil.getCaCode(x509Certificate) & bitMaskCa) > 0) {
                    filteredCertificateList.add(certificate);
                }
            }
            certificateList = filteredCertificateList;
        }

        // A null or empty type list skips this pass. Otherwise only certificates whose
        // authenticator type appears in the list are kept.
        if (authenticatorTypeList != null && authenticatorTypeList.size() != 0) {

            filteredCertificateList = new ArrayList<>();
            for (SCertificate certificate : certificateList) {
                if (authenticatorTypeList.contains(certificate.getAuthenticatorType())) {
                    filteredCertificateList.add(certificate);
                }
            }
            certificateList = filteredCertificateList;
        }

        // checkValidity uses the current time, so expired certificates and certificates not yet
        // valid are both dropped.
        if (validityCheck) {
            filteredCertificateList = new ArrayList<>();
            for (SCertificate certificate : certificateList) {
                X509Certificate x509Certificate = certificate.getCertificate();
                try {
                    x509Certificate.checkValidity();
                } catch (CertificateNotYetValidException | CertificateExpiredException e) {
                    continue;
                }
                filteredCertificateList.add(certificate);
            }
            certificateList = filteredCertificateList;
        }

        return certificateList;
    }

    /**
     * Asks the service to delete the certificate, identified by its encoded form and its R value.
     * Returns false while updating or when encoding or the remote call fails; otherwise returns
     * the service's answer.
     */
    static boolean deleteCertificate(Context context, X509Certificate certificate, byte[] certRValue) {
        if (AuthFwUpdateChecker.isUpdating(context)) return false;

        try {
            // Only the encoded length is logged, not the certificate bytes.
            sdkLog.i(TAG, "certificate.getEncoded():" + certificate.getEncoded().length);
            return PassConnector.getInstance().getPass(context).deleteCertificate(certificate.getEncoded(), certRValue);
        } catch (CertificateException e) {
            sdkLog.e(TAG, e.getMessage());
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Looks up the R value by the certificate's encoded form. Any failure, including an encoding
     * error, returns null, as does an update in progress.
     */
    static byte[] getRValue(Context context, X509Certificate certificate) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        try {
            return PassConnector.getInstance().getPass(context).getRValue(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            sdkLog.e(TAG, "cert encoding fail");
            return null;
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Requests a new certificate. The deferral during an update follows the same pattern as
     * activateLicense. Newer services get a JSON request that carries the stored certification
     * token, and the reply arrives asynchronously through CertRequestCallback wrapping the
     * CertificateCallback; older services get the callback directly.
     */
    static void issueCertificate(final Context context, final CmpIssueCertListener listener, final String algorithm,
                                 final String refNumber, final String authCode, final int caCode, final String caAddress, final byte[] magicCode) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            issueCertificate(context, listener, algorithm, refNumber, authCode, caCode, caAddress, magicCode);
                        }
                    }
            );
            return;
        }

        // The opcode given to CertificateCallback is repeated in CertRequestCallback below, so the
        // listener sees the same code on either version path.
        CertificateCallback certCallback = new CertificateCallback(context, 48, listener);
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                // The value is "" when no token is stored for mCallingUid; the request is still
                // built with it.
                String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                RpInfo rpInfo = getRpInfo(context);
                // getRpInfo needs the stored prepare pair, so when no prepare has completed,
                // nothing is sent.
                if (rpInfo == null) {
                    return;
                }

                // Builds three nested layers: the issue details, then a CertificateRequest named
                // "certificate_issue", then a SamsungPassRequest for "operation_certificate" that
                // carries the app info.
                CertificateIssueInfo certificateIssueInfo = CertificateIssueInfo.newBuilder(algorithm, refNumber, authCode, caCode, caAddress, magicCode, certificationTokenJson).build();
                CertificateRequest certificateRequest = CertificateRequest.newBuilder("certificate_issue", certificateIssueInfo.toJson()).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate", certificateRequest.toJson(), rpInfo).build();
                Intent intent = new Intent();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new CertRequestCallback(48, certCallback));

            } else {
                PassConnector.getInstance().getPass(context).issueCertificate(certCallback, algorithm, refNumber, authCode, caCode, caAddress, magicCode);
            }
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Same as issueCertificate except for opcode 49 and the request name "certificate_re_issue";
     * it reuses CertificateIssueInfo for its details.
     */
    static void reissueCertificate(final Context context, final CmpReissueCertListener listener, final String algorithm,
                                   final String refNumber, final String authCode, final int caCode, final String caAddress, final byte[] magicCode) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            reissueCertificate(context, listener, algorithm, refNumber, authCode, caCode, caAddress, magicCode);
                        }
                    }
            );
            return;
        }

        CertificateCallback certCallback = new CertificateCallback(context, 49, listener);
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return;
                }

                CertificateIssueInfo certificateIssueInfo = CertificateIssueInfo.newBuilder(algorithm, refNumber, authCode, caCode, caAddress, magicCode, certificationTokenJson).build();
                CertificateRequest certificateRequest = CertificateRequest.newBuilder("certificate_re_issue", certificateIssueInfo.toJson()).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate", certificateRequest.toJson(), rpInfo).build();
                Intent intent = new Intent();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new CertRequestCallback(49, certCallback));

            } else {
                PassConnector.getInstance().getPass(context).reissueCertificate(certCallback, algorithm, refNumber, authCode, caCode, caAddress, magicCode);
            }
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends the certificate's encoded form together with the algorithm, CA address and magic code.
     * An encoding failure is caught separately from other exceptions, and both are only logged.
     */
    static void updateCertificate(final Context context, final CmpUpdateCertListener listener, final String algorithm,
                                  final X509Certificate certificate, final String caAddress, final byte[] magicCode) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            updateCertificate(context, listener, algorithm, certificate, caAddress, magicCode);
                        }
                    }
            );
            return;
        }

        CertificateCallback certCallback = new CertificateCallback(context, 50, listener);
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return;
                }

                // getEncoded can throw CertificateEncodingException here, which is why that catch
                // precedes the general one.
                CertificateUpdateInfo certificateUpdateInfo = CertificateUpdateInfo.newBuilder(algorithm, certificate.getEncoded(), caAddress, magicCode, certificationTokenJson).build();
                CertificateRequest certificateRequest = CertificateRequest.newBuilder("certificate_update", certificateUpdateInfo.toJson()).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate", certificateRequest.toJson(), rpInfo).build();
                Intent intent = new Intent();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new CertRequestCallback(50, certCallback));

            } else {
                PassConnector.getInstance().getPass(context).updateCertificate(certCallback, algorithm, certificate.getEncoded(), caAddress, magicCode);
            }
        } catch (CertificateEncodingException e) {
            sdkLog.e(TAG, "cert encoding fail");
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Revokes a certificate by its encoded form with the given reason code. The version split and
     * callback wiring match updateCertificate, using opcode 51 and the name "certificate_revoke".
     */
    static void revokeCertificate(final Context context, final CmpRevokeCertListener listener, final X509Certificate certificate,
                                  final int revokeReason, final String caAddress, final byte[] magicCode) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            revokeCertificate(context, listener, certificate, revokeReason, caAddress, magicCode);
                        }
                    }
            );
            return;
        }

        CertificateCallback certCallback = new CertificateCallback(context, 51, listener);
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return;
                }

                CertificateRevokeInfo certificateRevokeInfo = CertificateRevokeInfo.newBuilder(certificate.getEncoded(), revokeReason, caAddress, magicCode, certificationTokenJson).build();
                CertificateRequest certificateRequest = CertificateRequest.newBuilder("certificate_revoke", certificateRevokeInfo.toJson()).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate", certificateRequest.toJson(), rpInfo).build();
                Intent intent = new Intent();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new CertRequestCallback(51, certCallback));

            } else {
                PassConnector.getInstance().getPass(context).revokeCertificate(certCallback, certificate.getEncoded(), revokeReason, caAddress, magicCode);
            }
        } catch (CertificateEncodingException e) {
            sdkLog.e(TAG, "cert encoding fail");
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }


    /**
     * Verifies signed data online against the given address. Unlike the other certificate
     * requests, no certification token is included; a null ocspAdditionalData is sent as null
     * JSON.
     */
    static void ocspVerify(final Context context, final CmpOcspVerifyListener listener, final byte[] p7SignedData, final int caCode,
                           final String ocspAddress, final OcspAdditionalData ocspAdditionalData) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            ocspVerify(context, listener, p7SignedData, caCode, ocspAddress, ocspAdditionalData);
                        }
                    }
            );
            return;
        }

        CertificateCallback certCallback = new CertificateCallback(context, 52, listener);
        try {
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                // Even without a token, the app info still comes from the stored prepare pair, so
                // this request also depends on an earlier prepare.
                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return;
                }

                CertificateOnlineVerifyInfo certificateOnlineVerifyInfo = CertificateOnlineVerifyInfo.newBuilder(p7SignedData, caCode, ocspAddress, ocspAdditionalData == null ? null : ocspAdditionalData.toJson()).build();
                CertificateRequest certificateRequest = CertificateRequest.newBuilder("certificate_online_verify", certificateOnlineVerifyInfo.toJson()).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate", certificateRequest.toJson(), rpInfo).build();
                Intent intent = new Intent();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new CertRequestCallback(52, certCallback));

            } else {
                PassConnector.getInstance().getPass(context).ocspVerify(certCallback, p7SignedData, caCode, ocspAddress,
                        ocspAdditionalData == null ? null : ocspAdditionalData.toJson());
            }
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the service's result code, or ErrorCode.UNKNOWN_ERROR while updating or on
     * RemoteException. This call does not wait for an update to finish.
     */
    static int initDSV(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return ErrorCode.UNKNOWN_ERROR;

        try {
            return PassConnector.getInstance().getPass(context).initDSV();
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
            return ErrorCode.UNKNOWN_ERROR;
        }
    }

    /**
     * Opens the input view after any update finishes, reporting raw data through
     * DSVRawDataCallback. authenticateArgs is serialized unconditionally, so it must not be null.
     */
    static void openDSVInputView(final Context context, final DSVRawDataListener listener, final AuthenticateArgs authenticateArgs) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            openDSVInputView(context, listener, authenticateArgs);
                        }
                    }
            );
            return;
        }

        DSVRawDataCallback clientCallback = new DSVRawDataCallback(context, listener);
        try {
            PassConnector.getInstance().getPass(context).openDSVInputView(clientCallback, authenticateArgs.toJson(), null);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Creates a signed message over data using a fixed "SHA256withRSA" algorithm. It returns null
     * while updating, for null or oversized data, or when the service reports an error code. It
     * returns an empty array when the app info or the stored arguments are unavailable. Otherwise
     * it returns the service's bytes.
     */
    static byte[] p7Sign(Context context, byte[] data, Certificate certificate, String svcUserId, boolean withCRL) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        if (data == null) {
            sdkLog.e(TAG, "p7Sign - plainData is null");
            return null;
        }
        if (data.length > LARGE_DATA_SIZE_THRESHOLD) {
            sdkLog.e(TAG, "p7Sign - plainData is too large");
            return null;
        }
        // plainData starts as the caller's array and becomes empty when the bytes go through the
        // file instead, so the service receives them by only one route.
        byte[] plainData = data;

        ParcelFileDescriptor parcelFileDescriptor = null;
        byte[] result = null;

        try {
            // Data too large for a binder parameter is handed over through a file descriptor instead
            if (data.length > PARAMETER_SIZE_THRESHOLD) {
                try {
                    // The fixed name "file1" in the app's files directory is also used by
                    // p7Verify, so each call overwrites the file the previous one wrote.
                    File file = new File(context.getFilesDir(), "file1");
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(data, 0, data.length);
                    fileOutputStream.close();
                    // The descriptor is opened read-only on the file just written; the service
                    // reads the data from it.
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                    plainData = new byte[0];

                } catch (Exception e) {
                    sdkLog.e(TAG, "p7Sign - exception[1]");
                    e.printStackTrace();
                }
            }

            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {
                // Both app info and additional data come from the stored prepare arguments, so a
                // prepare or one-step authentication must have completed first.
                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return new byte[0];
                }
                String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                Intent intent = new Intent();
                String additionalData;
                Pair<String, String> samsungPassResponseJson = getSamsungPassResponseJson(mCallingUid);
                if (samsungPassResponseJson == null) {
                    sdkLog.e(TAG, "p7Sign - the response of prepare is null!");
                    // Without a stored pair the request is still sent with "" as additional data;
                    // the empty result set here is replaced by the reply's bytes.
                    result = new byte[0];
                    additionalData = "";
                } else {
                    AuthenticateArgs authArgs;
                    try {
                        authArgs = AuthenticateArgs.fromJson(samsungPassResponseJson.second);
                    } catch (Exception e) {
                        sdkLog.e(TAG, "p7Sign - Json fail");
                        e.printStackTrace();
                        return new byte[0];
                    }
                    // Additional data comes from the stored prepare arguments, unlike sign, which
                    // takes it from the caller's arguments.
                    additionalData = authArgs.getAdditionalData();
                }

                byte[] certEncoded = certificate == null ? null : certificate.getEncoded();
                // Both the inline bytes and the descriptor are passed; one of them is empty or
                // null depending on the size branch above.
                CertificateP7SignInfo certificateP7SignInfo = CertificateP7SignInfo.newBuilder("SHA256withRSA", svcUserId, certificationTokenJson, additionalData, certEncoded, plainData, parcelFileDescriptor, withCRL).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate_p7sign", certificateP7SignInfo.toJson(), rpInfo).build();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
                Intent response = PassConnector.getInstance().getPass(context).getPassAuthenticate().request(intent);
                result = response.getByteArrayExtra("key_sign_response");
            } else {
                result = PassConnector.getInstance().getPass(context).p7Sign("SHA256withRSA", plainData, certificate == null ? null : certificate.getEncoded(), svcUserId, withCRL, parcelFileDescriptor);
            }

            // A 4-byte result carries an error code instead of a signature
            if (result.length == 4) {
                // ByteBuffer reads big-endian by default, so the bytes 00 00 00 47 give 71, which
                // maps to UVI_MISMATCH; any value other than 71 or 72 maps to DEFAULT.
                int signErrorCode = ByteBuffer.wrap(result).getInt();
                int errorCode;
                switch (signErrorCode) {
                    case 71:
                        errorCode = PassCertificateException.UVI_MISMATCH;
                        break;
                    case 72:
                        errorCode = PassCertificateException.VERIFICATION_METHOD_MISMATCH;
                        break;
                    default:
                        errorCode = PassCertificateException.DEFAULT;
                }
                // Thrown only to reach the catch below, which logs it and returns null to the
                // caller.
                throw new PassCertificateException(errorCode);
            }

            // The descriptor is closed here, on the success path, after the reply has been read.
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            return result;

        } catch (PassCertificateException e) {
            sdkLog.e(TAG, "p7Sign - error code " + e.getMessage());
            return null;
        } catch (Exception e) {
            sdkLog.e(TAG, "p7Sign - exception[2]");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Verifies a signed message and returns its content. Source data, when given, is limited to
     * LARGE_DATA_SIZE_THRESHOLD and is always passed through the shared "file1" descriptor, never
     * inline. Returns null while updating, for oversized source data, when app info is unavailable
     * on newer services, or after an exception.
     */
    static byte[] p7Verify(Context context, byte[] signedData, byte[] srcData) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        ParcelFileDescriptor parcelFileDescriptor = null;
        byte[] result = null;

        try {
            if (srcData != null && srcData.length > 0) {
                if (srcData.length > LARGE_DATA_SIZE_THRESHOLD) {
                    sdkLog.e(TAG, "plainData is too large");
                    return null;
                }
                File file = new File(context.getFilesDir(), "file1");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(srcData, 0, srcData.length);
                fileOutputStream.close();

                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }

            // 32 bytes is the length of a SHA-256 digest. The array is passed to the service and
            // later compared against the SHA-256 of srcData.
            byte[] digest = new byte[32];
            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {
                // As with p7Sign, newer services need the stored prepare pair to build the app
                // info.
                RpInfo rpInfo = getRpInfo(context);
                if (rpInfo == null) {
                    return null;
                }
                Intent intent = new Intent();
                CertificateP7VerifyInfo certificateP7VerifyInfo = CertificateP7VerifyInfo.newBuilder(signedData, digest, parcelFileDescriptor).build();
                SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_certificate_p7verify", certificateP7VerifyInfo.toJson(), rpInfo).build();
                intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());

                Intent response = PassConnector.getInstance().getPass(context).getPassAuthenticate().request(intent);
                result = response.getByteArrayExtra("key_sign_response");
            } else {
                result = PassConnector.getInstance().getPass(context).p7Verify(signedData, parcelFileDescriptor, digest);
            }

            // With no content returned, accept the source data if its hash matches the signed digest
            if (result == null || result.length == 0) {
                // Example: the service returns nothing and srcData is given. If the SHA-256 of
                // srcData equals the digest array, srcData itself is returned; otherwise result
                // stays null or empty.
                if (srcData != null && srcData.length > 0) {

                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    messageDigest.update(srcData);
                    byte[] hashed = messageDigest.digest();

                    boolean isEqual = Arrays.equals(hashed, digest);
                    if (isEqual) {
                        result = srcData;
                    }
                } else {
                    // Without source data there is nothing to compare, so the empty or null result
                    // is returned as is.
                    return result;
                }
            }
            return result;

        } catch (Exception e) {
            sdkLog.e(TAG, "p7Verify - exception");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requires an activated service and asks about license id 5, the same id svcAuthOperation
     * activates. Returns false while updating, when not activated, or on RemoteException.
     */
    static boolean hasPassLicense(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return false;

        long serviceState = getState(context);
        if (!PassStatus.isActivated(serviceState)) {
            return false;
        }
        try {
            return PassConnector.getInstance().getPass(context).hasPassLicense(5);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
            sdkLog.e(TAG, "remote exception");
            return false;
        }
    }

    /**
     * Signs with "SHA256withRSA" using the given certificate's encoded form. cert is serialized
     * unconditionally, so it must not be null. Returns null while updating, on RemoteException, or
     * when the certificate cannot be encoded.
     */
    static byte[] continuousSign(Context context, byte[] data, Certificate cert, AuthenticateArgs authenticateArgs) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        try {
            return PassConnector.getInstance().getPass(context).continuousSign("SHA256withRSA", data,
                    cert.getEncoded(), authenticateArgs == null ? null : authenticateArgs.toJson());
        } catch (RemoteException e) {
            sdkLog.getStackTraceString(e);
        } catch (CertificateEncodingException e) {
            sdkLog.e(TAG, "cert encoding fail");
        }
        return null;
    }

    /**
     * Asks the service to discard the signing permission for the given arguments. Any exception,
     * including one from serializing the arguments, results in false.
     */
    static boolean discardSignPermission(Context context, AuthenticateArgs authenticateArgs) {
        if (AuthFwUpdateChecker.isUpdating(context)) return false;

        boolean result = false;
        try {
            result = PassConnector.getInstance().getPass(context).discardSignPermissionEx(authenticateArgs.toJson());
        } catch (Exception e) {
            sdkLog.getStackTraceString(e);
        }

        return result;
    }

    /**
     * Entry point for the authentication flows. The caller's listener is wrapped first, so every
     * path below reports through SvcAuthenticationCallback. An inactive service gets UNKNOWN_ERROR
     * at once; on services below V20010 without a license, license 5 is activated before the
     * operation runs.
     */
    static void svcAuthOperation(final Context context, final int opcode, final Object originListener,
                                 final String authArgsJson, final byte[] reqJson) {
        final IPassListener listener = new SvcAuthenticationCallback(context, opcode, originListener);
        // After an update finishes, the deferred path calls doSvcAuthOperation directly, without
        // the activation and license checks below.
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            doSvcAuthOperation(context, opcode, listener, authArgsJson, reqJson);
                        }
                    }
            );
            return;
        }

        long serviceState = getState(context);
        if (!PassStatus.isActivated(serviceState)) {
            sdkLog.w(TAG, "Pass service is not activated");
            try {
                String resultJson = ResultDataArgs.newBuilder(opcode, ErrorCode.UNKNOWN_ERROR).build().toJson();
                // Only this listener call can throw RemoteException here, and it is only logged.
                listener.onResult(resultJson);
            } catch (RemoteException e) {
                sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            }
            return;
        }

        if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V20010) && !hasPassLicense(context)) {
            activateLicense(context, 5, new ActivateLicenseListener() {
                @Override
                public void onFinished(int resultCode) {
                    // Result code 0 from activation lets the operation run; any other code is
                    // reported to the listener as result code 1.
                    if (resultCode == 0) {
                        doSvcAuthOperation(context, opcode, listener, authArgsJson, reqJson);
                    } else {
                        try {
                            String resultJson = ResultDataArgs.newBuilder(opcode, 1).build().toJson();
                            listener.onResult(resultJson);
                        } catch (RemoteException e) {
                            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
                        }
                    }

                }
            });
        } else {
            doSvcAuthOperation(context, opcode, listener, authArgsJson, reqJson);
        }
    }

    /**
     * Returns the service's version number, or -1 while updating or when the remote call fails.
     */
    static int getVersion(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return -1;

        int version;
        try {
            version = PassConnector.getInstance().getPass(context).getPassVersion();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            version = -1;
        }
        return version;
    }

    /**
     * Returns PassState.UPDATING during an update. A remote failure yields -2147483648L, which is
     * Integer.MIN_VALUE widened to long; PassStatus.isActivated decides what callers make of it.
     */
    static long getState(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return PassState.UPDATING;

        long state;
        try {
            state = PassConnector.getInstance().getPass(context).getState();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            state = -2147483648L;
        }
        return state;
    }

    /**
     * Fetches the "LibDigests" string from the service; null while updating or after any
     * exception.
     */
    static String getLibDigests(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        String digests;
        try {
            digests = PassConnector.getInstance().getPass(context).getStringAux("LibDigests");
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
            digests = null;
        }
        return digests;
    }

    /**
     * Same as getLibDigests for the "LatestSubjectDN" key.
     */
    static String getLatestSubjectDN(Context context) {
        if (AuthFwUpdateChecker.isUpdating(context)) return null;

        String latestSubjectDN;
        try {
            latestSubjectDN = PassConnector.getInstance().getPass(context).getStringAux("LatestSubjectDN");
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());
            latestSubjectDN = null;
        }
        return latestSubjectDN;
    }

    /**
     * Opens the activity for request code 4, with a callback created for the same code, after any
     * update finishes. A RemoteException is only logged and the listener is not called.
     */
    static void confirmSamsungAccount(final Context context, final Object listener) {
        if (AuthFwUpdateChecker.isUpdating(context)) {
            AuthFwUpdateChecker.registerUpdateListener(
                    new AuthFwUpdateChecker.UpdateListener() {
                        @Override
                        public void onFinished() {
                            AuthFwUpdateChecker.removeUpdateListener(this);
                            confirmSamsungAccount(context, listener);
                        }
                    }
            );
            return;
        }
        try {
            ActivityOperationCallback serviceCallback = new ActivityOperationCallback(context, 4, listener);
            PassConnector.getInstance().getPass(context).startPassActivity(4, null, serviceCallback, new byte[0]);
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends one authentication step to the service. Older services take every opcode through
     * authenticateOperation. Newer ones dispatch by opcode group to the prepare, post, or one-step
     * "type_all" builders, with or without channel info. An unlisted opcode on a newer service
     * throws IllegalArgumentException to the caller, since only RemoteException is caught here.
     */
    private static void doSvcAuthOperation(final Context context, final int opcode, final IPassListener listener,
                                           final String authArgsJson, final byte[] reqJson) {
        try {
            // Logs the opcode in hexadecimal, so 32 appears as "20" and 12288 as "3000".
            sdkLog.i(TAG, "doSvcAuthOperation - opCode(Hex) : " + Integer.toString(opcode, 16) + " // version : " + PassConnector.getInstance().getPass(context).getPassVersion());

            if (PassConnector.getInstance().getPass(context).getPassVersion() >= AuthFwVersion.V40000.getVersion()) {

                switch (opcode) {
                    // prepare step of bind / auth / unbind
                    case 32:
                    case 34:
                    case 36:
                        saasPrepareRequest(context, opcode, authArgsJson, "type_pre", new AuthPrepareCallback(opcode, authArgsJson, listener));
                        return;
                    // post step of bind / auth / unbind
                    case 33:
                    case 35:
                    case 37:
                        saasPostRequest(context, opcode, reqJson, listener);
                        return;
                    // One-step requests: prepare and post happen together, and
                    // AuthCallbackForSystemUi stores the state and returns the final result.
                    case 39:
                    case 40:
                    case 41:
                        saasPrepareRequest(context, opcode, authArgsJson, "type_all", new AuthCallbackForSystemUi(opcode, authArgsJson, listener));
                        return;
                    // Channel variants of the prepare step; the channel JSON is unwrapped inside
                    // saasChannelPrepareRequest.
                    case 12288:
                    case 12290:
                    case 12292:
                        saasChannelPrepareRequest(context, opcode, authArgsJson, "type_pre", new AuthPrepareCallback(opcode, authArgsJson, listener));
                        return;
                    // Channel variants of the post step; the channel id and secret are read back
                    // from the stored prepare pair.
                    case 12289:
                    case 12291:
                    case 12293:
                        saasChannelPostRequest(context, opcode, reqJson, listener);
                        return;
                    case 12294:
                    case 12295:
                    case 12296:
                        // The one-step callback needs the inner authentication arguments, not the
                        // channel wrapper, because it parses them as AuthenticateArgs. A parse
                        // failure ends the call silently, with no result for the listener.
                        try {
                            ChannelAuthenticateArgs channelAuthenticateArgs = ChannelAuthenticateArgs.fromJson(authArgsJson);
                            AuthenticateArgs authenticateArgs = channelAuthenticateArgs.getAuthenticateArgs();
                            saasChannelPrepareRequest(context, opcode, authArgsJson, "type_all", new AuthCallbackForSystemUi(opcode, authenticateArgs.toJson(), listener));
                        } catch (Exception e) {
                            sdkLog.e(TAG, "doSvcAuthOperation - Json fail");
                            e.printStackTrace();
                            return;
                        }
                        return;
                }
                sdkLog.e(TAG, "doSvcAuthOperation - Not supported : " + opcode);
                throw new IllegalArgumentException("Not supported operation");

            } else {
                PassConnector.getInstance().getPass(context).authenticateOperation(opcode, listener, authArgsJson, reqJson);
            }
        } catch (RemoteException e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies the service user id, event id and business code from the arguments, and converts the
     * authenticator name to its integer code through AuthenticatorType.integerValueOf.
     */
    private static AuthenticationInfo getAuthenticationInfo(AuthenticateArgs authenticateArgs) {
        String svcUserId = authenticateArgs.getSvcUserId();
        String svcEventId = authenticateArgs.getSvcEventId();
        String svcBizCode = authenticateArgs.getSvcBizCode();
        String authenticatorArg = authenticateArgs.getAuthenticator();
        int authenticator = AuthenticatorType.integerValueOf(authenticatorArg);
        AuthenticationInfo authenticationInfo = AuthenticationInfo.newBuilder(svcUserId, svcEventId, svcBizCode, authenticator).build();
        return authenticationInfo;
    }

    /**
     * Maps each opcode group to a request name: the three members of every dispatch group in
     * doSvcAuthOperation share one name. For example, 12290 and 40 both give
     * "authentication_saas_auth". Any other opcode throws IllegalArgumentException, so this switch
     * must list every opcode the newer dispatch path accepts.
     */
    private static AuthenticationRequest getAuthenticationRequest(int opcode, String type, String authInfo) {
        sdkLog.i(TAG, "getAuthenticationRequest");
        String name;
        switch (opcode) {
            case 32:
            case 33:
            case 39:
            case 12288:
            case 12289:
            case 12294:
                name = "authentication_saas_bind";
                break;
            case 34:
            case 35:
            case 40:
            case 12290:
            case 12291:
            case 12295:
                name = "authentication_saas_auth";
                break;
            case 36:
            case 37:
            case 41:
            case 12292:
            case 12293:
            case 12296:
                name = "authentication_saas_unbind";
                break;
            default:
                sdkLog.e(TAG, "getAuthenticationRequest - Not supported operation [ Hex : " + Integer.toString(opcode, 16) + "]");
                throw new IllegalArgumentException("Not supported operation");
        }
        AuthenticationRequest authenticationRequest = AuthenticationRequest.newBuilder(name, type, authInfo).build();
        return authenticationRequest;
    }

    /**
     * Non-channel prepare or one-step request, passing null channel info to the shared builder.
     */
    private static void saasPrepareRequest(Context context, int opcode, String authArgsJson, String type, IPassAuthenticateCallback callback) {
        sdkLog.i(TAG, "saasPrepareRequest");
        doPrepareRequest(context, opcode, null, authArgsJson, type, callback);
    }

    /**
     * Unwraps the channel arguments, sends the channel id and secret as ChannelInfo, and passes
     * only the inner authentication arguments on. A parse failure ends the call silently.
     */
    private static void saasChannelPrepareRequest(Context context, int opcode, String authArgsJson, String type, IPassAuthenticateCallback callback) {
        sdkLog.i(TAG, "saasChannelPrepareRequest");
        ChannelAuthenticateArgs channelAuthenticateArgs;
        try {
            channelAuthenticateArgs = ChannelAuthenticateArgs.fromJson(authArgsJson);
        } catch (Exception e) {
            sdkLog.e(TAG, "saasChannelPrepareRequest - Json fail");
            e.printStackTrace();
            return;
        }
        doPrepareRequest(context, opcode, ChannelInfo.newBuilder(channelAuthenticateArgs.getChannelId(), channelAuthenticateArgs.getChannelSecret()).build(), channelAuthenticateArgs.getAuthenticateArgs().toJson(), type, callback);
    }

    /**
     * Post step for non-channel flows. It needs the pair stored by AuthPrepareCallback for
     * mCallingUid; without it the call ends and the listener receives nothing.
     */
    private static void saasPostRequest(Context context, int opcode, byte[] reqJson, IPassListener listener) {
        sdkLog.i(TAG, "saasPostRequest");
        Pair<String, String> samsungPassResponseJson = getSamsungPassResponseJson(mCallingUid);
        if (samsungPassResponseJson == null) {
            sdkLog.e(TAG, "saasPostRequest - the response of prepare is null!");
            return;
        }
        // first is the stored prepare response, from which doPostRequest extracts the pre-token;
        // second is the original argument JSON.
        doPostRequest(context, opcode, null, samsungPassResponseJson.first, samsungPassResponseJson.second, reqJson, listener);
    }

    /**
     * Post step for channel flows. The stored second value is the full channel JSON, because the
     * prepare callback for channel opcodes was built with it, so it parses as
     * ChannelAuthenticateArgs here.
     */
    private static void saasChannelPostRequest(Context context, int opcode, byte[] reqJson, IPassListener listener) {
        sdkLog.i(TAG, "saasChannelPostRequest");
        Pair<String, String> samsungPassResponseJson = getSamsungPassResponseJson(mCallingUid);
        if (samsungPassResponseJson == null) {
            sdkLog.e(TAG, "saasChannelPostRequest - the response of prepare is null!");
            return;
        }
        ChannelAuthenticateArgs channelAuthenticateArgs;
        try {
            channelAuthenticateArgs = ChannelAuthenticateArgs.fromJson(samsungPassResponseJson.second);
        } catch (Exception e) {
            sdkLog.e(TAG, "saasChannelPostRequest - Json fail");
            e.printStackTrace();
            return;
        }
        doPostRequest(context, opcode, ChannelInfo.newBuilder(channelAuthenticateArgs.getChannelId(), channelAuthenticateArgs.getChannelSecret()).build(), samsungPassResponseJson.first, channelAuthenticateArgs.getAuthenticateArgs().toJson(), reqJson, listener);
    }

    /**
     * Builds a "prepare" or "type_all" authentication request: it parses the arguments, wraps them
     * with optional channel info and additional data into SaasPreInfo, names the request by
     * opcode, and sends it asynchronously. The reply arrives through the given callback; a parse
     * failure of the arguments ends the call silently.
     */
    private static void doPrepareRequest(Context context, int opcode, ChannelInfo channelInfo, String authArgsJson, String type, IPassAuthenticateCallback callback) {
        sdkLog.i(TAG, "doPrepareRequest");

        AuthenticateArgs authArgs;
        try {
            authArgs = AuthenticateArgs.fromJson(authArgsJson);
        } catch (Exception e) {
            sdkLog.e(TAG, "doPrepareRequest - Json fail[1]");
            e.printStackTrace();
            return;
        }

        AuthenticationInfo authenticationInfo = getAuthenticationInfo(authArgs);

        AdditionalData additionalData;
        try {
            // Missing additional data is skipped, and unparsable additional data is dropped
            // without stopping the request.
            additionalData = authArgs.getAdditionalData() == null ? null : AdditionalData.fromJson(authArgs.getAdditionalData());
        } catch (Exception e) {
            sdkLog.e(TAG, "doPrepareRequest - Json fail[2]");
            e.printStackTrace();
            additionalData = null;
        }

        String authenticationInfoJson = SaasPreInfo.newBuilder(channelInfo, authenticationInfo).setAdditionalData(additionalData).build().toJson();

        // May throw IllegalArgumentException for an unknown opcode, which is not caught here.
        AuthenticationRequest authenticationRequest = getAuthenticationRequest(opcode, type, authenticationInfoJson);
        RpInfo rpInfo = RpInfo.newBuilder(authArgs.getAppId(), authArgs.getAppVer(), context.getPackageName()).build();
        SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_authentication", authenticationRequest.toJson(), rpInfo).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
        try {
            // The boolean only tells whether the request was accepted; it is logged and not acted
            // on.
            boolean ret = PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, callback);
            sdkLog.i(TAG, "doPrepareRequest : " + ret);
        } catch (Exception e) {
            sdkLog.e(TAG, "doPrepareRequest is invalid");
            e.printStackTrace();
        }
    }

    /**
     * Builds a "type_post" request from the stored prepare response and the caller's new request
     * bytes. The pre-token is taken from the prepare result, so the post can only proceed after a
     * successful prepare. The reply goes to a new AuthPostCallback with the same argument JSON.
     */
    private static void doPostRequest(Context context, int opcode, ChannelInfo channelInfo, String responseJson, String authArgsJson, byte[] reqJson, IPassListener listener) {

        sdkLog.i(TAG, "doPostRequest");

        AuthenticateArgs authenticateArgs;
        AuthenticationInfo authenticationInfo;
        PrepareAuthResult prepareAuthResult;
        try {
            authenticateArgs = AuthenticateArgs.fromJson(authArgsJson);
            authenticationInfo = getAuthenticationInfo(authenticateArgs);
            AuthenticationResponse authenticationResponse = AuthenticationResponse.fromJson(SamsungPassResponse.fromJson(responseJson).getResult());
            // An invalid stored response ends the call silently, with no result for the listener.
            if (authenticationResponse == null) {
                sdkLog.e(TAG, "doPostRequest - the result of SamsungPassResponse is invalid.");
                return;
            }

            prepareAuthResult = PrepareAuthResult.fromJson(authenticationResponse.getAuthenticationResult());
        } catch (Exception e) {
            sdkLog.e(TAG, "doPostRequest - Json fail[1]");
            e.printStackTrace();
            return;
        }

        AdditionalData additionalData;
        try {
            additionalData = authenticateArgs.getAdditionalData() == null ? null : AdditionalData.fromJson(authenticateArgs.getAdditionalData());
        } catch (Exception e) {
            sdkLog.e(TAG, "doPostRequest - Json fail[2]");
            e.printStackTrace();
            additionalData = null;
        }

        // The pre-token from the prepare step and the caller's reqJson travel together in
        // SaasPostInfo.
        String authenticationInfoJson =
                SaasPostInfo.newBuilder(channelInfo, authenticationInfo, prepareAuthResult.getPreToken(), reqJson).setAdditionalData(additionalData).build().toJson();

        AuthenticationRequest authenticationRequest = getAuthenticationRequest(opcode, "type_post", authenticationInfoJson);
        RpInfo rpInfo = RpInfo.newBuilder(authenticateArgs.getAppId(), authenticateArgs.getAppVer(), context.getPackageName()).build();
        SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder("operation_authentication", authenticationRequest.toJson(), rpInfo).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
        try {
            boolean ret = PassConnector.getInstance().getPass(context).getPassAuthenticate().samsungPassRequest(intent, new AuthPostCallback(opcode, authArgsJson, listener));
            sdkLog.i(TAG, "doPostRequest : " + ret);
        } catch (Exception e) {
            sdkLog.e(TAG, "doPostRequest - Json fail[3]");
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the app info from the stored prepare arguments of mCallingUid plus the current
     * package name. Returns null when no pair is stored or its arguments do not parse.
     */
    private static RpInfo getRpInfo(Context context) {
        Pair<String, String> samsungPassResponseJson = getSamsungPassResponseJson(mCallingUid);
        if (samsungPassResponseJson == null) {
            sdkLog.e(TAG, "getRpInfo - the response of prepare is null!");
            return null;
        }

        AuthenticateArgs authArgs;
        try {
            authArgs = AuthenticateArgs.fromJson(samsungPassResponseJson.second);
        } catch (Exception e) {
            sdkLog.e(TAG, "getRpInfo - Json fail");
            e.printStackTrace();
            return null;
        }
        return RpInfo.newBuilder(authArgs.getAppId(), authArgs.getAppVer(), context.getPackageName()).build();
    }

    /**
     * The previous pair for this uid is replaced, so only the latest prepare is kept per uid.
     */
    private static synchronized void setSamsungPassResponseJson(int callingUid, String samsungPassResponseJson, String authArgsJson) {
        sdkLog.i(TAG, "setSamsungPassResponseJson - callingUid : " + callingUid);
        mPrepareSamsungPassResponseJsonMap.put(callingUid, Pair.create(samsungPassResponseJson, authArgsJson));
    }

    private static synchronized Pair<String, String> getSamsungPassResponseJson(int callingUid) {
        sdkLog.i(TAG, "getSamsungPassResponseJson - callingUid : " + callingUid);
        return mPrepareSamsungPassResponseJsonMap.get(callingUid);
    }

    /**
     * Replaces any token stored earlier for the same uid.
     */
    private static synchronized void setCertificationTokenJson(int callingUid, String certificationTokenJson) {
        sdkLog.i(TAG, "setCertificationTokenJson - callingUid : " + callingUid);
        mCertificationTokenJsonMap.put(callingUid, certificationTokenJson);
    }

    /**
     * Turns a missing or empty token into "", so callers test with TextUtils.isEmpty instead of a
     * null check.
     */
    private static synchronized String getCertificationTokenJson(int callingUid) {
        sdkLog.i(TAG, "getCertificationTokenJson - callingUid : " + callingUid);
        String certificationTokenJson = mCertificationTokenJsonMap.get(callingUid);
        if (TextUtils.isEmpty(certificationTokenJson)) {
            sdkLog.e(TAG, "getCertificationTokenJson - CertificationToken is null");
            return "";
        }
        return certificationTokenJson;
    }

    /**
     * Replaces any challenge stored earlier for the same uid.
     */
    private static synchronized void setChallenge(int callingUid, byte[] value) {
        sdkLog.i(TAG, "setChallenge - callingUid : " + callingUid);
        mChallengeMap.put(callingUid, value);
    }

    /**
     * Returns null when no prepare step has stored a challenge for this uid.
     */
    private static synchronized byte[] getChallenge(int callingUid) {
        sdkLog.i(TAG, "getChallenge - callingUid : " + callingUid);
        return mChallengeMap.get(callingUid);
    }
}
