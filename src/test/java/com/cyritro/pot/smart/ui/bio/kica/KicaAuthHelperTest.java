/*
 * Drives KicaAuthHelper end to end against a local UAF relying party and checks the BioAgentResult
 * each callback delivers. Each test starts the helper with an operation code, 2 to register or 3
 * to authenticate, and collects results through the callback into a shared list. It then waits on
 * the list's size, so the order of start calls matters: authentication only succeeds after a
 * registration made under the same device UID. The RP address travels through a system property
 * that is set before each test and cleared after it.
 */
package com.cyritro.pot.smart.ui.bio.kica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.ellazo.android.exp.fido.FidoTestBase;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.sg.welleza.standin.CmpCa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's KICA FIDO path: KicaAuthHelper.start registers (2), then authenticates (3: user check,
 * then authentication), against the UAF RP stand-in on 127.0.0.1 (setting smart.kica.rp.url).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KicaAuthHelperTest extends FidoTestBase {
    /**
     * Results in callback order; each wait below is keyed to the list's size, so the nth result is
     * read as steps.get(n - 1).
     */
    private final List<BioAgentResult> steps = new ArrayList<>();

    @Before
    public void pointAtTheRp() {
        // Set before any helper is built, and cleared in clearRp so it does not carry into later
        // tests run in the same JVM.
        System.setProperty("smart.kica.rp.url", rp.url());
        // the device UID that the intro's start-up check stores
        DeviceUidUtil.putDeviceUid(app, "uid-0123", 0);
    }

    @After
    public void clearRp() {
        System.clearProperty("smart.kica.rp.url");
    }

    @Test
    public void registersThenAuthenticatesTheDevice() throws Exception {
        KicaAuthHelper helper = new KicaAuthHelper(host());
        helper.start(2, (operation, result) -> steps.add(result));
        // Runs the chain until the first result is in, giving up after 60000 ms.
        chain.runUntil(() -> steps.size() == 1, 60000);
        BioAgentResult registered = steps.get(0);
        // The description is the assertion message, so a nonzero error code fails with its own
        // explanation.
        assertEquals(registered.getFidoResult().getDescription(), 0, registered.getFidoResult().getErrorCode());
        assertTrue(registered.getSvcAuthToken().startsWith("registered:"));
        assertEquals("uid-0123", registered.getSvcUserId());

        // Same helper and the same device UID, so this authentication finds the registration just
        // made.
        helper.start(3, (operation, result) -> steps.add(result));
        chain.runUntil(() -> steps.size() == 2, 60000);
        BioAgentResult authenticated = steps.get(1);
        assertEquals(authenticated.getFidoResult().getDescription(), 0, authenticated.getFidoResult().getErrorCode());
        assertEquals("authenticated:uid-0123", authenticated.getSvcAuthToken());
        assertEquals("Fingerprint_KICA", authenticated.getSvcAuthType());
    }

    @Test
    public void showsTheNameIssuerAndExpiryOfTheIssuedCertificate() throws Exception {
        // the test CA names the certificate "cn=<reference>-sign,ou=personal,o=yessign,c=kr"
        String ref = BioConfig.getServiceName() + "01";
        CmpCa ca = new CmpCa(ref, "ABCD-EFGH-IJKL");
        try {
            KicaAuthHelper helper = new KicaAuthHelper(host());
            helper.start(2, (operation, result) -> steps.add(result));
            chain.runUntil(() -> steps.size() == 1, 60000);
            helper.requestCertificate(steps::add, ref, "ABCD-EFGH-IJKL", "127.0.0.1", ca.getPort());
            chain.runUntil(() -> steps.size() == 2, 60000);
            // Index 0 is the first certificate the helper holds after the request above completes.
            KICACertificateInfo cert = helper.getCertificate(0);
            assertEquals(ref + "-sign", helper.getCommonName(cert));
            assertEquals("yessign", cert.getSubjectIssuer());
            String end = cert.getValidityNotAfter();
            // The expiry is the first eight characters of notAfter regrouped with dots; for
            // example 20301231235959Z gives 2030.12.31.
            assertEquals(end.substring(0, 4) + "." + end.substring(4, 6) + "." + end.substring(6, 8), helper.getExpireDate(cert));
        } finally {
            ca.close();
        }
    }

    @Test
    public void authenticationStopsForAnUnregisteredDeviceAndWhenTheFingersChanged() throws Exception {
        KicaAuthHelper helper = new KicaAuthHelper(host());
        // a device that never registered is told so
        helper.start(3, (operation, result) -> steps.add(result));
        chain.runUntil(() -> steps.size() == 1, 60000);
        assertEquals(1404, steps.get(0).getFidoResult().getErrorCode());

        helper.start(2, (operation, result) -> steps.add(result));
        chain.runUntil(() -> steps.size() == 2, 60000);
        // Changes the enrolled fingerprints after registration, which the next authentication has
        // to notice.
        fingerprints().setDefaultFingerprints(2);
        helper.start(3, (operation, result) -> steps.add(result));
        // There is no wait here: the third result is already in when start returns, so the
        // changed-finger refusal is delivered within start itself.
        assertEquals(3, steps.size());
        assertEquals(3012, steps.get(2).getFidoResult().getErrorCode());
        assertEquals(app.getString(R.string.bio_kica_finger_changed), steps.get(2).getFidoResult().getDescription());
    }
}
