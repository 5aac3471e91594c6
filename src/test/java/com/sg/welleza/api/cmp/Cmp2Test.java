package com.sg.welleza.api.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.cmd.KeyRecovery;
import com.sg.welleza.api.cmp2.cmd.KeyUpdate;
import com.sg.welleza.api.cmp2.cmd.Revocation;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.standin.CmpCa;
import com.sg.welleza.standin.IssuingCa;

import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

/** The second CMP client (cmp2): its commands over TCP and over HTTP, against the stand-in CA. */
public class Cmp2Test {
    private static final String REF = "87654321";
    private static final String AUTH = "QRST-UVWX-YZ12";

    /**
     * The listener stores each result in box[0]. Revocation reports null, so null is stored as the
     * marker "revoked", which the test can tell apart from an unset or earlier value.
     */
    private static CMPEventListener into(final Object[] box) {
        return new CMPEventListener() {
            public void onSuccess(Object o) {
                box[0] = o == null ? "revoked" : o;
            }
        };
    }

    /** Renews, recovers and revokes the certificates of a user issued by the cmp client. */
    private static void renewRecoverRevoke(CmpCa ca, String url) throws Exception {
        UserInfo u = new UserInfo();
        u.setReferNumber(REF);
        u.setAuthCode(AUTH);
        u.setSignKeyPair(TestPki.keyPair());
        u.setKmKeyPair(TestPki.keyPair());
        // Initial issuance uses the first client's connection on the CA's TCP port, closed in
        // finally even if the command throws.
        com.sg.welleza.api.cmp.CMPConnection first = new com.sg.welleza.api.cmp.CMPConnection("127.0.0.1", ca.getPort());
        first.connect();
        final Object[] box = new Object[1];
        try {
            com.sg.welleza.api.cmp.cmd.Initialization init = new com.sg.welleza.api.cmp.cmd.Initialization(u);
            init.setIssuerCert(ca.getCertificate());
            init.setConnection(first);
            init.setListener(into(box));
            init.execute();
        } finally {
            first.close();
        }
        // The issued certificates come back in a Map under signCert and kmCert. The current sign
        // private key is kept as signPriKey before the pair is replaced below.
        u.setSignCert((SGCertificate) ((Map) box[0]).get("signCert"));
        u.setKmCert((SGCertificate) ((Map) box[0]).get("kmCert"));
        u.setSignPriKey(u.getSignKeyPair().getPrivate());

        // A fresh key pair for renewal; the assertion after KeyUpdate checks that the renewed
        // certificate carries this pair's public key.
        u.setSignKeyPair(TestPki.keyPair());
        // This one connection is used for all three commands, with connect before each and close
        // after, so it must be able to reconnect after being closed.
        CMPConnection conn = CMPConnection.getInstance(url);
        conn.connect();
        try {
            KeyUpdate kur = new KeyUpdate(u);
            kur.setIssuerCert(ca.getCertificate());
            kur.setConnection(conn);
            kur.setListener(into(box));
            kur.execute();
        } finally {
            conn.close();
        }
        // Reads signCert from the map the KeyUpdate listener stored.
        SGCertificate renewed = kur(box);
        assertArrayEquals(u.getSignKeyPair().getPublic().getEncoded(), ((NPKICertificate) renewed).getPublicKey().getEncoded());

        // Recovery asks for yet another new key pair, and KeyRecovery's own getSignCert must carry
        // its public key.
        u.setSignKeyPair(TestPki.keyPair());
        conn.connect();
        try {
            KeyRecovery krr = new KeyRecovery(u);
            krr.setIssuerCert(ca.getCertificate());
            krr.setConnection(conn);
            krr.setListener(into(box));
            krr.execute();
            assertArrayEquals(u.getSignKeyPair().getPublic().getEncoded(),
                    ((NPKICertificate) krr.getSignCert()).getPublicKey().getEncoded());
        } finally {
            conn.close();
        }

        // The renewed certificate is the one revoked, and its serial must then be in the CA's
        // revoked set.
        u.setSignCert(renewed);
        conn.connect();
        try {
            Revocation rr = new Revocation(u);
            rr.setIssuerCert(ca.getCertificate());
            rr.setConnection(conn);
            rr.setListener(into(box));
            rr.execute();
        } finally {
            conn.close();
        }
        assertEquals("revoked", box[0]);
        assertTrue(ca.revoked.contains(new java.math.BigInteger(renewed.getSerialNumber())));
    }

    private static SGCertificate kur(Object[] box) {
        return (SGCertificate) ((Map) box[0]).get("signCert");
    }

    @Test
    public void commandsOverTcp() throws Exception {
        CmpCa ca = new CmpCa(REF, AUTH);
        try {
            renewRecoverRevoke(ca, "cmp://127.0.0.1:" + ca.getPort());
        } finally {
            ca.close();
        }
    }

    @Test
    public void commandsOverHttp() throws Exception {
        CmpCa ca = new CmpCa(REF, AUTH);
        try {
            // startHttp gives the URL of the CA's HTTP endpoint, so the three commands go over
            // HTTP while issuance still uses TCP.
            renewRecoverRevoke(ca, ca.startHttp());
        } finally {
            ca.close();
        }
    }

    /** A signed revocation answer whose protection is the CA's signature, but of another answer: it does not verify. */
    static byte[] answerWithAnotherAnswersSignature(IssuingCa ca, DERObjectIdentifier alg) throws Exception {
        PKIMessageBuilder b = new PKIMessageBuilder(REF, AUTH);
        // Sender and recipient are a single space each; the body is a revocation answer with
        // status granted.
        b.setSender(" ");
        b.setRecipient(" ");
        b.setBody(new PKIBody(PKIBody.TYPE_REVOCATION_REP, new RevRepContentBuilder().add(new PKIStatusInfo(PKIStatus.granted)).build()));
        b.setProtectionAlg(alg);
        // The answer is generated with a 16-byte nonce and again with an 8-byte one. Pairing the
        // first answer's header and body with the second's protection gives a genuine CA signature
        // that covers different header bytes.
        b.setSenderNonce(new byte[16]);
        PKIMessage answer = b.generate(ca.keys.getPrivate());
        b.setSenderNonce(new byte[8]);
        return new PKIMessage(answer.getHeader(), answer.getBody(), b.generate(ca.keys.getPrivate()).getProtection()).getDEREncoded();
    }

    @Test
    public void aSignedAnswerWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        // The same IssuingCa signs the answer and supplies the parser's issuer certificate, so the
        // key matches and only the covered bytes differ.
        IssuingCa ca = new IssuingCa(CmpCa.CA_DN);
        com.sg.welleza.api.cmp2.impl.PKIMessageParser parser = new com.sg.welleza.api.cmp2.impl.PKIMessageParser(REF, AUTH);
        parser.setIssuerCert(SGCertificateFactory.getInstance().generateCertificate(ca.certificate));
        // parse is outside the try, so it must accept the bytes; only verify is expected to throw
        // IllegalStateException.
        parser.parse(answerWithAnotherAnswersSignature(ca, PKCSObjectIdentifiers.sha256WithRSAEncryption));
        try {
            parser.verify();
            fail("took an answer whose signature does not verify");
        } catch (IllegalStateException expected) {
        }
    }
}
