/*
 * Exposes the SDK's public calls as a singleton facade over the static ProcessPass methods, with
 * the caller's context held in one shared weak reference. Each method logs a short trace tag and
 * checks its arguments through checkArgument. Some methods also gate on the installed framework
 * version, then forward the current context and arguments to ProcessPass. getInstance must run
 * before any instance method, because every instance method reads the static mContext that only
 * getInstance assigns. The authenticate, bind, unbind, prepareFor, simple log-in and TID calls all
 * go through ProcessPass.svcAuthOperation with an integer operation code, an optional JSON string
 * and an optional byte array. When a version gate fails, the listener gets ErrorCode.UNKNOWN_ERROR
 * at once and ProcessPass is never reached.
 */
package com.samsung.android.authfw.pass.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.ChannelAuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.OcspAdditionalData;
import com.samsung.android.authfw.pass.common.args.SimpleLogInAuthArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInTransactionArgs;
import com.samsung.android.authfw.pass.common.args.TidAppAuthArgs;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;
import com.samsung.android.authfw.pass.sdk.listener.AuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.BindListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpIssueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpOcspVerifyListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpReissueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpRevokeCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpUpdateCertListener;
import com.samsung.android.authfw.pass.sdk.listener.DSVRawDataListener;
import com.samsung.android.authfw.pass.sdk.listener.PassUpdateCompleteListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForAuthenticateListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForBindListener;
import com.samsung.android.authfw.pass.sdk.listener.PrepareForUnbindListener;
import com.samsung.android.authfw.pass.sdk.listener.SAConfirmListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInTransactionListener;
import com.samsung.android.authfw.pass.sdk.listener.TidAuthListener;
import com.samsung.android.authfw.pass.sdk.listener.UnbindListener;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import java.lang.ref.WeakReference;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

public class PassService {
    /**
     * Log tag for every sdkLog call in this class. Messages carry short codes, authenticator types
     * and payload lengths, never the payload bytes themselves.
     */
    private static final String TAG = "PassService";

    /**
     * Created lazily by the first getInstance call and returned by every later one. It holds no
     * fields of its own; all per-call state comes from the static mContext.
     */
    private static PassService INSTANCE;
    /**
     * Static and shared by every caller. Each getInstance call replaces it, so all methods act on
     * the context from the most recent getInstance. Being a WeakReference, get() returns null once
     * that context has been garbage-collected, and that value is forwarded unchanged to
     * ProcessPass.
     */
    private static WeakReference<Context> mContext;

    /**
     * Rebinds the shared context on every call, even when the instance already exists. A second
     * caller passing a different Context therefore changes the context the first caller's later
     * calls use.
     */
    public static PassService getInstance(Context context) {
        // Validated before the assignment below, so a null context is rejected and never replaces
        // a previously stored one.
        checkArgument(context != null, "context is invalid");
        mContext = new WeakReference<>(context);
        if (INSTANCE == null) {
            INSTANCE = new PassService();
        }
        return INSTANCE;
    }

