/*
 * Stand-in for the Samsung Pass framework service and Pass app of a device (there is no such
 * device here): an in-process IPassService that keeps the device's Pass state, issues challenges
 * and tokens, binds users with their own keys, holds certificates (issued in the caller's CA by the
 * CA at the host:port the caller gives, over a small JSON protocol, PassCa's: POST
 * {op: issue|update|revoke|ocsp}), and signs with them (PKCS#7 built with spongycastle). The Pass
 * screens (registration, account confirmation, handwriting) finish at once as if the user had
 * completed them. Its partner licence server always refuses: activateLicense answers
 * LICENSE_ERROR (191, licence not activated) and hasPassLicense false, for every licence id. A
 * test registers it with the service manager under "com.samsung.android.pass.IPassService".
 */
package com.samsung.android.authfw.standin;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;

import com.samsung.android.authfw.pass.authenticator.IFaceprintAuthenticateListener;
import com.samsung.android.authfw.pass.authenticator.IFaceprintManager;
import com.samsung.android.authfw.pass.common.PassState;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.ChannelAuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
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
import com.samsung.android.authfw.pass.sdk.v2.message.PrepareAuthResult;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPostInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPreInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.SignRequest;
import com.samsung.android.authfw.pass.service.IPassAuthenticate;
import com.samsung.android.authfw.pass.service.IPassAuthenticateCallback;
import com.samsung.android.authfw.pass.service.ISCloudSyncService;
import com.samsung.android.pass.IPassAuthenticator;
import com.samsung.android.pass.IPassDSVListener;
import com.samsung.android.pass.IPassListener;
import com.samsung.android.pass.IPassService;

