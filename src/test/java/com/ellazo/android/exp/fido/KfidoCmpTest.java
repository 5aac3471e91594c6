/*
 * Drives the certificate jobs of KICACmpProcess against a CmpCa started for each test with a fixed
 * reference number and authorization code. issue() registers the user and then runs cmpProcess
 * with mode 1, waiting for onCMPResult. Follow-up jobs call authenticate() first to obtain a fresh
 * seed, then reissue, renew, revoke, sign or link. Tests then check the stored file, the
 * certificate info read back, serial numbers, the CA's revoked set and the signed content.
 */
package com.ellazo.android.exp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.ellazo.android.exp.fido.client.FidoClientHelper;
import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICACmpProcess;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.standin.CmpCa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

/**
 * The K-FIDO certificate jobs: a bio-protected NPKI certificate issued over CMP by the test CA on
 * 127.0.0.1 (the SG part's CmpCa), stored as PKCS#12 under the app's certificate path and used
 * for signing; each CMP job spends the RP seed of a FIDO registration or authentication.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfidoCmpTest extends FidoTestBase {
    /**
     * The same reference number and authorization code go to the CA and to cmpProcess. Issuing
     * relies on both sides holding this pair.
     */
    private static final String REF = "12345678";
    private static final String AUTH = "ABCD-EFGH-IJKL";
    private CmpCa ca;
    private String pfxPath;

    @Before
    public void ca() throws Exception {
        ca = new CmpCa(REF, AUTH);
        // The issued certificate is expected here as ENCP12.pfx.
        pfxPath = new File(Environment.getExternalStorageDirectory(), "NPKI/KICA/WRDATA").getPath();
    }

    @After
    public void stopCa() throws Exception {
        // Closed after every test, since each test starts its own CA.
        ca.close();
    }

    @Test
    public void issuesABioProtectedCertificate() throws Exception {
        issue();
        assertTrue(new File(pfxPath, "ENCP12.pfx").isFile());
        // A KICACmpProcess without host and port is enough to read the stored certificate.
        KICACertificateInfo info = new KICACmpProcess(host(), results).getCertificateInfo(app);
        assertNotNull(info);
        assertTrue(info.getIssuer(), info.getIssuer().contains("Test CMP CA"));
    }

    @Test
    public void reissuesTheCertificate() throws Exception {
        String first = issue();
        authenticate();
        KICACmpProcess cmp = new KICACmpProcess(host(), results, "127.0.0.1", ca.getPort());
        // Reissue is driven with mode 2 and the same reference and code as the first issue.
        cmp.cmpProcess(pfxPath, AUTH, REF, 2);
        chain.runUntil(() -> results.cmpResult != null, 60000);
        assertEquals(results.cmpResult.getDescription(), 0, results.cmpResult.getErrorCode());
        // The certificate info read back must show a new serial number.
        assertNotEquals(first, cmp.getCertificateInfo(app).getSerialNumber());
    }

    @Test
    public void signsDataWithTheBioProtectedCertificate() throws Exception {
        issue();
        authenticate();
        KICACmpProcess cmp = new KICACmpProcess(host(), results);
        // The result carries the signature in its description field as Base64URL. It decodes to
        // attached PKCS#7 data whose content must be the signed text.
        KICAFIDOResult signed = cmp.getSignedDataBase64(app, "transfer 1000 KRW");
        assertEquals(signed.getDescription(), 0, signed.getErrorCode());
        SGSignedData p7 = new SGSignedData();
        p7.initAttached();
        p7.update(Base64URLHelper.decode(signed.getDescription()));
        assertEquals("transfer 1000 KRW", new String(p7.verify()));
        assertNotNull(cmp.getRandomBase64());
    }

    @Test
    public void linksAnExistingPkcs12ToTheDevice() throws Exception {
        issue();
        File pfx = new File(pfxPath, "ENCP12.pfx");
        // The file is restored byte for byte after deleteCerts, yet the info still reads null. So
        // the info depends on something deleteCerts removes besides the file, and cmpLinkDataSync,
        // after authentication, restores it.
        byte[] saved = Files.readAllBytes(pfx.toPath());
        KICACmpProcess cmp = new KICACmpProcess(host(), results);
        cmp.deleteCerts();
        Files.write(pfx.toPath(), saved);
        assertNull(cmp.getCertificateInfo(app));
        authenticate();
        KICAFIDOResult linked = cmp.cmpLinkDataSync(app, pfxPath);
        assertEquals(linked.getDescription(), 0, linked.getErrorCode());
        assertNotNull(cmp.getCertificateInfo(app));
    }

    @Test
    public void tellsWhetherTheCertificateFileIsThereAndDeletesIt() throws Exception {
        issue();
        KICACmpProcess cmp = new KICACmpProcess(host(), results);
        assertTrue(cmp.isExistCertFile(pfxPath));
        cmp.deleteCerts();
        assertFalse(cmp.isExistCertFile(pfxPath));
        assertNull(cmp.getCertificateInfo(app));
    }

    @Test
    public void registersTheCertificateDnWithTheRp() throws Exception {
        issue();
        KICARegistration reg = new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl());
        reg.doRegistCertDN(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        // Registering the certificate DN must report operation 179, and the RP's last request
        // context must contain certDn.
        assertEquals(179, (int) results.operation);
        assertTrue(rp.lastRequestContext, rp.lastRequestContext.contains("certDn"));
    }

    @Test
    public void theAppsHelperIssuesTheCertificateAtTheCaOfTheWebPage() throws Exception {
        // made first, as in the app: its KICA* objects clear the seed that the registration then sets
        KicaAuthHelper helper = new KicaAuthHelper(host());
        register(USER);
        BioAgentResult[] result = new BioAgentResult[1];
        // The lambda cannot assign a local variable, so the result goes into a one-element array.
        helper.requestCertificate(r -> result[0] = r, REF, AUTH, "127.0.0.1", ca.getPort());
        chain.runUntil(() -> result[0] != null, 60000);
        assertEquals(0, result[0].getFidoResult().getErrorCode());
        assertTrue(helper.hasCertFile());
    }

    @Test
    public void aCertificateRequestOnADeviceWithoutAnyDeviceIdIsAnswered() throws Exception {
        // The permission is granted so the telephony lookup runs and finds no device ID.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        register(USER);
        // Clears any static device ID held from earlier, so the job cannot fall back to it.
        FidoClientHelper.deviceId = null;
        new KICACmpProcess(host(), results, "127.0.0.1", ca.getPort()).cmpProcess(pfxPath, AUTH, REF, 1);
        chain.runUntil(() -> results.cmpResult != null, 60000);
        // The test only requires that a callback arrives with a non-zero code, not hang.
        assertNotEquals(0, results.cmpResult.getErrorCode());
    }

    /** Issues the certificate (after a registration gave the seed); returns its serial number. */
    private String issue() throws Exception {
        // The registration supplies the RP seed that this CMP job spends.
        register(USER);
        KICACmpProcess cmp = new KICACmpProcess(host(), results, "127.0.0.1", ca.getPort());
        cmp.cmpProcess(pfxPath, AUTH, REF, 1);
        chain.runUntil(() -> results.cmpResult != null, 60000);
        assertEquals(results.cmpResult.getDescription(), 0, results.cmpResult.getErrorCode());
        results.reset();
        // Returns the serial as a string; revokesTheCertificate reads it as base 16.
        return cmp.getCertificateInfo(app).getSerialNumber();
    }

    private void authenticate() throws Exception {
        // A successful authentication gives a fresh seed, since the previous job has spent the
        // last one.
        new KICAAuthentication(host(), results, rp.requestUrl(), rp.responseUrl()).doAuthentication(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        results.reset();
    }

    @Test
    public void renewsTheCertificate() throws Exception {
        String first = issue();
        authenticate();
        KICACmpProcess cmp = new KICACmpProcess(host(), results, "127.0.0.1", ca.getPort());
        // Renewal passes no reference or authorization code. The stored certificate and the new
        // seed are enough for it to succeed.
        cmp.cmpProcess(pfxPath, null, null, 3);
        chain.runUntil(() -> results.cmpResult != null, 60000);
        assertEquals(results.cmpResult.getDescription(), 0, results.cmpResult.getErrorCode());
        assertNotEquals(first, cmp.getCertificateInfo(app).getSerialNumber());
    }

    @Test
    public void revokesTheCertificate() throws Exception {
        String serial = issue();
        authenticate();
        new KICACmpProcess(host(), results, "127.0.0.1", ca.getPort()).cmpProcess(pfxPath, null, null, 4);
        chain.runUntil(() -> results.cmpResult != null, 60000);
        assertEquals(results.cmpResult.getDescription(), 0, results.cmpResult.getErrorCode());
        // The serial string is read as hex so it compares with the BigIntegers the CA recorded as
        // revoked.
        assertTrue(ca.revoked.contains(new BigInteger(serial, 16)));
    }
}
