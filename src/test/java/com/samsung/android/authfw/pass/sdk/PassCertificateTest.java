/*
 * Exercises the certificate life cycle and signing through PassService against a PassCa that is
 * started before each test and stopped after it. startCa enrols one user and keeps the two values
 * that issue and reissue send along with the CA address. Async calls write into the shared field
 * r, and done() drains the main looper before reading it. held() lists the certificates Pass holds
 * for one fixed filter. Later steps pick certificates by held() index, so the order of issue,
 * reissue and update decides which certificate each step touches.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.samsung.android.authfw.standin.PassCa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PassCertificateTest extends PassTestBase {
    private PassCa ca;
    /** The reference number and authorisation code of the user that the bank enrolled at the CA. */
    private String[] codes;
    /**
     * Shared by every async call in a test. Each callback overwrites it, so done() returns the
     * latest step's result.
     */
    private final AtomicReference<Object[]> r = new AtomicReference<>();

    @Before
    public void startCa() throws Exception {
        ca = new PassCa();
        // The DN enrolled here is what the issue test later expects to find in the result's
        // additional data.
        codes = ca.enrol("CN=Hong Gildong()0001,OU=personal");
    }

    @After
    public void stopCa() {
        ca.stop();
    }

    private Object[] done() {
        idle();
        return r.get();
    }

    private List<SCertificate> held() {
        // Filters by CA value 0x20, the same value the issue calls pass, and by DN text. held() is
        // rebuilt on every call, so its size reflects revocation and deletion right away.
        CertificateUtil.CertificateFilter filter = new CertificateUtil.CertificateFilter();
        filter.setCa(0x20);
        filter.setDn("yessign");
        return pass.getCertificate(filter);
    }

    @Test
    public void issueReissueUpdateVerifyRevokeAndDelete() throws Exception {
        device(30000, 0L, "Fingerprint");
        pass.registerAuthenticator("Fingerprint");
        // Key type, the enrolled codes, CA value and CA address. The result's additional data must
        // name the enrolled subject.
        pass.issueCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", codes[0], codes[1], 0x20, ca.address());
        Object[] issued = done();
        assertEquals(0, issued[0]);
        assertTrue(((AuthenticateResult) issued[1]).getAdditionalData().contains("Hong Gildong"));
        List<SCertificate> certs = held();
        assertEquals(1, certs.size());
        assertEquals("Fingerprint", certs.get(0).getAuthenticatorType());
        // The R value stored with the certificate must equal what getRValue derives from the
        // certificate itself.
        assertArrayEquals(certs.get(0).getRValue(), pass.getRValue(certs.get(0).getCertificate()));

        // the CA refuses a wrong authorisation code
        pass.reissueCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", codes[0], "wrong", 0x20, ca.address());
        // The CA's refusal comes back as 64. The reissue with the right code then succeeds and
        // adds a second certificate, so two are held.
        assertEquals(64, done()[0]);
        pass.reissueCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", codes[0], codes[1], 0x20, ca.address());
        assertEquals(0, done()[0]);
        assertEquals(2, held().size());

        SCertificate old = held().get(0);
        pass.updateCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", old.getCertificate(), ca.address());
        assertEquals(0, done()[0]);
        // The certificate produced by update, second in held(), must have a different serial
        // number from the one passed in.
        assertNotEquals(old.getCertificate().getSerialNumber(), held().get(1).getCertificate().getSerialNumber());

        SCertificate cert = held().get(0);
        byte[] signed = pass.p7Sign("order".getBytes(), cert.getCertificate());
        // The same signed bytes are checked against the CA's URL twice: 0 before revocation and 67
        // after it.
        pass.ocspVerify(code -> r.set(new Object[] {code}), signed, 0x20, ca.url(), null);
        assertEquals(0, done()[0]);
        // Revocation reason 1 is passed as given.
        pass.revokeCertificate((code, res) -> r.set(new Object[] {code, res}), cert.getCertificate(), 1, ca.address());
        assertEquals(0, done()[0]);
        pass.ocspVerify(code -> r.set(new Object[] {code}), signed, 0x20, ca.url(), null);
        assertEquals(67, done()[0]);

        // One certificate is held after revocation, and deleting it empties the list.
        assertEquals(1, held().size());
        assertTrue(pass.deleteCertificate(held().get(0).getCertificate()));
        assertEquals(0, held().size());
        // Pass refuses to sign with a certificate it no longer holds: no signature comes back
        assertNull(pass.p7Sign("order".getBytes(), cert.getCertificate()));
    }

    @Test
    public void signaturesWithTheUserKeyAndHeldCertificates() throws Exception {
        device(30000, 0L, "Fingerprint");
        pass.registerAuthenticator("Fingerprint");
        // Binds first, because the result carries the account key certificate. It is base64
        // without line wraps over X.509-encoded key bytes, and from it comes the RSA key that must
        // verify sign().
        pass.bind(args("user-5", "Fingerprint"), (code, res) -> r.set(new Object[] {code, res}));
        AuthenticateResult bound = (AuthenticateResult) done()[1];
        PublicKey userKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                android.util.Base64.decode(bound.getAccountKeyCert(), android.util.Base64.NO_WRAP)));
        byte[] data = "transfer 100".getBytes();
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(userKey);
        check.update(data);
        // sign() must produce a SHA256withRSA signature under the key bound to user-5.
        assertTrue(check.verify(pass.sign(data, args("user-5", "Fingerprint"))));

        pass.issueCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", codes[0], codes[1], 0x20, ca.address());
        done();
        SCertificate cert = held().get(0);
        // Attached: p7Verify returns the embedded content. Detached, with third argument true: the
        // call returns empty content on its own, the data when the same bytes are supplied, and
        // empty for other bytes. An empty array therefore signals failure.
        byte[] attached = pass.p7Sign(data, cert.getCertificate());
        assertArrayEquals(data, pass.p7Verify(attached));
        byte[] detached = pass.p7Sign(data, cert.getCertificate(), true);
        assertEquals(0, pass.p7Verify(detached).length);
        assertArrayEquals(data, pass.p7Verify(detached, data));
        assertEquals(0, pass.p7Verify(detached, "transfer 999".getBytes()).length);

        // continuousSign uses the certificate's key rather than the user key, so the same
        // Signature object is re-initialised with the certificate's public key.
        byte[] cont = pass.continuousSign(data, cert.getCertificate(), args("user-5", "Fingerprint"));
        check.initVerify(cert.getCertificate().getPublicKey());
        check.update(data);
        assertTrue(check.verify(cont));

        // The first discard succeeds. After it sign throws SignatureException, and a second
        // discard returns false.
        assertTrue(pass.discardSignPermission(args("user-5", "Fingerprint")));
        try {
            pass.sign(data, args("user-5", "Fingerprint"));
            fail("signing after the permission was discarded");
        } catch (SignatureException expected) {
            // the user must authenticate again
        }
        assertFalse(pass.discardSignPermission(args("user-5", "Fingerprint")));
    }

    @Test
    public void fromV40000CertificatesNeedAnAuthenticatedUser() {
        device(40000, 0L, "Fingerprint");
        pass.registerAuthenticator("Fingerprint");
        // From V40000, authenticating before any bind fails with 48. After bind, issuing and
        // signing with a certificate work as before.
        pass.authenticate(args("user-6", "Fingerprint"), (code, res) -> r.set(new Object[] {code, res}));
        assertEquals(48, done()[0]);
        pass.bind(args("user-6", "Fingerprint"), (code, res) -> r.set(new Object[] {code, res}));
        assertEquals(0, done()[0]);
        pass.issueCertificate((code, res) -> r.set(new Object[] {code, res}), "RSA2048", codes[0], codes[1], 0x20, ca.address());
        assertEquals(0, done()[0]);
        SCertificate cert = held().get(0);
        byte[] data = "order".getBytes();
        assertArrayEquals(data, pass.p7Verify(pass.p7Sign(data, cert.getCertificate())));
    }
}
