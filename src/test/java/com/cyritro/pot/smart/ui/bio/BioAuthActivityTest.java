package com.cyritro.pot.smart.ui.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.sdk.PassTestBase;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.standin.PassCa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 10: the biometric auth screen on a Samsung Pass device, started as the web page's iwebkey3
 * request starts it (MainWebFragment.handleBioAuthRequest). Its PIN keypad (TransKey) stays behind
 * its licence, which refuses, so the fingerprint and the certificate signature that follow the PIN
 * are not reached. With it, the Pass certificate jobs of the app's CertificateManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BioAuthActivityTest extends PassTestBase {
    /** The device UID that the intro's start-up check stores; the screen's service user id. */
    private static final String USER = "uid-0123";
    private PassCa ca;

    /**
     * A Samsung Pass device with one enrolled finger, the user bound to Pass by the app's
     * registration, and a KICA certificate of the bank's service held by Pass (issued by the CA
     * stand-in on 127.0.0.1 to the user that the bank enrolled there).
     */
    @Before
    public void samsungPassDevice() throws Exception {
        device(30000, 0L, "Fingerprint");
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(ctx.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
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

        ca = new PassCa();
        String[] codes = ca.enrol("CN=Kim()0001,OU=" + BioConfig.getServiceName());
        pass.issueCertificate((c, r) -> code.set(c), "RSA2048", codes[0], codes[1], 1, ca.address());
        idle();
        assertEquals(0, code.get());
    }

    @After
    public void stopCa() {
        ca.stop();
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
    public void theCertificateIsShownAndThePinWaitsForAKeypadThatItsLicenceRefuses() throws Exception {
        String request = new JSONObject().put("TITLE", "Sign").put("PLAIN_SIGN_DATA", "/20260101").put("AUTHENTICATOR", "Fingerprint")
                .put("CALLBACK_FUNC", "bioDone").toString();
        BioAuthActivity bio = startAsTheWebPageDoes(request);
        idle();
        // the certificate that Pass holds, read through the Pass SDK
        assertEquals("Kim()", ((TextView) bio.findViewById(R.id.tv_item_subject)).getText().toString());
        assertEquals(ctx.getString(R.string.bio_finger_title),
                ((TextView) bio.findViewById(R.id.tv_label_name)).getText().toString());

        // the PIN keypad (TransKey) stays behind its licence, which refuses (README)
        assertEquals("-1", ShadowToast.getTextOfLatestToast());
        bio.findViewById(R.id.btn_bio_confirm).performClick();
        idle();
        assertFalse(bio.isFinishing());

        bio.findViewById(R.id.btn_bio_cancel).performClick();
        assertTrue(bio.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bio).getResultCode());
    }

    /** The web page's renewal (MainWebFragment, PopupWebActivity): CertificateManager at the CA host and port it names. */
    @Test
    public void theCertificateManagerRenewsAndRevokesThePassCertificate() throws Exception {
        CertificateManager manager = new CertificateManager(Robolectric.buildActivity(Activity.class).setup().get());
        SCertificate old = manager.getFirstCertificate(0);
        String dn = old.getCertificate().getSubjectDN().getName();
        AtomicInteger result = new AtomicInteger(-1);
        manager.prepareUpdate(dn, "127.0.0.1", ca.port());
        manager.startTask((type, code, message, data) -> result.set(code));
        Screens.waitFor(() -> result.get() != -1);
        assertEquals(0, result.get());
        SCertificate renewed = manager.getFirstCertificate(0);
        assertEquals(dn, renewed.getCertificate().getSubjectDN().getName());
        assertNotEquals(old.getCertificate().getSerialNumber(), renewed.getCertificate().getSerialNumber());

        // a page's revoke reaches a manager that has sent nothing yet: the CA address comes with it
        CertificateManager fresh = new CertificateManager(Robolectric.buildActivity(Activity.class).setup().get());
        result.set(-1);
        fresh.prepareRevoke(dn, "127.0.0.1", ca.port());
        fresh.startTask((type, code, message, data) -> result.set(code));
        Screens.waitFor(() -> result.get() != -1);
        assertEquals(0, result.get());
    }

    /** A page's revoke for a subject that Pass holds no certificate of. */
    @Test
    public void aRevokeOfAnUnknownSubjectRevokesNoOtherCertificate() throws Exception {
        CertificateManager manager = new CertificateManager(Robolectric.buildActivity(Activity.class).setup().get());
        AtomicInteger result = new AtomicInteger(-1);
        manager.prepareRevoke("CN=Lee()0002,OU=" + BioConfig.getServiceName(), "127.0.0.1", ca.port());
        manager.startTask((type, code, message, data) -> result.set(code));
        Screens.waitFor(() -> result.get() != -1);
        assertEquals(ErrorCode.UNKNOWN_CERTIFICATE, result.get());
    }
}