import org.json.JSONObject;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PassFrameworkStandIn extends IPassService.Stub {
    /** Result codes this framework sends. */
    public static final int OK = 0;
    public static final int NOT_REGISTERED_USER = 48;
    public static final int CMP_OPERATION_ERROR = 64;
    public static final int VERIFY_FAIL = 66;
    public static final int REVOKED_CERTIFICATE = 67;
    public static final int UNKNOWN_CERTIFICATE = 68;
    public static final int LICENSE_ERROR = 191;
    public static final int UNKNOWN_ERROR = 255;

    private static final String RESPONSE = "key_samsung_pass_response";
    private static final String SIGN_RESPONSE = "key_sign_response";

    private final Context mContext;
    private final int mVersion;
    private long mState;
    private final List<String> mSupported = new ArrayList<>();
    private final List<String> mEnabled = new ArrayList<>();
    private String mPreferred;
    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mDeviceKey;
    private final byte[] mDeviceSecret = new byte[32];

    /** A user bound to Pass: the authenticator and the user's own key. */
    private static final class Binding {
        final String authenticator;
        final KeyPair key;

        Binding(String authenticator, KeyPair key) {
            this.authenticator = authenticator;
            this.key = key;
        }
    }

    /** A prepared operation waiting for its post step. */
    private static final class Pending {
        final String kind;
        final AuthenticateArgs args;
        final byte[] challenge;

        Pending(String kind, AuthenticateArgs args, byte[] challenge) {
            this.kind = kind;
            this.args = args;
            this.challenge = challenge;
        }
    }

    /** A certificate held by Pass with its key. */
    private static final class Held {
        final X509Certificate certificate;
        final PrivateKey key;
        final byte[] rValue;
        final String authenticator;

        Held(X509Certificate certificate, PrivateKey key, byte[] rValue, String authenticator) {
            this.certificate = certificate;
            this.key = key;
            this.rValue = rValue;
            this.authenticator = authenticator;
        }
    }

    private final Map<String, Binding> mBindings = new HashMap<>();
    private final Map<String, Pending> mPending = new HashMap<>();
    private final Map<String, String> mCertificationTokens = new HashMap<>();
    private final Map<String, Boolean> mSignPermission = new HashMap<>();
    private final List<Held> mHeld = new ArrayList<>();
    private final Set<String> mNonces = new HashSet<>();
    private byte[] mLastChallenge;
    private String mLastUser;
    private String mLatestSubjectDN;
    private long mLastSyncTime;
    private int mSyncCount;

    public PassFrameworkStandIn(Context context, int version, long state, String... supportedAuthenticators) {
        mContext = context;
        mVersion = version;
        mState = state;
        mSupported.addAll(Arrays.asList(supportedAuthenticators));
        mRandom.nextBytes(mDeviceSecret);
        mDeviceKey = newKeyPair();
    }

    // ---- helpers ----

    private KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, mRandom);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] sign(PrivateKey key, byte[]... parts) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key);
            for (byte[] p : parts) {
                if (p != null) s.update(p);
            }
            return s.sign();
        } catch (Exception e) {
            return null;
        }
    }

    /** What the Pass biometric prompt hands back for a challenge: its MAC under the device secret. */
    public byte[] wrap(byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mDeviceSecret, "HmacSHA256"));
            return mac.doFinal(challenge == null ? new byte[0] : challenge);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String kindOf(int opcode) {
        switch (opcode) {
            case 32: case 33: case 39: case 12288: case 12289: case 12294:
                return "bind";
            case 34: case 35: case 40: case 12290: case 12291: case 12295:
                return "auth";
            case 36: case 37: case 41: case 12292: case 12293: case 12296:
                return "unbind";
            default:
                return null;
        }
    }

    private static String kindOfCode(String authenticationCode) {
        return authenticationCode.substring(authenticationCode.lastIndexOf('_') + 1);
    }

    private Pending prepare(String kind, AuthenticateArgs args) {
        byte[] challenge = random(32);
        Pending p = new Pending(kind, args, challenge);
        mPending.put(kind, p);
        mLastChallenge = challenge;
        return p;
    }

    /**
     * Finishes a prepared operation. requestData, when given, must be the prompt's wrapping of the
     * challenge. Returns the error code and, on success, the result.
     */
    private Object[] finish(Pending p, byte[] requestData) {
        if (p == null) return new Object[] {22, null};
        mPending.remove(p.kind);
        if (requestData != null && requestData.length > 0 && !Arrays.equals(requestData, wrap(p.challenge))) {
            return new Object[] {VERIFY_FAIL, null};
        }
        String user = p.args.getSvcUserId();
        Binding b = mBindings.get(user);
        if (!"bind".equals(p.kind) && b == null) return new Object[] {NOT_REGISTERED_USER, null};
        AuthenticationResult.Builder r;
        if ("bind".equals(p.kind)) {
            b = new Binding(p.args.getAuthenticator(), newKeyPair());
            mBindings.put(user, b);
            r = AuthenticationResult.newBuilder(b64(sign(b.key.getPrivate(), user.getBytes(), p.challenge)))
                    .setDeviceRootKeyCert(b64(mDeviceKey.getPublic().getEncoded()))
                    .setAccountKeyCert(b64(b.key.getPublic().getEncoded()))
                    .setBindAssertion(b64(sign(mDeviceKey.getPrivate(), b.key.getPublic().getEncoded(), p.challenge)));
        } else {
            r = AuthenticationResult.newBuilder(b64(sign(b.key.getPrivate(), user.getBytes(), p.challenge)));
            if ("unbind".equals(p.kind)) mBindings.remove(user);
        }
        if (!"unbind".equals(p.kind)) {
            String token = new JSONObjectBuilder().put("svcUserId", user).put("token", b64(random(16))).toString();
            mCertificationTokens.put(token, user);
            mSignPermission.put(user, true);
            r.setCertificationToken(token);
        }
        mLastUser = user;
        return new Object[] {OK, r.build()};
    }

    /** A tiny JSON object writer that never throws. */
    private static final class JSONObjectBuilder {
        private final JSONObject o = new JSONObject();

        JSONObjectBuilder put(String k, Object v) {
            try {
                o.put(k, v);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public String toString() {
            return o.toString();
        }
    }

    private static String result(int opcode, int code, String authenticateResult) {
        ResultDataArgs.Builder b = ResultDataArgs.newBuilder(opcode, code);
        if (authenticateResult != null) b.setAuthenticateResult(authenticateResult);
        return b.build().toJson();
    }

    private static String toAuthenticateResult(AuthenticateArgs args, AuthenticationResult r) {
        return AuthenticateResult.newBuilder(args.getSvcUserId(), r.getAuthToken(), args.getAuthenticator())
                .setSvcEventId(args.getSvcEventId()).setDeviceRootKeyCert(r.getDeviceRootKeyCert())
                .setAccountKeyCert(r.getAccountKeyCert()).setBindAssertion(r.getBindAssertion()).build().toJson();
    }

    // ---- state and versions ----

    @Override
    public int getPassVersion() {
        return mVersion;
    }

    @Override
    public long getState() {
        return mState;
    }

    @Override
    public void initialize() {
    }

    @Override
    public List<String> getSupportedAuthenticators() {
        return new ArrayList<>(mSupported);
    }

    @Override
    public List<String> getEnabledAuthenticators() {
        return new ArrayList<>(mEnabled);
    }

    @Override
    public boolean setAuthTypeInAuthenticate(String authenticatorType) {
        return setPreferredAuthenticator(authenticatorType);
    }

    @Override
    public boolean setPreferredAuthenticator(String authenticatorType) {
        if (!mEnabled.contains(authenticatorType)) return false;
        mPreferred = authenticatorType;
        return true;
    }

    @Override
    public IPassAuthenticator getAuthenticator(final int authenticator) {
        return new IPassAuthenticator.Stub() {
            @Override
            public Intent getCharacteristics() {
                // the fingerprint reader sits under the screen's lower part
                return new Intent().putExtra("key_sensor_position", authenticator == 1 ? 1 : 0);
            }
        };
    }

    @Override
    public String getStringAux(String key) {
        if ("LatestSubjectDN".equals(key)) return mLatestSubjectDN;
        if ("LibDigests".equals(key)) return b64(MessageDigestUtil.sha256(mDeviceKey.getPublic().getEncoded()));
        return null;
    }

    // ---- licence, account, registration ----

    @Override
    public void activateLicense(int licenseId, IPassListener listener) throws RemoteException {
        // the licence server refuses every licence
        listener.onResult(result(licenseId, LICENSE_ERROR, null));
    }

    @Override
    public boolean hasPassLicense(int licenseId) {
        return false;
    }

    @Override
    public void startPassActivity(int operation, String authenticatorType, IPassListener listener, byte[] data)
            throws RemoteException {
        int code = OK;
        if (operation == 0) {
            // the registration screen: the user enrols the biometric and Pass is set up
            if (authenticatorType == null || !mSupported.contains(authenticatorType)) {
                code = UNKNOWN_ERROR;
            } else {
                if (!mEnabled.contains(authenticatorType)) mEnabled.add(authenticatorType);
                mState &= ~(PassState.NOT_SIGNED_UP | PassState.NOT_ACTIVATED);
            }
        } else if (operation == 4) {
            // the Samsung account screen: the user confirms the account
            mState &= ~PassState.ACCOUNT_NOT_CONFIRMED;
        } else if (operation == 97) {
            mState &= ~(PassState.FMM_LOCKED | PassState.FMM_LOCK_ENABLED);
        } else {
            code = UNKNOWN_ERROR;
        }
        listener.onResult(result(operation, code, null));
    }

    // ---- bind, authenticate, unbind (before V40000) ----

    @Override
    public byte[] generateChallenge() {
        return mLastChallenge;
    }

    @Override
    public void authenticateOperation(int opcode, IPassListener listener, String authenticateArgs, byte[] requestData)
            throws RemoteException {
        String kind = kindOf(opcode);
        try {
            if (kind != null) {
                boolean channel = opcode >= 12288;
                AuthenticateArgs args = authenticateArgs == null ? null
                        : channel ? ChannelAuthenticateArgs.fromJson(authenticateArgs).getAuthenticateArgs()
                        : AuthenticateArgs.fromJson(authenticateArgs);
                boolean isPrepare = opcode == 32 || opcode == 34 || opcode == 36 || opcode == 12288
                        || opcode == 12290 || opcode == 12292;
                boolean oneShot = opcode == 39 || opcode == 40 || opcode == 41 || opcode >= 12294;
                if (isPrepare) {
                    prepare(kind, args);
                    listener.onResult(result(opcode, OK, null));
                    return;
                }
                Pending p = oneShot ? prepare(kind, args) : mPending.get(kind);
                Object[] r = finish(p, oneShot ? null : requestData);
                int code = (Integer) r[0];
                listener.onResult(result(opcode, code,
                        code == OK ? toAuthenticateResult(p.args, (AuthenticationResult) r[1]) : null));
                return;
            }
            switch (opcode) {
                case 4098: {
                    // simple log-in transaction: valid for three minutes from now, with a new challenge
                    mLastChallenge = random(32);
                    String json = new JSONObjectBuilder().put("expireSec", 180).put("sentTime", System.currentTimeMillis()).toString();
                    listener.onResult(result(opcode, OK, json));
                    return;
                }
                case 4099: {
                    boolean verified = requestData != null && mLastChallenge != null && Arrays.equals(requestData, wrap(mLastChallenge));
                    ResultDataArgs.Builder b = ResultDataArgs.newBuilder(opcode, verified ? OK : VERIFY_FAIL);
                    if (verified) b.setSimpleLoginAuthToken(b64(sign(mDeviceKey.getPrivate(), requestData)));
                    listener.onResult(b.build().toJson());
                    return;
                }
                case 8224:
                case 8226:
                    mLastChallenge = random(32);
                    listener.onResult(result(opcode, OK, null));
                    return;
                case 8225:
                case 8227: {
                    // TID: the signed nonce goes to the relying party's callback URL; its answer comes back
                    JSONObject tid = new JSONObject(authenticateArgs);
                    JSONObject tidArgs = tid.has("tidAuthArgs") ? tid.getJSONObject("tidAuthArgs") : tid;
                    boolean verified = requestData == null || (mLastChallenge != null && Arrays.equals(requestData, wrap(mLastChallenge)));
                    if (!verified) {
                        listener.onResult(result(opcode, VERIFY_FAIL, null));
                        return;
                    }
                    String body = new JSONObjectBuilder().put("nonce", tidArgs.optString("nonce"))
                            .put("signature", b64(sign(mDeviceKey.getPrivate(), tidArgs.optString("nonce").getBytes())))
                            .put("deviceRootKeyCert", b64(mDeviceKey.getPublic().getEncoded())).put("userData", tidArgs.optString("userData")).toString();
                    String answer = post(tidArgs.getString("callbackUrl"), body);
                    ResultDataArgs.Builder b = ResultDataArgs.newBuilder(opcode, answer == null ? CMP_OPERATION_ERROR : OK);
                    if (answer != null) b.setCallbackUrlResponse(answer);
                    listener.onResult(b.build().toJson());
                    return;
                }
                default:
                    listener.onResult(result(opcode, UNKNOWN_ERROR, null));
            }
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            listener.onResult(result(opcode, UNKNOWN_ERROR, null));
        }
    }

    // ---- signatures ----

    private Binding signer(String authenticateArgs) {
        String user = mLastUser;
        if (authenticateArgs != null) {
            try {
                user = AuthenticateArgs.fromJson(authenticateArgs).getSvcUserId();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return user == null || !Boolean.TRUE.equals(mSignPermission.get(user)) ? null : mBindings.get(user);
    }

    @Override
    public byte[] signEx(byte[] data, String authenticateArgs) {
        Binding b = signer(authenticateArgs);
        return b == null ? new byte[0] : sign(b.key.getPrivate(), data);
    }

    @Override
    public boolean discardSignPermissionEx(String authenticateArgs) {
        Binding b = signer(authenticateArgs);
        if (b == null) return false;
        String user = authenticateArgs == null ? mLastUser : AuthenticateArgs.fromJson(authenticateArgs).getSvcUserId();
        mSignPermission.put(user, false);
        return true;
    }

    // ---- certificates ----

    private Held held(byte[] certificate) {
        for (Held h : mHeld) {
            try {
                if (Arrays.equals(h.certificate.getEncoded(), certificate)) return h;
            } catch (Exception e) {
                // skip
            }
        }
        return null;
    }

    @Override
    public List<String> getCertificates() {
        List<String> out = new ArrayList<>();
        for (Held h : mHeld) {
            try {
                out.add(b64(h.certificate.getEncoded()) + ":" + b64(h.rValue) + ":" + h.authenticator);
            } catch (Exception e) {
                // skip
            }
        }
        return out;
    }

    @Override
    public boolean deleteCertificate(byte[] certificate, byte[] magicCode) {
        Held h = held(certificate);
        return h != null && mHeld.remove(h);
    }

    @Override
    public byte[] getRValue(byte[] certificate) {
        Held h = held(certificate);
        return h == null ? null : h.rValue;
    }

    /** POSTs JSON to a server; null when it cannot be reached or does not answer 200. */
    private static String post(String address, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Has the CA at caAddress (host:port) certify a new key in the caller's CA; returns the error code. */
    private int issue(String op, String refNumber, String authCode, int caCode, String caAddress, Held old) {
        try {
            KeyPair key = newKeyPair();
            JSONObjectBuilder req = new JSONObjectBuilder().put("op", op).put("publicKey", b64(key.getPublic().getEncoded()));
            if (refNumber != null) req.put("refNumber", refNumber).put("authCode", authCode).put("caCode", caCode);
            if (old != null) req.put("certificate", b64(old.certificate.getEncoded()));
            String answer = post("http://" + caAddress + "/", req.toString());
            if (answer == null) return CMP_OPERATION_ERROR;
            X509Certificate cert = x509(Base64.decode(new JSONObject(answer).getString("certificate"), Base64.NO_WRAP));
            if (old != null) mHeld.remove(old);
            String type = mPreferred != null ? mPreferred : mEnabled.isEmpty() ? "Fingerprint" : mEnabled.get(0);
            mHeld.add(new Held(cert, key.getPrivate(), random(20), type));
            mLatestSubjectDN = cert.getSubjectX500Principal().getName();
            return OK;
        } catch (Exception e) {
            return CMP_OPERATION_ERROR;
        }
    }

    private int revoke(byte[] certificate, int reason, String caAddress) {
        Held h = held(certificate);
        if (h == null) return UNKNOWN_CERTIFICATE;
        try {
            String answer = post("http://" + caAddress + "/", new JSONObjectBuilder().put("op", "revoke")
                    .put("certificate", b64(certificate)).put("reason", reason).toString());
            if (answer == null) return CMP_OPERATION_ERROR;
            mHeld.remove(h);
            return OK;
        } catch (Exception e) {
            return CMP_OPERATION_ERROR;
        }
    }

    private int ocsp(byte[] p7SignedData, String ocspAddress) {
        try {
            SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7SignedData)).getContent());
            byte[] cert = Certificate.getInstance(sd.getCertificates().getObjectAt(0)).getEncoded();
            String answer = post(ocspAddress, new JSONObjectBuilder().put("op", "ocsp").put("certificate", b64(cert)).toString());
            if (answer == null) return CMP_OPERATION_ERROR;
            return "good".equals(new JSONObject(answer).optString("status")) ? OK : REVOKED_CERTIFICATE;
        } catch (Exception e) {
            return VERIFY_FAIL;
        }
    }

    private static String certResult(int opcode, int code, String subject) {
        ResultDataArgs.Builder b = ResultDataArgs.newBuilder(opcode, code);
        if (code == OK && subject != null) b.setAdditionalData(subject);
        return b.build().toJson();
    }

    @Override
    public void issueCertificate(IPassListener listener, String algorithm, String refNumber, String authCode, int caCode,
                                 String caAddress, byte[] magicCode) throws RemoteException {
        int code = issue("issue", refNumber, authCode, caCode, caAddress, null);
        listener.onResult(certResult(48, code, mLatestSubjectDN));
    }

    @Override
    public void reissueCertificate(IPassListener listener, String algorithm, String refNumber, String authCode, int caCode,
                                   String caAddress, byte[] magicCode) throws RemoteException {
        int code = issue("issue", refNumber, authCode, caCode, caAddress, null);
        listener.onResult(certResult(49, code, mLatestSubjectDN));
    }

    @Override
    public void updateCertificate(IPassListener listener, String algorithm, byte[] certificate, String caAddress,
                                  byte[] magicCode) throws RemoteException {
        Held old = held(certificate);
        int code = old == null ? UNKNOWN_CERTIFICATE : issue("update", null, null, 0, caAddress, old);
        listener.onResult(certResult(50, code, mLatestSubjectDN));
    }

    @Override
    public void revokeCertificate(IPassListener listener, byte[] certificate, int revokeReason, String caAddress,
                                  byte[] magicCode) throws RemoteException {
        listener.onResult(certResult(51, revoke(certificate, revokeReason, caAddress), "revoked"));
    }

    @Override
    public void ocspVerify(IPassListener listener, byte[] p7SignedData, int caCode, String ocspAddress,
                           String ocspAdditionalData) throws RemoteException {
        listener.onResult(result(52, ocsp(p7SignedData, ocspAddress), null));
    }

    /** Reads a caller's file; the descriptor stays the caller's, in this process, to close. */
    private static byte[] readAll(ParcelFileDescriptor file) throws Exception {
        InputStream in = new java.io.FileInputStream(file.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** PKCS#7 SignedData (SHA-256 with RSA, no signed attributes) by a held certificate. */
    private byte[] p7(Held h, byte[] content, boolean detached) {
        try {
            Certificate cert = Certificate.getInstance(h.certificate.getEncoded());
            AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
            SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert.getIssuer(),
                    cert.getSerialNumber().getValue())), sha256, (ASN1Set) null,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new DEROctetString(sign(h.key, content)),
                    (ASN1Set) null);
            ContentInfo data = new ContentInfo(CMSObjectIdentifiers.data, detached ? null : new DEROctetString(content));
            SignedData sd = new SignedData(new DERSet(sha256), data, new DERSet(cert), (ASN1Set) null, new DERSet(si));
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER");
        } catch (Exception e) {
            return null;
        }
    }

    private Held heldFor(byte[] certificate, String authenticator) {
        if (certificate != null) return held(certificate);
        for (Held h : mHeld) {
            if (authenticator == null || authenticator.equals(h.authenticator)) return h;
        }
        return null;
    }

    @Override
    public byte[] p7Sign(String algorithm, byte[] plainData, byte[] certificate, String svcUserId, boolean detached,
                         ParcelFileDescriptor dataFile) {
        try {
            byte[] content = dataFile != null ? readAll(dataFile) : plainData;
            Held h = heldFor(certificate, svcUserId);
            // a missing certificate is refused with code 71 (user verification mismatch)
            return h == null ? new byte[] {0, 0, 0, 71} : p7(h, content, detached);
        } catch (Exception e) {
            return null;
        }
    }

    /** The signed content, or null when the signature does not hold. */
    private static byte[] verify(byte[] signedData, byte[] detachedContent) {
        try {
            SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(signedData)).getContent());
            byte[] content = detachedContent;
            if (sd.getEncapContentInfo().getContent() != null) {
                content = ((DEROctetString) sd.getEncapContentInfo().getContent()).getOctets();
            }
            if (content == null) return null;
            X509Certificate cert = x509(Certificate.getInstance(sd.getCertificates().getObjectAt(0)).getEncoded());
            SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(cert.getPublicKey());
            s.update(content);
            return s.verify(si.getEncryptedDigest().getOctets()) ? content : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] p7Verify(byte[] signedData, ParcelFileDescriptor contentFile, byte[] digest) {
        try {
            byte[] detached = contentFile == null ? null : readAll(contentFile);
            byte[] content = verify(signedData, detached);
            if (content == null) return new byte[0];
            if (detached != null) {
                System.arraycopy(MessageDigestUtil.sha256(content), 0, digest, 0, 32);
                return new byte[0];
            }
            return content;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Override
    public byte[] continuousSign(String algorithm, byte[] data, byte[] certificate, String authenticateArgs) {
        Held h = held(certificate);
        Binding b = signer(authenticateArgs);
        return h == null || b == null ? null : sign(h.key, data);
    }

    // ---- handwriting input ----

    @Override
    public int initDSV() {
        return OK;
    }

    @Override
    public void openDSVInputView(IPassDSVListener listener, String authenticateArgs, String command) throws RemoteException {
        // the handwriting screen: the user draws a stroke from the top left to the bottom right
        try {
            byte[] points = "0,0,0;100,100,50".getBytes("UTF-8");
            byte[] image = new byte[] {1, 1, 1, 1};
            byte[] signed = sign(mDeviceKey.getPrivate(), points);
            listener.onResult(OK, points.length, file("dsv_points", points), image.length, file("dsv_image", image),
                    signed.length, file("dsv_signed", signed));
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            listener.onResult(UNKNOWN_ERROR, 0, null, 0, null, 0, null);
        }
    }

    private ParcelFileDescriptor file(String name, byte[] data) throws Exception {
        File f = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // ---- encryption: AES-GCM under a key derived from the device secret and the nonce ----

    private Cipher cipher(int mode, byte[] nonce) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigestUtil.sha256(mDeviceSecret), 16);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(nonce, 12)));
        return c;
    }

    @Override
    public byte[] encrypt(byte[] input) {
        try {
            byte[] nonce = random(12);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(input);
            byte[] out = Arrays.copyOf(nonce, 12 + body.length);
            System.arraycopy(body, 0, out, 12, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] decrypt(byte[] input, byte[] nonce, String verificationMethod, byte[] additionalData) {
        try {
            // the user must have verified (a nonce from getNonce, used once) with an enabled method
            if (!mEnabled.contains(verificationMethod) || !mNonces.remove(b64(nonce))) return null;
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(input, 12)).doFinal(input, 12, input.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] getNonce(byte[] hash, String verificationMethod) {
        if (!mEnabled.contains(verificationMethod)) return null;
        byte[] nonce = sign(mDeviceKey.getPrivate(), hash, random(16));
        mNonces.add(b64(nonce));
        return nonce;
    }

    // ---- sub-services ----

    private final IPassAuthenticate mAuthenticate = new IPassAuthenticate.Stub() {
        @Override
        public Intent request(Intent request) {
            Intent reply = new Intent();
            try {
                SamsungPassRequest req = SamsungPassRequest.fromJson(request.getStringExtra("key_samsung_pass_request"));
                byte[] out = null;
                if ("operation_authentication_sign".equals(req.getOperationCode())) {
                    SignRequest s = SignRequest.fromJson(req.getOperation());
                    String user = mCertificationTokens.get(s.getCertificationToken());
                    Binding b = user == null || !Boolean.TRUE.equals(mSignPermission.get(user)) ? null : mBindings.get(user);
                    out = b == null ? new byte[0] : sign(b.key.getPrivate(), s.getData());
                } else if ("operation_certificate_p7sign".equals(req.getOperationCode())) {
                    CertificateP7SignInfo s = CertificateP7SignInfo.fromJson(req.getOperation());
                    out = p7Sign(s.getAlgorithm(), s.getPlainData(), s.getCertificate(), s.getSvcUserId(), s.getWithCRL(),
                            s.getLargePlainData());
                } else if ("operation_certificate_p7verify".equals(req.getOperationCode())) {
                    CertificateP7VerifyInfo v = CertificateP7VerifyInfo.fromJson(req.getOperation());
                    out = p7Verify(v.getP7SignedData(), v.getLargePlainData(), new byte[32]);
                }
                reply.putExtra(SIGN_RESPONSE, out);
            } catch (Exception e) {
                reply.putExtra(SIGN_RESPONSE, new byte[0]);
            }
            return reply;
        }

        @Override
        public boolean samsungPassRequest(Intent request, IPassAuthenticateCallback callback) throws RemoteException {
            SamsungPassRequest req;
            try {
                req = SamsungPassRequest.fromJson(request.getStringExtra("key_samsung_pass_request"));
            } catch (IllegalArgumentException e) {
                return false;
            }
            int code = OK;
            String result;
            try {
                if ("operation_authentication".equals(req.getOperationCode())) {
                    AuthenticationRequest a = AuthenticationRequest.fromJson(req.getOperation());
                    String kind = kindOfCode(a.getAuthenticationCode());
                    AuthenticationResponse r;
                    if ("type_post".equals(a.getType())) {
                        SaasPostInfo post = SaasPostInfo.fromJson(a.getRequest());
                        Pending p = mPending.get(kind);
                        if (p != null && !post.getPreToken().equals(b64(MessageDigestUtil.sha256(p.challenge)))) p = null;
                        Object[] f = finish(p, post.getRequest());
                        r = AuthenticationResponse.newBuilder((Integer) f[0],
                                f[1] == null ? null : ((AuthenticationResult) f[1]).toJson()).build();
                    } else {
                        SaasPreInfo pre = SaasPreInfo.fromJson(a.getRequest());
                        AuthenticateArgs args = AuthenticateArgs.newBuilder(req.getRpInfo().getAppId(), req.getRpInfo().getAppVer(),
                                pre.getAuthenticationInfo().getSvcUserId(), pre.getAuthenticationInfo().getSvcEventId(),
                                pre.getAuthenticationInfo().getSvcBizCode(),
                                com.samsung.android.authfw.pass.common.AuthenticatorType.stringValueOf(
                                        pre.getAuthenticationInfo().getVerificationType())).build();
                        Pending p = prepare(kind, args);
                        if ("type_pre".equals(a.getType())) {
                            r = AuthenticationResponse.newBuilder(OK, PrepareAuthResult.newBuilder(p.challenge,
                                    b64(MessageDigestUtil.sha256(p.challenge))).build().toJson()).build();
                        } else {
                            Object[] f = finish(p, null);
                            r = AuthenticationResponse.newBuilder((Integer) f[0],
                                    f[1] == null ? null : ((AuthenticationResult) f[1]).toJson()).build();
                        }
                    }
                    result = r.toJson();
                    code = r.getErrorCode();
                } else if ("operation_certificate".equals(req.getOperationCode())) {
                    CertificateRequest c = CertificateRequest.fromJson(req.getOperation());
                    String op = c.getCertificateCode();
                    if ("certificate_issue".equals(op) || "certificate_re_issue".equals(op)) {
                        CertificateIssueInfo i = CertificateIssueInfo.fromJson(c.getCertificateInfo());
                        code = mCertificationTokens.containsKey(i.getCertificationToken())
                                ? issue("issue", i.getRefNumber(), i.getAuthCode(), i.getCaCode(), i.getCaAddress(), null) : VERIFY_FAIL;
                    } else if ("certificate_update".equals(op)) {
                        CertificateUpdateInfo u = CertificateUpdateInfo.fromJson(c.getCertificateInfo());
                        Held old = held(u.getCertificate());
                        code = !mCertificationTokens.containsKey(u.getCertificationToken()) ? VERIFY_FAIL
                                : old == null ? UNKNOWN_CERTIFICATE : issue("update", null, null, 0, u.getCaAddress(), old);
                    } else if ("certificate_revoke".equals(op)) {
                        CertificateRevokeInfo v = CertificateRevokeInfo.fromJson(c.getCertificateInfo());
                        code = mCertificationTokens.containsKey(v.getCertificationToken())
                                ? revoke(v.getCertificate(), v.getRevokeReason(), v.getCaAddress()) : VERIFY_FAIL;
                    } else {
                        CertificateOnlineVerifyInfo o = CertificateOnlineVerifyInfo.fromJson(c.getCertificateInfo());
                        code = ocsp(o.getP7SignedData(), o.getOcspAddress());
                    }
                    result = code == OK && !"certificate_online_verify".equals(op) ? mLatestSubjectDN : null;
                } else {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                code = UNKNOWN_ERROR;
                result = null;
            }
            Intent reply = new Intent();
            if (result != null || code == OK) {
                reply.putExtra(RESPONSE, SamsungPassResponse.newBuilder(req.getRequestCode(), result).build().toJson());
            }
            callback.authenticateCallback(code, reply);
            return true;
        }
    };

    @Override
    public IPassAuthenticate getPassAuthenticate() {
        return mAuthenticate;
    }

    private final IFaceprintManager mFace = new IFaceprintManager.Stub() {
        private IFaceprintAuthenticateListener mListener;

        @Override
        public boolean isSupported() {
            return mSupported.contains("Faceprint");
        }

        @Override
        public boolean isEnabled() {
            return mEnabled.contains("Faceprint");
        }

        @Override
        public void startIdentify(byte[] challenge, IFaceprintAuthenticateListener listener) throws RemoteException {
            // the face is recognised at once: the prompt hands back the wrapped challenge
            mListener = listener;
            Intent result = new Intent().putExtra("OPERATION", 0).putExtra("WRAPPED_DATA", wrap(challenge));
            mListener = null;
            listener.onAuthenticationResult(result);
        }

        @Override
        public boolean cancelIdentify() throws RemoteException {
            if (mListener == null) return false;
            mListener.onAuthenticationResult(new Intent().putExtra("OPERATION", 1).putExtra("ERROR_CODE", 5)
                    .putExtra("ERROR_STRING", "canceled"));
            mListener = null;
            return true;
        }
    };

    @Override
    public IFaceprintManager getFaceprintManager() {
        return mFace;
    }

    private final ISCloudSyncService mSync = new ISCloudSyncService.Stub() {
        @Override
        public void completeSync() {
            mSyncCount++;
            mLastSyncTime = System.currentTimeMillis();
        }

        @Override
        public void onStartSync() {
        }

        @Override
        public void resetSyncTime() {
            mLastSyncTime = 0;
        }

        @Override
        public void setLastSyncTime(long timeInMillis) {
            mLastSyncTime = timeInMillis;
        }
    };

    @Override
    public ISCloudSyncService getSCloudSyncService() {
        return mSync;
    }

    /** The time of the last Samsung Cloud backup Pass knows of, and how many finished. */
    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public int getSyncCount() {
        return mSyncCount;
    }

    private static final class MessageDigestUtil {
        static byte[] sha256(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
