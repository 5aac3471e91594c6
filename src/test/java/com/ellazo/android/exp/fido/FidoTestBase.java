/*
 * Before each test, builds the device the FIDO jobs run on, and after it undoes the global
 * changes. device() installs the key store provider, fakes fingerprint hardware with one finger,
 * and signs the app with a fresh self-signed certificate whose hash gives the facet ID. It then
 * starts the RP for that facet and sets the trust store and attestation key properties; restore()
 * stops the RP and puts back the saved properties. Subclasses start jobs on the host activity of
 * the ActivityChain and wait on the shared Results, which each job's callback fills.
 */
package com.ellazo.android.exp.fido;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.ellazo.android.exp.fido.rp.api.KICACallbackResult;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import com.ellazo.android.standin.UafRelyingParty;

import kica.standin.AndroidKeyStoreProvider;
import kica.standin.KicaAuth;
import standin.SelfSigned;

/**
 * The device for the FIDO jobs: fingerprint hardware with one enrolled finger, the AndroidKeyStore
 * stand-in, the app's signing certificate, and the RP stand-in on 127.0.0.1 whose TLS certificate
 * the platform trusts (javax.net.ssl.trustStore) and whose attestation key the kica-auth stand-in
 * hands out.
 */
public abstract class FidoTestBase {
    /**
     * Used by context() as both userId and deviceId.
     */
    static final String USER = "user-01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected UafRelyingParty rp;
    protected ActivityChain chain;
    /**
     * One instance serves every job in a test. It must be reset between jobs, or done() holds at
     * once.
     */
    final Results results = new Results();
    private String[] savedProps;
    /**
     * These are the properties that device() and startRp overwrite. savedProps keeps their earlier
     * values at the same indexes.
     */
    private static final String[] PROPS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword", KicaAuth.ATTESTATION_KEY_PROPERTY};

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before any job or RP creates keys.
        AndroidKeyStoreProvider.install();
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        X509Certificate signing = new SelfSigned("App Signer").certificate;
        // Puts the certificate into the package info that Robolectric reports for the app, so the
        // jobs see it as the app's signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(signing.getEncoded())};
        // The facet ID is the prefix plus unpadded Base64 of the SHA-1 of the certificate's DER.
        // For example, 20 digest bytes give 27 characters, where padded Base64 would give 28
        // ending in "=".
        String facetId = "android:apk-key-hash:" + Base64.encodeToString(
                MessageDigest.getInstance("SHA1").digest(signing.getEncoded()), Base64.NO_PADDING | Base64.NO_WRAP);
        // The values are saved before startRp writes trustStore, so restore() brings back the
        // value from before the test rather than the temporary store file.
        savedProps = new String[PROPS.length];
        for (int i = 0; i < PROPS.length; i++) {
            savedProps[i] = System.getProperty(PROPS[i]);
        }
        startRp(facetId);
        // These describe the store file that startRp points trustStore at.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty(KicaAuth.ATTESTATION_KEY_PROPERTY, UafRelyingParty.attestationKeyFile());
        // Robolectric's setup() takes the activity through create, start and resume, so jobs get a
        // live host.
        chain = new ActivityChain(Robolectric.buildActivity(Activity.class).setup());
    }

    @After
    public void restore() {
        // A null saved value means the property was unset. It is cleared, because
        // System.setProperty rejects a null value.
        rp.stop();
        for (int i = 0; i < PROPS.length; i++) {
            if (savedProps[i] == null) System.clearProperty(PROPS[i]);
            else System.setProperty(PROPS[i], savedProps[i]);
        }
    }

    /** Starts the RP for the app with this AppID; the platform trusts its TLS certificate. */
    void startRp(String appId) throws Exception {
        // The previous rp is not stopped here. Callers that restart the RP must stop it first.
        rp = new UafRelyingParty(appId);
        // The store is written into the TemporaryFolder, which JUnit deletes after each test.
        System.setProperty("javax.net.ssl.trustStore", rp.trustStore(tmp.getRoot()).getPath());
    }

    protected ShadowFingerprintManager fingerprints() {
        // This is the shadow of the same FingerprintManager the jobs query, so settings made here
        // reach them within the test.
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    protected Activity host() {
        return chain.host();
    }

    static Hashtable<String, String> context(String userId) {
        // Hashtable rejects null values, so every entry must be set.
        Hashtable<String, String> ctx = new Hashtable<>();
        ctx.put("companyCode", "WR");
        ctx.put("serviceCode", "WBST");
        ctx.put("userId", userId);
        ctx.put("deviceId", userId);
        return ctx;
    }

    /** Registers the user's fingerprint authenticator with the RP (which hands out the seed); returns the RP's postData. */
    String register(String user) throws Exception {
        KICARegistration reg = new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl());
        reg.doRegistration(context(user));
        chain.runUntil(results::done, 60000);
        // describe() is the failure message, so a failed registration shows operation, success,
        // code and description.
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        // Reset on success so the caller's next job waits for its own callback.
        results.reset();
        return reg.getPostData();
    }

    /** The results that the jobs hand to the app's callback. */
    static final class Results implements KICACallbackResult {
        /**
         * Kept as Integer so that reset() can return it to null.
         */
        Integer operation;
        boolean success;
        KICAFIDOResult result;
        KICAFIDOResult cmpResult;

        /**
         * Only the FIDO callback counts. CMP jobs fill cmpResult, which tests wait on separately.
         */
        boolean done() {
            return result != null;
        }

        @Override
        public void onFIDOResult(int operationType, boolean isSuccess, KICAFIDOResult fidoResult) {
            operation = operationType;
            success = isSuccess;
            result = fidoResult;
        }

        @Override
        public void onCMPResult(KICAFIDOResult fidoResult) {
            cmpResult = fidoResult;
        }

        @Override
        public void getCertificateInfoResult(KICAFIDOResult fidoResult, KICACertificateInfo certInfo) {
        }

        @Override
        public void getSignedDataResult(KICAFIDOResult fidoResult, byte[] signedData, byte[] randomData) {
        }

        /**
         * success is left as it is; describe() reads it only when a result is present.
         */
        void reset() {
            operation = null;
            result = null;
            cmpResult = null;
        }

        String describe() {
            return result == null ? "no result" : operation + " " + success + " " + result.getErrorCode() + " "
                    + result.getDescription();
        }
    }
}
