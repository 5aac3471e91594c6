/*
 * Plain JUnit tests of the SG API's key and certificate layer. They cover provider registration by
 * SGAPI.init, and SGCertificateFactory parsing from DER, text, a stream, a file and bytes, with
 * the class it picks per issuer. They also cover NPKI private key decryption, password change,
 * random merging, bio keys, RSA key pair generation, and checking a user against the certificate's
 * VID. Fixtures come from the package's TestPki helper, whose certificate, key file, password, IDN
 * and random must agree for the key and VID tests to pass. Tests share only the JVM-wide providers
 * that init registers.
 */
package com.sg.welleza.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.SGPrivateKeyUtils;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.junit.Test;

/** Initialisation, certificates, NPKI keys and the VID of the SG API. */
public class SGApiKeyTest {

    @Test
    public void initRegistersTheProviders() {
        // init is called twice, so a second registration of the same providers must not throw.
        SGAPI.init();
        SGAPI.init();
        assertNotNull(Security.getProvider("ZenveTia_advance"));
        assertNotNull(Security.getProvider("KICA"));
        assertNotNull(SGAPI.getVersion());
    }

    @Test
    public void parsesCertificatesInEveryForm() throws Exception {
        byte[] der = TestPki.userCertificate();
        SGCertificateFactory f = SGCertificateFactory.getInstance();
        SGCertificate cert = f.generateCertificate(der);
        assertTrue(cert instanceof NPKICertificate);
        assertEquals("cn=hong,ou=personal,o=yessign,c=kr", cert.getSubjectDN());
        // The serial number is returned as a decimal string.
        assertEquals("7", cert.getSerialNumber());
        assertTrue(cert.validatePolicy(TestPki.POLICY));

        // The text from cert.toString() parses back to the identical DER.
        assertArrayEquals(der, f.generateCertificate(cert.toString()).getEncoded());
        assertArrayEquals(der, f.generateCertificate(new ByteArrayInputStream(der)).getEncoded());
        // The file is closed before parsing and is deleted when the JVM exits.
        File file = File.createTempFile("signCert", ".der");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(der);
        out.close();
        assertArrayEquals(der, f.generateCertificate(file).getEncoded());
        // PEM bytes go through the facade too
        assertArrayEquals(der, f.generateCertificate(cert.toString().getBytes()).getEncoded());
    }

    @Test
    public void governmentIssuersGiveGpkiCertificates() throws Exception {
        SGKeyPair kp = TestPki.user();
        // An issuer with O=Government of Korea and OU=GPKI must yield a GPKICertificate of type
        // "GPKI", whereas the yessign user certificate above yields NPKICertificate.
        byte[] der = TestPki.certificate("CN=clerk,OU=people,O=Government of Korea,C=KR",
                "CN=CA131000001,OU=GPKI,O=Government of Korea,C=KR", kp.getPublic(), TestPki.ca().getPrivate(), 9,
                null, null, null);
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(der);
        assertTrue(cert instanceof GPKICertificate);
        assertEquals("GPKI", cert.getType());
        assertEquals("9", cert.getSerialNumber());
    }

