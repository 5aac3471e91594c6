/*
 * Tests of the first CMP client against one CmpCa that is started before the class and closed
 * after it, and that every test shares. issue runs General to fetch the CA certificate and then
 * Initialization to get sign and KM certificates over one TCP connection. Other tests build on it
 * to renew, recover and revoke, and to check that both clients reject a request signed with a
 * foreign key. Further tests cover the connection's framing, status handling, answer verification
 * and a wrong auth code.
 */
package com.sg.welleza.api.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.standin.CmpCa;
import com.sg.welleza.standin.IssuingCa;

import java.util.Map;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificate issuance over CMP against the stand-in CA on 127.0.0.1. */
public class CmpTest {
    private static final String REF = "12345678";
    private static final String AUTH = "ABCD-EFGH-IJKL";
    private static CmpCa ca;

    @BeforeClass
    public static void start() throws Exception {
        ca = new CmpCa(REF, AUTH);
    }

    @AfterClass
    public static void stop() throws Exception {
        ca.close();
    }

    /**
     * Each call makes two new key pairs, so each test's certificates carry their own keys; only
     * the auth code varies, which wrongAuthCodeIsRefused uses.
     */
    private static UserInfo user(String authCode) {
        UserInfo u = new UserInfo();
        u.setReferNumber(REF);
        u.setAuthCode(authCode);
        u.setIdn(TestPki.IDN);
        u.setSignKeyPair(TestPki.keyPair());
        u.setKmKeyPair(TestPki.keyPair());
        return u;
    }

    /** Fetches the CA certificate and has the certificates issued, as the app's BioInfoCMPUtil does. */
    private static Map issue(UserInfo u) throws Exception {
        // The listener is the only way the result comes back, so an array cell holds it for the
        // anonymous class; null is returned if the listener never ran.
        final Map[] result = new Map[1];
        CMPConnection conn = new CMPConnection("127.0.0.1", ca.getPort());
        conn.connect();
        try {
            // General runs first on the same connection, and its issuer certificate is passed to
            // Initialization, which runs with key backup off.
            General general = new General(u);
            general.setConnection(conn);
            general.execute();
            Initialization init = new Initialization(u);
            init.setIssuerCert(general.getIssuerCert());
            init.setKeyBackup(false);
            init.setConnection(conn);
            init.setListener(new CMPEventListener() {
                public void onSuccess(Object o) {
                    result[0] = (Map) o;
                }
            });
            init.execute();
        } finally {
            // Closing in finally keeps the socket from staying open when a command throws, as it
            // does with the wrong auth code.
            conn.close();
        }
        return result[0];
    }

    @Test
    public void issuesSignAndKmCertificates() throws Exception {
        UserInfo u = user(AUTH);
        Map result = issue(u);
        SGCertificate sign = (SGCertificate) result.get("signCert");
        SGCertificate km = (SGCertificate) result.get("kmCert");
        // Both certificates must carry the public keys of the user's pairs, and once caPubs is set
        // on the user, getIssuerCert gives back the CA's subject DN.
        assertEquals(CmpCa.CA_DN, sign.getIssuerDN());
        assertArrayEquals(u.getSignKeyPair().getPublic().getEncoded(),
                ((NPKICertificate) sign).getPublicKey().getEncoded());
        assertArrayEquals(u.getKmKeyPair().getPublic().getEncoded(), ((NPKICertificate) km).getPublicKey().getEncoded());
        assertNotNull(result.get("caPubs"));
        u.setCaPubs((byte[]) result.get("caPubs"));
        assertEquals(CmpCa.CA_DN, u.getIssuerCert().getSubjectDN());
        // the VID sent encrypted in the request is in the certificate: the user's random matches it
        sign.validateUser(TestPki.IDN, com.sg.welleza.api.crypto.SGBase64.encode(u.getRandom()));
        // Waits 200 ms before reading the last entry of the CA's received list, which must be 19.
        Thread.sleep(200);
        assertEquals(Integer.valueOf(19), ca.received.get(ca.received.size() - 1));
    }

