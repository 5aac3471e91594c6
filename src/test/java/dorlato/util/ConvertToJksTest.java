/*
 * Runs the ConvertP12ToJKS and ConvertP1ToJKS command-line mains on files in a per-test temporary
 * folder. Each test reopens the JKS they write and compares its key and certificate with the
 * originals. A 1024-bit RSA key pair and a self-signed certificate are made once for the class and
 * shared by all three tests. The P12 tool takes a source, its password, a target and an optional
 * target password; the P1 tool takes a key file, a DER certificate, a target, its password and an
 * alias.
 */
package dorlato.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.x509.X509V3CertificateGenerator;

import dorlato.jce.provider.rsa.RSAPrivateCrtKeyDorlato;

public class ConvertToJksTest {

    /**
     * Generated once in setUp and only read by the tests.
     */
    private static KeyPair pair;
    private static X509Certificate cert;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        pair = kpg.generateKeyPair();
        // Self-signed: issuer and subject are the same name and the pair's own key signs it. It is
        // valid from one minute ago (60000 ms) for one day (86400000 ms), so it is already valid
        // when the tests run.
        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        cg.setSerialNumber(BigInteger.ONE);
        cg.setIssuerDN(new X500Principal("CN=p12 user"));
        cg.setSubjectDN(new X500Principal("CN=p12 user"));
        cg.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        cg.setPublicKey(pair.getPublic());
        cg.setSignatureAlgorithm("SHA256withRSA");
        cert = cg.generate(pair.getPrivate());
    }

    /** A PKCS12 file holding the test key and certificate under "signer", password "p12pass". */
    private File p12(String name) throws Exception {
        File p12 = dir.newFile(name);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store, which KeyStore requires before setKeyEntry.
        store.load(null, null);
        store.setKeyEntry("signer", pair.getPrivate(), "p12pass".toCharArray(), new Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(p12)) {
            store.store(out, "p12pass".toCharArray());
        }
        return p12;
    }

    @Test
    public void convertsP12ToJks() throws Exception {
        File p12 = p12("user.p12");
        File jks = new File(dir.getRoot(), "user.jks");

        // The arguments are the P12 path, P12 password, JKS path and JKS password.
        ConvertP12ToJKS.main(new String[] {p12.getPath(), "p12pass", jks.getPath(), "jkspass"});

        KeyStore result = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            result.load(in, "jkspass".toCharArray());
        }
        // The key must come through byte for byte under the same alias, now opened with the JKS
        // password.
        assertArrayEquals(pair.getPrivate().getEncoded(), result.getKey("signer", "jkspass".toCharArray()).getEncoded());
        assertEquals(cert, result.getCertificate("signer"));
    }

    @Test
    public void jksTakesP12PasswordWithoutFourthArgument() throws Exception {
        File p12 = p12("three.p12");
        File jks = new File(dir.getRoot(), "three.jks");

        // With only three arguments, both the JKS store and its key open with the P12 password.
        ConvertP12ToJKS.main(new String[] {p12.getPath(), "p12pass", jks.getPath()});

        KeyStore result = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            result.load(in, "p12pass".toCharArray());
        }
        assertArrayEquals(pair.getPrivate().getEncoded(), result.getKey("signer", "p12pass".toCharArray()).getEncoded());
    }

    @Test
    public void convertsP1KeyAndCertificateToJks() throws Exception {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        // Rebuilds the key from its CRT fields through RSAPrivateCrtKeyDorlato to get the bytes
        // written as the key file.
        byte[] pkcs1 = new RSAPrivateCrtKeyDorlato(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()).getEncoded();
        File p1 = dir.newFile("user.key");
        File der = dir.newFile("user.der");
        Files.write(p1.toPath(), pkcs1);
        Files.write(der.toPath(), cert.getEncoded());

        File jks = new File(dir.getRoot(), "p1.jks");
        // The fifth argument is the alias the entry is stored under, here "1".
        ConvertP1ToJKS.main(new String[] {p1.getPath(), der.getPath(), jks.getPath(), "jkspass", "1"});

        // The converter also writes a file named after the key path with .out appended, and it
        // must equal the input bytes.
        assertArrayEquals(pkcs1, Files.readAllBytes(new File(p1.getPath() + ".out").toPath()));
        KeyStore result = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            result.load(in, "jkspass".toCharArray());
        }
        // The stored key is compared with the original JCE key's encoding, not with the key file
        // bytes.
        assertArrayEquals(k.getEncoded(), result.getKey("1", "jkspass".toCharArray()).getEncoded());
        assertArrayEquals(cert.getEncoded(), result.getCertificate("1").getEncoded());
    }
}
