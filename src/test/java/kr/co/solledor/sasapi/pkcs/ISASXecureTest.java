/*
 * Tests iSASXecure against a certificate and private key written in the NPKI folder layout on
 * Robolectric's external storage. The certificate is a self-signed RSA certificate, and the key is
 * password-sealed by npkiKey. Each test gets a new RSA key pair. The flows need a fixed order:
 * findCert, then verifyPassword, before signDataCMS or envelopIdNum. The block session test
 * instead talks to a BlockServer through blockEnc and blockDec.
 */
package kr.co.solledor.sasapi.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.standin.BlockServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;

@RunWith(RobolectricTestRunner.class)
public class ISASXecureTest {
    /**
     * These 20 bytes are stored as an attribute inside the sealed private key. The envelope test
     * expects the same bytes back, so the two uses must stay identical.
     */
    private static final byte[] R = {5, 4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4};
    private KeyPair user;
    private String certJson;

    /**
     * Builds a certificate whose issuer and subject are both CN=name. It is valid from one day ago
     * for 365 days, has serial 0x1234 and is signed SHA256withRSA with the pair's own private key.
     * The result is the DER of the three-part certificate sequence. 86400000 ms is one day.
     */
    private static byte[] selfSigned(KeyPair pair, String name) throws Exception {
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(0x1234)));
        tbs.setIssuer(new X500Name("CN=" + name));
        tbs.setSubject(new X500Name("CN=" + name));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L * 365)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(sha256Rsa);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(certificate.getEncoded());
        return new DERSequence(new ASN1Encodable[]{certificate, sha256Rsa, new DERBitString(signer.sign())}).getEncoded();
    }

    /** signPri.key as NPKI stores it: PKCS#8 with R, SEED-CBC under PBKDF1-SHA1 (seedCBCWithSHA1). */
    private static byte[] npkiKey(KeyPair pair, String password) throws Exception {
        // Re-encodes the JDK's PKCS#8 key with the same algorithm and key, adding an attribute set
        // that carries R.
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded());
        byte[] pkcs8 = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(R)))))
                .getEncoded();
        byte[] salt = {11, 22, 33, 44, 55, 66, 77, 88};
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The buffer holds the password bytes followed by the salt. It is sized by the password's
        // character count, which equals its UTF-8 length only for ASCII passwords such as
        // "pw-1234!".
        byte[] input = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), password.length() + salt.length);
        System.arraycopy(salt, 0, input, password.length(), salt.length);
        // One digest of password plus salt, then 2047 more in the loop, gives 2048 rounds,
        // matching the iteration count stored below.
        byte[] dk = sha1.digest(input);
        for (int i = 1; i < 2048; i++) {
            dk = sha1.digest(dk);
        }
        // The key is the first 16 bytes of the 20-byte digest. The IV is the SHA-1 of bytes 16 to
        // 19, cut to 16 bytes.
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        byte[] data = KISA_SEED_CBC.SEED_CBC_Encrypt(Arrays.copyOf(dk, 16), iv, pkcs8, 0, pkcs8.length);
        // Same salt, iteration count and data layout that SasCryptoTest parses with
        // EncryptedPrivateKeyInfo.
        return new DERSequence(new ASN1Encodable[]{
                new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
                        new DERSequence(new ASN1Encodable[]{new DEROctetString(salt), new ASN1Integer(2048)})}),
                new DEROctetString(data)}).getEncoded();
    }

    @Before
    public void setUp() throws Exception {
        user = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File folder = new File(Environment.getExternalStorageDirectory(), "NPKI/yessign/USER/cn=user");
        folder.mkdirs();
        Files.write(new File(folder, "signCert.der").toPath(), selfSigned(user, "user"));
        Files.write(new File(folder, "signPri.key").toPath(), npkiKey(user, "pw-1234!"));
        // The path is inserted without JSON escaping, which works while it contains no quotes or
        // backslashes.
        certJson = "{\"Path\":\"" + folder.getAbsolutePath() + "\"}";
    }

    @Test
    public void unlockedCertificateSignsPkcs7() throws Exception {
        iSASXecure xecure = new iSASXecure();
        assertTrue(xecure.findCert(certJson));
        // The serial 0x1234 set in selfSigned is reported as the hex digits "1234".
        assertEquals("1234", xecure.getSerial());
        assertTrue(xecure.verifyPassword("pw-1234!"));

        // With "Y", the signed content is embedded in the CMS, as the check on the encapsulated
        // content below shows.
        String cms = xecure.signDataCMS("SHA256", "이체 확인 1000원", "Y");

        // The signature comes back as Base64 of a DER ContentInfo.
        ContentInfo contentInfo = ContentInfo.getInstance(Base64.getDecoder().decode(cms));
        assertEquals(PKCSObjectIdentifiers.signedData, contentInfo.getContentType());
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        assertEquals("이체 확인 1000원", new String(((DEROctetString) signedData.getEncapContentInfo().getContent()).getOctets(), StandardCharsets.UTF_8));
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(user.getPublic());
        // The signature covers the DER encoding of the signed attributes. Verifying with the
        // user's public key shows that the unlocked private key did the signing.
        verifier.update(signerInfo.getAuthenticatedAttributes().getEncoded());
        assertTrue(verifier.verify(signerInfo.getEncryptedDigest().getOctets()));
    }

    @Test
    public void wrongPasswordLeavesKeyLocked() throws Exception {
        iSASXecure xecure = new iSASXecure();
        assertTrue(xecure.findCert(certJson));
        assertFalse(xecure.verifyPassword("wrong"));
        // While the key is still locked, signing returns an empty string rather than throwing.
        assertEquals("", xecure.signDataCMS("SHA256", "data", "N"));
        // A serial that matches no stored certificate makes findCert return false.
        assertFalse(new iSASXecure().findCert("{\"Serial\":\"ffff\"}"));
    }

    @Test
    public void idNumberEnvelopedWithRandomForServer() throws Exception {
        KeyPair server = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        iSASXecure xecure = new iSASXecure();
        xecure.findCert(certJson);
        xecure.verifyPassword("pw-1234!");

        // Returns 0 on success. It takes the server certificate as Base64 DER and a 13-digit ID
        // number.
        assertEquals(0, xecure.envelopIdNum(Base64.getEncoder().encodeToString(selfSigned(server, "server")), "8001011234567"));

        // A PKCS#1 v1.5 RSA decryption with the server key yields a DER sequence of the ID string
        // followed by R. Getting R back shows it was read out of the unlocked key file.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        ASN1Sequence content = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(
                cipher.doFinal(Base64.getDecoder().decode(xecure.getVIDInfo()))));
        assertEquals("8001011234567", content.getObjectAt(0).toString());
        assertArrayEquals(R, DERBitString.getInstance(content.getObjectAt(1)).getBytes());
    }

    @Test
    public void blockSessionWithTheServerSealsBothWays() throws Exception {
        BlockServer server = new BlockServer();
        try {
            iSASXecure xecure = new iSASXecure();
            // The part of the sealed text before the first ';' is what server.seal takes below to
            // seal a reply that blockDec must open.
            String sealed = xecure.blockEnc("SEED", server.address(), "주민번호 800101", "GET");

            assertEquals("주민번호 800101", server.open(sealed));
            assertEquals("조회 결과 0000", xecure.blockDec("SEED", server.seal(sealed.split(";")[0], "조회 결과 0000")));
        } finally {
            server.stop();
        }
    }
}