    /**
     * Same listener as in Cmp2Test: the null that revocation reports is stored as "revoked".
     */
    private static CMPEventListener into(final Object[] box) {
        return new CMPEventListener() {
            public void onSuccess(Object o) {
                box[0] = o == null ? "revoked" : o;
            }
        };
    }

    @Test
    public void renewsRecoversAndRevokes() throws Exception {
        UserInfo u = user(AUTH);
        Map issued = issue(u);
        SGCertificate caCert = ca.getCertificate();
        u.setSignCert((SGCertificate) issued.get("signCert"));
        u.setKmCert((SGCertificate) issued.get("kmCert"));
        // The first sign pair's private key is kept as signPriKey before the pair is replaced, so
        // the renewal request is signed with the current key.
        u.setSignPriKey(u.getSignKeyPair().getPrivate());

        // renewal: new keys, the request signed with the current key
        u.setSignKeyPair(TestPki.keyPair());
        u.setKmKeyPair(TestPki.keyPair());
        Object[] box = new Object[1];
        // One connection is reopened with connect before each command and closed in finally after
        // it.
        CMPConnection conn = new CMPConnection("127.0.0.1", ca.getPort());
        conn.connect();
        try {
            KeyUpdate kur = new KeyUpdate(u);
            kur.setIssuerCert(caCert);
            kur.setConnection(conn);
            kur.setListener(into(box));
            kur.execute();
        } finally {
            conn.close();
        }
        SGCertificate renewed = (SGCertificate) ((Map) box[0]).get("signCert");
        assertArrayEquals(u.getSignKeyPair().getPublic().getEncoded(), ((NPKICertificate) renewed).getPublicKey().getEncoded());

        // recovery: issued again for new keys, the request MAC-protected with the auth code
        u.setSignKeyPair(TestPki.keyPair());
        // Clearing box means a command that never calls its listener leaves null here, so the cast
        // or assertion below fails instead of reading KeyUpdate's result.
        box[0] = null;
        conn.connect();
        try {
            KeyRecovery krr = new KeyRecovery(u);
            krr.setIssuerCert(caCert);
            krr.setConnection(conn);
            krr.setListener(into(box));
            krr.execute();
        } finally {
            conn.close();
        }
        // The recovery result is a map with a signCert for the newest key pair and a kmCert as
        // well.
        Map recovered = (Map) box[0];
        assertArrayEquals(u.getSignKeyPair().getPublic().getEncoded(),
                ((NPKICertificate) recovered.get("signCert")).getPublicKey().getEncoded());
        assertNotNull(recovered.get("kmCert"));

        // revocation of the current certificates
        u.setSignCert(renewed);
        box[0] = null;
        conn.connect();
        try {
            Revocation rr = new Revocation(u);
            rr.setIssuerCert(caCert);
            rr.setConnection(conn);
            rr.setListener(into(box));
            rr.execute();
        } finally {
            conn.close();
        }
        assertEquals("revoked", box[0]);
        // The revoked set must hold the renewed certificate's serial, built here as a BigInteger
        // from getSerialNumber.
        assertTrue(ca.revoked.contains(new java.math.BigInteger(renewed.getSerialNumber())));
    }

