package com.cyritro.pot.smart.ui.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cyritro.pot.smart.R;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.samsung.android.authfw.pass.sdk.PassTestBase;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 10: the biometric auth screen on a Samsung Pass device, started as the web page's iwebkey3
 * request starts it (MainWebFragment.handleBioAuthRequest): PIN keypad, fingerprint, then the
 * certificate signature, all returned in its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class BioAuthActivityTest extends PassTestBase {
    /** The device UID that the intro's start-up check stores; the screen's service user id. */
    private static final String USER = "uid-0123";
    private HttpServer ca;
    private ShadowFingerprintManager reader;

    /**
     * A Samsung Pass device with one enrolled finger, the user bound to Pass by the app's
     * registration, and a KICA certificate of the bank's service held by Pass (issued by a small CA
     * on 127.0.0.1).
     */
    @Before
    public void samsungPassDevice() throws Exception {
        device(30000, 0L, "Fingerprint");
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        reader = Shadow.extract(ctx.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        pass.registerAuthenticator("Fingerprint");
        // the app's signing certificate, which the screen hashes for the service
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c0d")};
        DeviceUidUtil.putDeviceUid(ctx, USER, 0);
        AtomicInteger code = new AtomicInteger(-1);
        pass.bind(args(USER, "Fingerprint"), (c, r) -> code.set(c));
        idle();
        assertEquals(0, code.get());

        KeyPair caKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ca = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ca.createContext("/", ex -> {
            try {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
                gen.setSerialNumber(BigInteger.valueOf(7001));
                gen.setIssuerDN(new X509Principal("C=KR,O=KICA,CN=Test CA"));
                gen.setSubjectDN(new X509Principal("C=KR,O=KICA,OU=" + BioConfig.getServiceName() + ",CN=Kim()0001"));
                gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
                gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
                gen.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("publicKey")))));
                gen.setSignatureAlgorithm("SHA256withRSA");
                byte[] body = new JSONObject().put("certificate",
                        Base64.getEncoder().encodeToString(gen.generate(caKey.getPrivate()).getEncoded())).toString().getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
        });
        ca.start();
        pass.issueCertificate((c, r) -> code.set(c), "RSA2048", "REF-1", "AUTH-1", 1,
                "http://127.0.0.1:" + ca.getAddress().getPort() + "/cmp");
        idle();
        assertEquals(0, code.get());
    }

    @After
    public void stopCa() {
        ca.stop(0);
    }

    /** What the inline keypad hands the screen when the PIN is done. */
    private static Intent typedPin(int length) {
        return new Intent().putExtra("mTK_cipherData", "C1PHER").putExtra("mTK_dataLength", length).putExtra("mTK_dummyData", "");
    }

    /** The screen started with the extras the web page's iwebkey3 request gives it. */
    private BioAuthActivity startAsTheWebPageDoes(String request) {
        return Robolectric.buildActivity(BioAuthActivity.class, new Intent(ctx, BioAuthActivity.class)
                .putExtra("extra_data_for_cert_sign", "/20260101").putExtra("server_cert", "").putExtra("vid_idn_data", "")
                .putExtra("extra_bio_request_json", request).putExtra("extra_bio_title", "Sign")
                .putExtra("extra_bio_authenticator_type", "Fingerprint")
                .putExtra("extra_transkey_secure_key", "00112233445566778899aabbccddeeff")).setup().get();
    }

    @Test
    public void fingerprintAndPinReturnTheServiceTokenAndTheCertificateSignature() throws Exception {
        String request = new JSONObject().put("TITLE", "Sign").put("PLAIN_SIGN_DATA", "/20260101").put("AUTHENTICATOR", "Fingerprint")
                .put("CALLBACK_FUNC", "bioDone").toString();
        BioAuthActivity bio = startAsTheWebPageDoes(request);
        bio.done(typedPin(6));
        touchFingerWhenAsked();
        for (int i = 0; i < 400 && !bio.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }

        assertEquals(Activity.RESULT_OK, shadowOf(bio).getResultCode());
        Intent result = shadowOf(bio).getResultIntent();
        assertEquals(USER, result.getStringExtra("extra_spass_auth_svc_user_id"));
        assertEquals("Fingerprint", result.getStringExtra("extra_spass_auth_svc_auth_type"));
        assertNotNull(result.getStringExtra("extra_spass_auth_svc_auth_token"));
        assertEquals(request, result.getStringExtra("extra_bio_request_json"));
        assertEquals("C1PHER", result.getStringExtra("extra_bio_pin_enc_data"));
        assertEquals("7001", result.getStringExtra("extra_bio_cert_serial"));
        byte[] signature = HexFormat.of().parseHex(result.getStringExtra("extra_bio_cert_sign_result"));
        assertArrayEquals("/20260101".getBytes(), pass.p7Verify(signature));
    }

    @Test
    public void aPinShorterThanSixDigitsIsAskedForAgain() throws Exception {
        BioAuthActivity bio = startAsTheWebPageDoes("{}");
        bio.done(typedPin(3));
        idle();
        assertEquals(String.format(ctx.getString(R.string.alert_formatted_min_input_msg), ctx.getString(R.string.bio_finger_title), "6"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(bio.isFinishing());
    }

    /** Touches an enrolled finger once the fingerprint prompt listens. */
    private void touchFingerWhenAsked() throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            try {
                reader.authenticationSucceeds();
                return;
            } catch (IllegalStateException notListening) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("the fingerprint prompt never listened");
    }
}