    @Test
    public void rawCertificateIsThePublicKey() throws Exception {
        SGKeyPair kp = TestPki.user();
        // The RAW factory takes an encoded public key rather than a certificate; the modulus check
        // shows it wraps that same key.
        SGCertificate raw = SGCertificateFactory.getInstance("RAW").generateCertificate(kp.getPublic().getEncoded());
        assertTrue(raw instanceof RAWCertificate);
        assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(),
                ((RSAPublicKey) ((RAWCertificate) raw).getPublicKey()).getModulus());
    }

    @Test
    public void opensAnEncryptedNpkiKey() throws Exception {
        byte[] encoded = TestPki.userKey();
        // Decryption must give back the RANDOM stored in the key file and the same encoding as the
        // fixture's RAW private key.
        SGPrivateKey key = SGKeyFactory.getInstance("NPKI").generatePrivate(0, encoded, TestPki.PASSWORD);
        assertTrue(key instanceof NPKIPrivateKey);
        assertArrayEquals(TestPki.RANDOM, key.getRandom());
        assertArrayEquals(TestPki.user().getPrivate().getPrivateKey().getEncoded(), key.getPrivateKey().getEncoded());
        // The constructor takes the bytes first, the 0 second and the password third, unlike the
        // factory call above.
        NPKIPrivateKey direct = new NPKIPrivateKey(encoded, 0, TestPki.PASSWORD);
        assertArrayEquals(TestPki.RANDOM, direct.getRandom());
    }

    @Test
    public void givesThePrivateKeyOfAStoredDerKey() throws Exception {
        SGPrivateKey key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
        assertArrayEquals(TestPki.user().getPrivate().getPrivateKey().getEncoded(),
                SGPrivateKeyUtils.getPrivateKey(key, TestPki.PASSWORD).getEncoded());
    }

    @Test
    public void wrongPasswordIsRefused() {
        byte[] encoded = TestPki.userKey();
        try {
            // A wrong password must throw SGCryptoException from the constructor itself, so
            // opening the key fails at construction.
            new NPKIPrivateKey(encoded, 0, "not-the-password");
            fail();
        } catch (SGCryptoException expected) {
        }
    }

    @Test
    public void changesPasswordAndMergesRandom() throws Exception {
        // changePassword returns new encoded bytes that keep the random; only the new password may
        // open them.
        byte[] changed = SGPrivateKeyUtils.changePassword(TestPki.userKey(), TestPki.PASSWORD, "new-pw");
        assertArrayEquals(TestPki.RANDOM, new NPKIPrivateKey(changed, 0, "new-pw").getRandom());
        try {
            new NPKIPrivateKey(changed, 0, TestPki.PASSWORD);
            fail("old password still opens the key");
        } catch (SGCryptoException expected) {
        }
        byte[] other = "another-random-value".getBytes();
        // The replacement random is 20 bytes, like RANDOM, and mergeRandom must make it the key's
        // new random.
        byte[] merged = SGPrivateKeyUtils.mergeRandom(TestPki.userKey(), TestPki.PASSWORD, other);
        assertArrayEquals(other, new NPKIPrivateKey(merged, 0, TestPki.PASSWORD).getRandom());
    }

    @Test
    public void bioKeyIsMarkedWithItsBiometricType() throws Exception {
        byte[] ha1 = "biometric-random-val".getBytes();
        SGPrivateKey bio = new SGPrivateKeyGenerator(TestPki.user().getPrivate().getPrivateKey())
                .generateBioKey(2, "bio-pw", ha1);
        EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(bio.getEncoded()));
        // Use type 2 must yield the KISA fingerprint algorithm OID, yet the result still opens as
        // an NPKI key under its password and carries ha1 as its random.
        assertEquals(KISAObjectIdentifiers.id_FingerPrint, epki.getEncryptionAlgorithm().getObjectId());
        assertArrayEquals(ha1, new NPKIPrivateKey(bio.getEncoded(), 0, "bio-pw").getRandom());
    }

    @Test
    public void generatesRsaKeyPairs() {
        SGKeyPair kp = SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI)
                .initialize(1, 1024, new SecureRandom()).generateKeyPair();
        assertEquals(1024, ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
        assertEquals("RAW", kp.getPrivate().getKeyType());
        assertEquals(1, kp.getPrivate().getUseType());
        try {
            // initialize(2, 1024, null) must throw IllegalArgumentException.
            SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(2, 1024, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void checksTheUserAgainstTheVid() throws Exception {
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(TestPki.userCertificate());
        NPKIPrivateKey key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
        // validateUser returns normally on a match and throws SGCertificateException otherwise;
        // the random is passed Base64-encoded.
        cert.validateUser(TestPki.IDN, com.sg.welleza.api.crypto.SGBase64.encode(key.getRandom()));
        // getCertVirtualID returns the VID as a DER OCTET STRING, not as the bare 32-byte digest.
        assertArrayEquals(new DEROctetString(TestPki.vid(TestPki.IDN, TestPki.RANDOM)).getDEREncoded(),
                cert.getCertVirtualID());
        assertNotNull(cert.getCertVID());
        try {
            cert.validateUser("8001011234568", com.sg.welleza.api.crypto.SGBase64.encode(key.getRandom()));
            fail("another IDN matched the VID");
        } catch (SGCertificateException expected) {
        }
        try {
            // The wrong random is also 20 bytes, so the failure comes from its value, not its
            // length.
            cert.validateUser(TestPki.IDN, com.sg.welleza.api.crypto.SGBase64.encode("wrong-random-value!!".getBytes()));
            fail("another random matched the VID");
        } catch (SGCertificateException expected) {
        }
    }
}