    @Test
    public void signedRequestsNotOfTheSendersKeyAreRefused() throws Exception {
        UserInfo u = user(AUTH);
        Map issued = issue(u);
        SGCertificate sign = (SGCertificate) issued.get("signCert");
        u.setSignCert(sign);
        u.setKmCert((SGCertificate) issued.get("kmCert"));
        u.setSignPriKey(TestPki.keyPair().getPrivate()); // not the key of the sender's certificate
        CMPConnection conn = new CMPConnection("127.0.0.1", ca.getPort());
        // The command is built before its connection opens; refused runs it and then closes the
        // connection.
        Revocation rr = new Revocation(u);
        rr.setIssuerCert(ca.getCertificate());
        rr.setConnection(conn);
        conn.connect();
        // conn::close is passed as a Runnable so that refused closes the connection whether or not
        // the command failed as expected.
        refused(rr, conn::close);
        // the second client (cmp2) reads the refusal with its own parser
        com.sg.welleza.api.cmp2.CMPConnection conn2 = com.sg.welleza.api.cmp2.CMPConnection
                .getInstance("cmp://127.0.0.1:" + ca.getPort());
        com.sg.welleza.api.cmp2.cmd.Revocation rr2 = new com.sg.welleza.api.cmp2.cmd.Revocation(u);
        rr2.setIssuerCert(ca.getCertificate());
        rr2.setConnection(conn2);
        conn2.connect();
        refused(rr2, conn2::close);
        // Neither refused request revoked anything: the issued certificate's serial is still
        // missing from the CA's revoked set.
        assertFalse(ca.revoked.contains(new java.math.BigInteger(sign.getSerialNumber())));
    }

    /** Runs the command on its connection, just opened, then closes it: the CA refuses it. */
    private static void refused(CMPCommand command, Runnable close) throws Exception {
        try {
            command.execute();
            fail("granted a request signed with another key");
        } catch (IllegalStateException e) {
            // The refusal must arrive as IllegalStateException with badMessageCheck in its
            // message, which also serves as the assertion text.
            assertTrue(e.getMessage(), e.getMessage().contains("badMessageCheck"));
        } finally {
            close.run();
        }
    }

    @Test
    public void readsAnAnswerWhoseHeaderArrivesInPieces() throws Exception {
        // This one-connection loopback server writes eight bytes: 0 0 first, then after 200 ms 0 4
        // 0 1 2 3. receive must wait for the rest of the header and return only the last three
        // bytes, 1 2 3.
        final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                s.getOutputStream().write(new byte[] { 0, 0 });
                s.getOutputStream().flush();
                Thread.sleep(200);
                s.getOutputStream().write(new byte[] { 0, 4, 0, 1, 2, 3 });
                // The server keeps the socket open for a moment after the final write before
                // try-with-resources closes it.
                Thread.sleep(200);
            } catch (Exception ignored) {
            }
        }).start();
        CMPConnection conn = new CMPConnection("127.0.0.1", server.getLocalPort());
        conn.connect();
        try {
            assertArrayEquals(new byte[] { 1, 2, 3 }, conn.receive());
        } finally {
            conn.close();
            server.close();
        }
    }

    @Test
    public void certificatesGrantedWithModificationsAreTaken() {
        // No assertion: the test passes as long as checkPKIStatusInfo does not throw for
        // grantedWithMods.
        new CertRepMessageCommon().checkPKIStatusInfo(new PKIStatusInfo(PKIStatus.grantedWithMods));
    }

    @Test
    public void aSignedAnswerWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        IssuingCa ca = new IssuingCa(CmpCa.CA_DN);
        PKIMessageParser parser = new PKIMessageParser(REF, AUTH);
        parser.setIssuerCert(SGCertificateFactory.getInstance().generateCertificate(ca.certificate));
        // The same forged answer that Cmp2Test builds, here with SHA-1 RSA protection for this
        // client's parser.
        parser.parse(Cmp2Test.answerWithAnotherAnswersSignature(ca, PKCSObjectIdentifiers.sha1WithRSAEncryption));
        try {
            parser.verify();
            fail("took an answer whose signature does not verify");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void wrongAuthCodeIsRefused() throws Exception {
        // Either exception type counts as the refusal; any other exception ends the test as an
        // error.
        try {
            issue(user("WRONG-CODE"));
            fail("issued with a wrong auth code");
        } catch (CMPException expected) {
        } catch (IllegalStateException expected) {
        }
    }
}