    /**
     * Static, so it needs neither getInstance nor mContext: it launches the store page through the
     * given activity. Any exception from building or starting the intent is logged and swallowed,
     * so the caller gets no failure signal.
     */
    public static void updateSamsungPass(Activity activity) {
        sdkLog.i(TAG, "USP");
        checkArgument(activity != null, "activity is invalid");
        try {
            Intent i = new Intent();
            i.setData(Uri.parse("samsungapps://ProductDetail/com.samsung.android.samsungpass"));
            i.putExtra("type", "cover");
            // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12 (HONEYCOMB_MR1) on, so older
            // releases get just the new-task and clear-top flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                i.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Runs inside the try, so a missing handler for the URI ends in the catch below rather
            // than propagating to the caller.
            activity.startActivity(i);
        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Deprecated
    public void activateLicense(ActivateLicenseListener listener) {
        sdkLog.i(TAG, "AL");
        checkArgument(listener != null, "ActivateLicenseListener is invalid");

        // Unlike the newer calls there is no version gate here; the listener goes straight to
        // ProcessPass.
        ProcessPass.activateLicense(mContext.get(), 5, listener);
    }

    public void authenticate(AuthenticateArgs args, AuthenticateListener listener) {
        // The bracketed number in the tag matches the operation code passed to svcAuthOperation
        // below. The same pattern applies to every SA, SB, SU, AC and TID tag in this class, which
        // lets a log line be matched to its dispatch.
        sdkLog.i(TAG, "SA[40]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "AuthenticateListener is invalid");

        // Gate for the JSON-argument authenticate. On an older framework the listener receives
        // UNKNOWN_ERROR with a null result, and no operation is started.
        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20004)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        // Sends the arguments only as JSON. The byte-array slot is null because this flow carries
        // no raw data.
        ProcessPass.svcAuthOperation(mContext.get(), 40, listener, args.toJson(), null);
    }

    /**
     * Raw-data authenticate. It has no version gate and takes its authenticator from the authType
     * string instead of from an AuthenticateArgs object.
     */
    public void authenticate(String authType, AuthenticateListener listener, byte[] authData) {
        sdkLog.i(TAG, "SA[35]");
        checkArgument(AuthenticatorType.contains(authType), "AuthenticatorType is invalid");
        checkArgument(listener != null, "AuthenticateListener is invalid");

        // Only the length is logged. For example, a 64-byte authData logs "<authType> : l64", and
        // a null array logs "<authType> : ln".
        sdkLog.i(TAG, authType + " : " + (authData == null ? "ln" : "l" + authData.length));

        // Records the authenticator type with ProcessPass before the dispatch on the next line.
        // Every overload that takes an explicit authType keeps this order.
        ProcessPass.setAuthenticatorType(mContext.get(), authType);
        ProcessPass.svcAuthOperation(mContext.get(), 35, listener, null, authData);
    }

    /**
     * Channel variant of the JSON authenticate. It needs a non-empty channel id and secret, and is
     * gated on V40000 rather than V20004.
     */
    public void authenticate(final String channelId, final String channelSecret, final String authType
                             , final AuthenticateArgs args, final AuthenticateListener listener) {
        sdkLog.i(TAG, "SA[12295]");
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(AuthenticatorType.contains(authType), "AuthenticatorType is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "AuthenticateListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V40000)) {
            sdkLog.w(TAG, "authenticate - fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        // Wraps the caller's args together with the channel credentials, so the single JSON string
        // sent below carries all three.
        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.setAuthenticatorType(mContext.get(), authType);
        ProcessPass.svcAuthOperation(mContext.get(), 12295, listener, channelAuthenticateArgs.toJson(),
                                     null);
    }

    /**
     * Channel variant of the raw-data authenticate, gated on V20010. authData is optional and goes
     * in the byte-array slot.
     */
    public void authenticate(final String channelId, final String channelSecret, final String authType
                             , final AuthenticateListener listener, final byte[] authData) {
        sdkLog.i(TAG, "SA[12291]");
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(AuthenticatorType.contains(authType), "AuthenticatorType is invalid");
        checkArgument(listener != null, "AuthenticateListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        sdkLog.i(TAG, authType + " : " + (authData == null ? "ln" : "l" + authData.length));

        // Built with null args, so the JSON holds only the channel id and secret. The
        // authentication payload travels separately as authData.
        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, null).build();

        ProcessPass.setAuthenticatorType(mContext.get(), authType);
        ProcessPass.svcAuthOperation(mContext.get(), 12291, listener, channelAuthenticateArgs.toJson()
                                     , authData);
    }

    /**
     * Same shape as the raw-data authenticate, but with its own operation code and no version
     * gate. The digest is passed as the byte payload with no JSON.
     */
    public void authenticateCmpSignature(String authType, AuthenticateListener listener, byte[] digest) {
        sdkLog.i(TAG, "SA[38]");
        checkArgument(AuthenticatorType.contains(authType), "AuthenticatorType is invalid");
        checkArgument(listener != null, "AuthenticateListener is invalid");

        sdkLog.i(TAG, authType + " : " + (digest == null ? "ln" : "l" + digest.length));

        ProcessPass.setAuthenticatorType(mContext.get(), authType);
        ProcessPass.svcAuthOperation(mContext.get(), 38, listener, null, digest);
    }

    /**
     * JSON bind, gated on V20004 like the JSON authenticate and unbind. Failure is reported
     * through listener.onFinished(UNKNOWN_ERROR, null).
     */
    public void bind(AuthenticateArgs args, BindListener listener) {
        sdkLog.i(TAG, "SB[39]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "BindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20004)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        ProcessPass.svcAuthOperation(mContext.get(), 39, listener, args.toJson(), null);
    }

    /**
     * Raw-data bind. It has no version gate and sets no authenticator type; storedData may be null
     * and is forwarded as is.
     */
    public void bind(BindListener listener, byte[] storedData) {
        sdkLog.i(TAG, "SB[33]");
        checkArgument(listener != null, "BindListener is invalid");

        sdkLog.i(TAG, (storedData == null ? "ln" : "l" + storedData.length));

        ProcessPass.svcAuthOperation(mContext.get(), 33, listener, null, storedData);
    }

    /**
     * Channel JSON bind, gated on V40000. The JSON combines the channel credentials with args.
     */
    public void bind(final String channelId, final String channelSecret, final AuthenticateArgs args
                     , final BindListener listener) {
        sdkLog.i(TAG, "SB[12294]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "BindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V40000)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.svcAuthOperation(mContext.get(), 12294, listener, channelAuthenticateArgs.toJson(), null);
    }

    /**
     * Channel raw-data bind, gated on V20010. Its channel args are built without an
     * AuthenticateArgs, so only the credentials reach the JSON.
     */
    public void bind(final String channelId, final String channelSecret, final BindListener listener
                     , final byte[] storedData) {
        sdkLog.i(TAG, "SB[12289]");
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(listener != null, "BindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, null).build();

        sdkLog.i(TAG, (storedData == null ? "ln" : "l" + storedData.length));
        ProcessPass.svcAuthOperation(mContext.get(), 12289, listener, channelAuthenticateArgs.toJson(),
                                     storedData);
    }

    /**
     * Checks only the listener, then hands off to ProcessPass with the current context, without
     * any version gate.
     */
    public void confirmSamsungAccount(SAConfirmListener listener) {
        sdkLog.i(TAG, "CSA");
        checkArgument(listener != null, "SAConfirmListener is invalid");

        ProcessPass.confirmSamsungAccount(mContext.get(), listener);
    }

    /**
     * Synchronous and gate-free. Only certificate is checked; data and args are forwarded as
     * given, and ProcessPass's result is returned unchanged.
     */
    public byte[] continuousSign(byte[] data, X509Certificate certificate, AuthenticateArgs args) {
        sdkLog.i(TAG, "CSI");
        checkArgument(certificate != null, "certificate is invalid");

        return ProcessPass.continuousSign(mContext.get(), data, certificate, args);
    }

    /**
     * Deletes without a magic code: ProcessPass receives null in the magicCode slot.
     */
    public boolean deleteCertificate(X509Certificate certificate) {
        sdkLog.i(TAG, "DCERT");
        checkArgument(certificate != null, "certificate is invalid");

        return ProcessPass.deleteCertificate(mContext.get(), certificate, null);
    }

    /**
     * Requires a non-null magicCode, but an empty array passes here. The issue, reissue, revoke
     * and update overloads, by contrast, also reject a zero-length code.
     */
    public boolean deleteCertificate(X509Certificate certificate, byte[] magicCode) {
        sdkLog.i(TAG, "DCERT-M");
        checkArgument(certificate != null, "certificate is invalid");
        checkArgument(magicCode != null, "magicCode is invalid");

        return ProcessPass.deleteCertificate(mContext.get(), certificate, magicCode);
    }

    /**
     * Never reaches ProcessPass: it only logs a warning and returns false, whatever the current
     * state.
     */
    public boolean discardSignPermission() {
        sdkLog.w(TAG, "discardSignPermission() is deprecated. Please use 'boolean discardSignPermission(AuthenticateArgs)' API instead.");

        return false;
    }

    /**
     * args is not checked and may be null when it reaches ProcessPass.
     */
    public boolean discardSignPermission(AuthenticateArgs args) {
        sdkLog.i(TAG, "DSP-A");

        return ProcessPass.discardSignPermission(mContext.get(), args);
    }

    /**
     * The filter is forwarded without a null check. The list comes straight from ProcessPass.
     */
    public List<SCertificate> getCertificate(CertificateUtil.CertificateFilter filter) {
        sdkLog.i(TAG, "GCERT");

        return ProcessPass.getCertificate(mContext.get(), filter);
    }

    /**
     * The returned byte array comes straight from ProcessPass.generateChallenge for the current
     * context.
     */
    public byte[] getChallenge() {
        sdkLog.i(TAG, "GC");

        return ProcessPass.generateChallenge(mContext.get());
    }

    public List<String> getEnabledAuthenticators() {
        sdkLog.i(TAG, "ESA");

        return ProcessPass.getEnabledAuthenticators(mContext.get());
    }

    public String getLatestSubjectDN() {
        sdkLog.i(TAG, "GLSubDN");

        return ProcessPass.getLatestSubjectDN(mContext.get());
    }

    public String getLibDigests() {
        sdkLog.i(TAG, "GLD");

        return ProcessPass.getLibDigests(mContext.get());
    }

    public byte[] getRValue(X509Certificate certificate) {
        sdkLog.i(TAG, "GRV");
        checkArgument(certificate != null, "certificate is invalid");

        return ProcessPass.getRValue(mContext.get(), certificate);
    }

    /**
     * ProcessPass's raw state value is passed through PassStatus.getStatus before it is returned.
     * Callers therefore see the mapped status, not the raw value.
     */
    public int getState() {
        sdkLog.i(TAG, "GS");

        return PassStatus.getStatus(ProcessPass.getState(mContext.get()));
    }

    public List<String> getSupportedAuthenticators() {
        sdkLog.i(TAG, "GSA");

        return ProcessPass.getSupportedAuthenticators(mContext.get());
    }

    public int getVersion() {
        sdkLog.i(TAG, "GV");

        return ProcessPass.getVersion(mContext.get());
    }

    @Deprecated
    public boolean hasPassLicense() {
        sdkLog.i(TAG, "HPL");

        return ProcessPass.hasPassLicense(mContext.get());
    }

    /**
     * Synchronous counterpart of the version gate. On an older framework it returns
     * ErrorCode.UNKNOWN_ERROR as the int result instead of calling a listener.
     */
    public int initDSV() {
        sdkLog.i(TAG, "InitDSV");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20008)) {
            sdkLog.w(TAG, "fw not support api - need update");
            return ErrorCode.UNKNOWN_ERROR;
        }

        return ProcessPass.initDSV(mContext.get());
    }

    public void initialize() {
        sdkLog.i(TAG, "INIT");

        ProcessPass.initialize(mContext.get());
    }

    /**
     * Validates authType against AuthenticatorType first, so an unknown string fails the check
     * instead of simply returning false. It then tests membership in the enabled list fetched
     * fresh from ProcessPass on each call.
     */
    public boolean isEnabledAuthenticator(String authType) {
        sdkLog.i(TAG, "IEA");
        checkArgument(AuthenticatorType.contains(authType), "authenticatorType is invalid");

        return ProcessPass.getEnabledAuthenticators(mContext.get()).contains(authType);
    }

    /**
     * Same pattern as isEnabledAuthenticator, but against the supported list. A type can be
     * supported without being enabled.
     */
    public boolean isSupportedAuthenticator(String authType) {
        sdkLog.i(TAG, "ISA");
        checkArgument(AuthenticatorType.contains(authType), "authenticatorType is invalid");

        return ProcessPass.getSupportedAuthenticators(mContext.get()).contains(authType);
    }

    /**
     * algorithm, refNumber and address must be non-empty. authCode is not checked and timeout is
     * not range-checked, and magicCode is forwarded as null.
     */
    public void issueCertificate(CmpIssueCertListener listener, String algorithm, String refNumber
                                 , String authCode, int timeout, String address) {
        sdkLog.i(TAG, "ICERT");
        checkArgument(listener != null, "CmpIssueCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(refNumber != null && refNumber.length() != 0, "refNumber is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");

        ProcessPass.issueCertificate(mContext.get(), listener, algorithm, refNumber, authCode, timeout, address, null);
    }

    /**
     * Same as the overload above, plus a magicCode that must be non-null and non-empty before it
     * reaches ProcessPass.
     */
    public void issueCertificate(CmpIssueCertListener listener, String algorithm, String refNumber
                                 , String authCode, int timeout, String address, byte[] magicCode) {
        sdkLog.i(TAG, "ICERT-M");
        checkArgument(listener != null, "CmpIssueCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(refNumber != null && refNumber.length() != 0, "refNumber is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");
        checkArgument(magicCode != null && magicCode.length != 0, "magicCode is invalid");

        ProcessPass.issueCertificate(mContext.get(), listener, algorithm, refNumber, authCode, timeout, address, magicCode);
    }

    /**
     * The signed bytes and the OCSP address must be non-empty. The additional data object is
     * optional and forwarded as given.
     */
    public void ocspVerify(CmpOcspVerifyListener listener, byte[] bytes, int timeout, String address
                           , OcspAdditionalData data) {
        sdkLog.i(TAG, "OV");
        checkArgument(listener != null, "CmpOcspVerifyListener is invalid");
        checkArgument(bytes != null && bytes.length != 0, "p7SignedData is invalid");
        checkArgument(address != null && address.length() != 0, "ocspAddress is invalid");

        ProcessPass.ocspVerify(mContext.get(), listener, bytes, timeout, address, data);
    }

    /**
     * Gated on V20008; when the gate fails the listener receives UNKNOWN_ERROR with a null result.
     */
    public void openDSVInputView(DSVRawDataListener listener, AuthenticateArgs args) {
        sdkLog.i(TAG, "ODIV");
        checkArgument(listener != null, "DSVRawDataListener is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20008)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        ProcessPass.openDSVInputView(mContext.get(), listener, args);
    }

    public void openDSVInputView(DSVRawDataListener listener, AuthenticateArgs args, String cmd) {
        sdkLog.i(TAG, "ODIV");
        checkArgument(listener != null, "DSVRawDataListener is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(cmd != null, "Package name is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20008)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        ProcessPass.openDSVInputView(mContext.get(), listener, args);
    }

    /**
     * Signs with an authenticator chosen by bioType. The certificate slot is null and the detached
     * flag is false.
     */
    public byte[] p7Sign(byte[] data, String bioType) {
        sdkLog.i(TAG, "P7S-A");
        checkArgument(bioType != null, "authenticator is invalid");

        return ProcessPass.p7Sign(mContext.get(), data, null, bioType, false);
    }

    /**
     * Certificate-selected signing. The bioType slot is null and detached defaults to false.
     */
    public byte[] p7Sign(byte[] data, X509Certificate certificate) {
        sdkLog.i(TAG, "P7S-C");
        checkArgument(certificate != null, "certificate is invalid");

        return ProcessPass.p7Sign(mContext.get(), data, certificate, null, false);
    }

    /**
     * Like the two-argument certificate overload, but the caller chooses detached; passing false
     * matches that overload exactly.
     */
    public byte[] p7Sign(byte[] data, X509Certificate certificate, boolean detached) {
        sdkLog.i(TAG, "P7S-D");
        checkArgument(certificate != null, "certificate is invalid");

        return ProcessPass.p7Sign(mContext.get(), data, certificate, null, detached);
    }

    /**
     * Verifies without separate content, forwarding null in the content slot. Only the signed data
     * is checked.
     */
    public byte[] p7Verify(byte[] data) {
        sdkLog.i(TAG, "P7V");
        checkArgument(data != null, "p7SignedData is invalid");

        return ProcessPass.p7Verify(mContext.get(), data, null);
    }

    /**
     * content is optional here; null makes this identical to the one-argument overload.
     */
    public byte[] p7Verify(byte[] data, byte[] content) {
        sdkLog.i(TAG, "P7V");
        checkArgument(data != null, "p7SignedData is invalid");

        return ProcessPass.p7Verify(mContext.get(), data, content);
    }

    /**
     * JSON prepare step for authentication. It has no version gate, unlike the channel variant
     * below.
     */
    public void prepareForAuthenticate(AuthenticateArgs args, PrepareForAuthenticateListener listener) {
        sdkLog.i(TAG, "SA[34]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "PrepareForAuthenticateListener is invalid");

        ProcessPass.svcAuthOperation(mContext.get(), 34, listener, args.toJson(), null);
    }

    /**
     * Channel prepare, gated on V20010. This listener's onFinished takes only an error code, so
     * the failure path passes a single argument.
     */
    public void prepareForAuthenticate(final String channelId, final String channelSecret
                                       , final AuthenticateArgs args,
                                       final PrepareForAuthenticateListener listener) {
        sdkLog.i(TAG, "SA[12290]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "PrepareForAuthenticateListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.svcAuthOperation(mContext.get(), 12290, listener
                                     , channelAuthenticateArgs.toJson(), null);
    }

    /**
     * JSON prepare step for binding, without a version gate.
     */
    public void prepareForBind(AuthenticateArgs args, PrepareForBindListener listener) {
        sdkLog.i(TAG, "SB[32]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "PrepareForBindListener is invalid");

        ProcessPass.svcAuthOperation(mContext.get(), 32, listener, args.toJson(), null);
    }

    /**
     * Channel prepare for binding, gated on V20010. Failure is reported through the
     * single-argument onFinished.
     */
    public void prepareForBind(final String channelId, final String channelSecret, final AuthenticateArgs args
                               , final PrepareForBindListener listener) {
        sdkLog.i(TAG, "SB[12288]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "BindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.svcAuthOperation(mContext.get(), 12288, listener, channelAuthenticateArgs.toJson()
                                     , null);
    }

    /**
     * TID prepare, gated on V20009. It sends the TidAppAuthArgs JSON with no raw payload.
     */
    public void prepareForTidAppAuth(TidAppAuthArgs args, PrepareForAuthenticateListener listener) {
        sdkLog.i(TAG, "TID[8226]");
        checkArgument(args != null, "TidAppAuthArgs is invalid");
        checkArgument(listener != null, "PrepareForAuthenticateListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20009)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR);
            return;
        }

        ProcessPass.svcAuthOperation(mContext.get(), 8226, listener, args.toJson(), null);
    }

    /**
     * JSON prepare step for unbinding, without a version gate.
     */
    public void prepareForUnbind(AuthenticateArgs args, PrepareForUnbindListener listener) {
        sdkLog.i(TAG, "SU[36]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "PrepareForUnbindListener is invalid");

        ProcessPass.svcAuthOperation(mContext.get(), 36, listener, args.toJson(), null);
    }

    /**
     * Channel prepare for unbinding, gated on V20010. The JSON combines the credentials with args.
     */
    public void prepareForUnbind(final String channelId, final String channelSecret
                                 , final AuthenticateArgs args, final PrepareForUnbindListener listener) {
        sdkLog.i(TAG, "SU[12292]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "PrepareForUnbindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.svcAuthOperation(mContext.get(), 12292, listener, channelAuthenticateArgs.toJson(),
                                     null);
    }

    /**
     * Validates authType against AuthenticatorType before registering it through ProcessPass.
     */
    public void registerAuthenticator(String authType) {
        sdkLog.i(TAG, "RA");
        checkArgument(AuthenticatorType.contains(authType), "authenticatorType is invalid");

        ProcessPass.registerAuthenticator(mContext.get(), authType);
    }

    /**
     * The extra data is optional. Null or empty data falls back to the one-argument overload,
     * which repeats the type check and logs its own tag.
     */
    public void registerAuthenticator(String authType, byte[] encBCInfoData) {
        sdkLog.i(TAG, "RA with SAC");
        checkArgument(AuthenticatorType.contains(authType), "AuthenticatorType is invalid");

        if (encBCInfoData == null || encBCInfoData.length == 0) {
            sdkLog.i(TAG, "Fallback to RA");
            registerAuthenticator(authType);
        } else {
            ProcessPass.registerAuthenticator(mContext.get(), authType, encBCInfoData);
        }
    }

    /**
     * Wraps the client listener in a one-shot adapter before registering it with
     * AuthFwUpdateChecker. Each call registers a separate adapter.
     */
    public void registerPassFwUpdateCompleteListener(PassUpdateCompleteListener listener) {
        AuthFwUpdateChecker.registerUpdateListener(new AuthFrameworkUpdateListener(listener));
    }

    /**
     * Same argument rules as issueCertificate: algorithm, refNumber and address non-empty,
     * authCode unchecked, magicCode null.
     */
    public void reissueCertificate(CmpReissueCertListener listener, String algorithm, String refNumber
                                   , String authCode, int timeout, String address) {
        sdkLog.i(TAG, "RICERT");
        checkArgument(listener != null, "CmpReissueCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(refNumber != null && refNumber.length() != 0, "refNumber is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");

        ProcessPass.reissueCertificate(mContext.get(), listener, algorithm, refNumber, authCode, timeout, address, null);
    }

    /**
     * Adds a magicCode that must be non-null and non-empty.
     */
    public void reissueCertificate(CmpReissueCertListener listener, String algorithm, String refNumber
                                   , String authCode, int timeout, String address, byte[] magicCode) {
        sdkLog.i(TAG, "RICERT-M");
        checkArgument(listener != null, "CmpReissueCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(refNumber != null && refNumber.length() != 0, "refNumber is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");
        checkArgument(magicCode != null && magicCode.length != 0, "magicCode is invalid");

        ProcessPass.reissueCertificate(mContext.get(), listener, algorithm, refNumber, authCode, timeout, address, magicCode);
    }

    /**
     * Needs a listener, a certificate and a non-empty address; timeout is forwarded without a
     * range check. magicCode is null.
     */
    public void revokeCertificate(CmpRevokeCertListener listener, X509Certificate certificate, int timeout
                                  , String address) {
        sdkLog.i(TAG, "RVCERT-N");
        checkArgument(listener != null, "CmpRevokeCertListener is invalid");
        checkArgument(certificate != null, "certificate is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");

        ProcessPass.revokeCertificate(mContext.get(), listener, certificate, timeout, address, null);
    }

    /**
     * Magic-code variant of revokeCertificate; an empty magicCode is rejected here.
     */
    public void revokeCertificate(CmpRevokeCertListener listener, X509Certificate certificate, int timeout
                                  , String address, byte[] magicCode) {
        sdkLog.i(TAG, "RVCERT-NM");
        checkArgument(listener != null, "CmpRevokeCertListener is invalid");
        checkArgument(certificate != null, "certificate is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");
        checkArgument(magicCode != null && magicCode.length != 0, "magicCode is invalid");

        ProcessPass.revokeCertificate(mContext.get(), listener, certificate, timeout, address, magicCode);
    }

    /**
     * A null or zero-length data array fails the check before ProcessPass is reached. The args
     * slot is null. SignatureException from ProcessPass propagates to the caller.
     */
    public byte[] sign(byte[] data) throws SignatureException {
        sdkLog.i(TAG, "SI");
        checkArgument(data != null && data.length != 0, "input is invalid");

        return ProcessPass.sign(mContext.get(), data, null);
    }

    /**
     * Same as sign(data), but args is forwarded as given, including null.
     */
    public byte[] sign(byte[] data, AuthenticateArgs args) throws SignatureException {
        sdkLog.i(TAG, "SI-A");
        checkArgument(data != null && data.length != 0, "input is invalid");

        return ProcessPass.sign(mContext.get(), data, args);
    }

    /**
     * Simple log-in authentication, gated on V20002. Both the authenticator type and the raw
     * payload come from args rather than from separate parameters.
     */
    public void simpleLogInAuthenticate(SimpleLogInAuthArgs args, SimpleLogInListener listener) {
        sdkLog.i(TAG, "AC[4099]");
        checkArgument(args != null, "SimpleLogInAuthArgs is invalid");
        checkArgument(listener != null, "SimpleLogInListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20002)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        // getWrappedData() is read twice here and once more in the dispatch. A null wrapped
        // payload logs "ln" and is forwarded as null.
        sdkLog.i(TAG, args.getAuthenticator() + " : " + (args.getWrappedData() == null ? "ln" : "l" + args.getWrappedData().length));

        // Records the type taken from args before dispatching, the same order the
        // explicit-authType overloads keep.
        ProcessPass.setAuthenticatorType(mContext.get(), args.getAuthenticator());
        ProcessPass.svcAuthOperation(mContext.get(), 4099, listener, args.toJson(),
                                     args.getWrappedData());
    }

    /**
     * Gated on V20002. This listener's onFinished takes an error code plus an int and a long, so
     * the failure path passes 0 and 0L.
     */
    public void simpleLogInTransaction(SimpleLogInTransactionArgs args, SimpleLogInTransactionListener listener) {
        sdkLog.i(TAG, "AC[4098]");
        checkArgument(args != null, "SimpleLogInTransactionArgs is invalid");
        checkArgument(listener != null, "SimpleLogInTransactionListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20002)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, 0, 0L);
            return;
        }

        ProcessPass.svcAuthOperation(mContext.get(), 4098, listener, args.toJson(), null);
    }

    /**
     * TID authentication, gated on V20009. The authenticator type is read from args, and authData
     * is optional.
     */
    public void tidAppAuthenticate(TidAppAuthArgs args, TidAuthListener listener, byte[] authData) {
        sdkLog.i(TAG, "TID[8227]");
        checkArgument(args != null, "TidAppAuthArgs is invalid");
        checkArgument(listener != null, "TidAuthListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20009)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        sdkLog.i(TAG, args.getAuthenticator() + " : " + (authData == null ? "ln" : "l" + authData.length));

        ProcessPass.setAuthenticatorType(mContext.get(), args.getAuthenticator());
        ProcessPass.svcAuthOperation(mContext.get(), 8227, listener, args.toJson(), authData);
    }

    /**
     * JSON unbind, gated on V20004 like the JSON authenticate and bind.
     */
    public void unbind(AuthenticateArgs args, UnbindListener listener) {
        sdkLog.i(TAG, "SU[41]" + AuthenticatorType.integerValueOf(args.getAuthenticator()));
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "UnbindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20004)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        ProcessPass.svcAuthOperation(mContext.get(), 41, listener, args.toJson(), null);
    }

    /**
     * Raw-data unbind. It has no version gate and sets no type; templateId may be null.
     */
    public void unbind(UnbindListener listener, byte[] templateId) {
        sdkLog.i(TAG, "SU[37]");
        checkArgument(listener != null, "UnbindListener is invalid");

        sdkLog.i(TAG, (templateId == null ? "ln" : "l" + templateId.length));

        ProcessPass.svcAuthOperation(mContext.get(), 37, listener, null, templateId);
    }

    /**
     * Channel JSON unbind, gated on V40000 like the channel JSON authenticate and bind.
     */
    public void unbind(final String channelId, final String channelSecret, final AuthenticateArgs args
                       , final UnbindListener listener) {
        sdkLog.i(TAG, "SU[12296]");
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(args != null, "AuthenticateArgs is invalid");
        checkArgument(listener != null, "UnbindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V40000)) {
            sdkLog.w(TAG, "unbind - fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, args).build();

        ProcessPass.svcAuthOperation(mContext.get(), 12296, listener, channelAuthenticateArgs.toJson(), null);
    }

    /**
     * Channel raw-data unbind, gated on V20010. The channel args carry no AuthenticateArgs, and
     * storedData goes in the byte slot.
     */
    public void unbind(final String channelId, final String channelSecret, UnbindListener listener
                       , byte[] storedData) {
        sdkLog.i(TAG, "SU[12293]");
        checkArgument(!TextUtils.isEmpty(channelId), "channelId is invalid");
        checkArgument(!TextUtils.isEmpty(channelSecret), "channelSecret is invalid");
        checkArgument(listener != null, "UnbindListener is invalid");

        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20010)) {
            sdkLog.w(TAG, "fw not support api - need update");
            listener.onFinished(ErrorCode.UNKNOWN_ERROR, null);
            return;
        }

        final ChannelAuthenticateArgs channelAuthenticateArgs =
            ChannelAuthenticateArgs.newBuilder(channelId, channelSecret, null).build();

        sdkLog.i(TAG, (storedData == null ? "ln" : "l" + storedData.length));

        ProcessPass.svcAuthOperation(mContext.get(), 12293, listener, channelAuthenticateArgs.toJson(),
                                     storedData);
    }

    /**
     * Needs a listener, a non-empty algorithm, a certificate and a non-empty address. magicCode is
     * forwarded as null.
     */
    public void updateCertificate(CmpUpdateCertListener listener, String algorithm
                                  , X509Certificate certificate, String address) {
        sdkLog.i(TAG, "UCERT");
        checkArgument(listener != null, "CmpUpdateCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(certificate != null, "certificate is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");

        ProcessPass.updateCertificate(mContext.get(), listener, algorithm, certificate, address, null);
    }

    /**
     * Magic-code variant of updateCertificate; the code must be non-null and non-empty.
     */
    public void updateCertificate(CmpUpdateCertListener listener, String algorithm
                                  , X509Certificate certificate, String address, byte[] magicCode) {
        sdkLog.i(TAG, "UCERT-M");
        checkArgument(listener != null, "CmpUpdateCertListener is invalid");
        checkArgument(algorithm != null && algorithm.length() != 0, "algorithm is invalid");
        checkArgument(certificate != null, "certificate is invalid");
        checkArgument(address != null && address.length() != 0, "caAddress is invalid");
        checkArgument(magicCode != null && magicCode.length != 0, "magicCode is invalid");

        ProcessPass.updateCertificate(mContext.get(), listener, algorithm, certificate, address, magicCode);
    }

    /**
     * Adapts the checker's callback to the client's PassUpdateCompleteListener. It delivers at
     * most one completion per registration and always on the main thread.
     */
    private static class AuthFrameworkUpdateListener implements AuthFwUpdateChecker.UpdateListener {
        /**
         * Stored without a null check, so the value passed to registerPassFwUpdateCompleteListener
         * is what gets invoked in run().
         */
        private final PassUpdateCompleteListener mUpdateCompleteListener;

        private AuthFrameworkUpdateListener(PassUpdateCompleteListener updateCompleteListener) {
            this.mUpdateCompleteListener = updateCompleteListener;
        }

        @Override
        public void onFinished() {
            // Unregisters this adapter before notifying the client, so a later completion from the
            // checker does not reach this client listener again.
            AuthFwUpdateChecker.removeUpdateListener(this);

            // Posting to the main Looper means the client callback runs on the UI thread whichever
            // thread reports completion. It also runs after onFinished has returned, not inside
            // it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mUpdateCompleteListener.onFinished();
                }
            });
        }
    }
}
