/*
 * Builds a server home in a temporary directory and starts CryptoInit from it. The home holds a
 * CA-issued certificate and password-encrypted key for both sign and km uses, a log folder and
 * crypto-config.xml. The first test then checks that the loaded keys sign, decrypt, wrap and
 * unwrap secret keys, and stamp each audit line with a keyed digest. The second test sets up a
 * console writer through LoggerFactory and captures System.out, restoring both in a finally block.
 */
package com.ellazo.km;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellazo.crypto.CryptoInit;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The server side: start-up from crypto-config.xml, the key manager's keys, and the audit log. */
public class KMServerTest {
    private static final byte[] DATA = "server data".getBytes();

    private static void write(File f, byte[] data) throws Exception {
        // Creates missing parent folders, so cert/ and conf/ need no separate setup.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    @Test
    public void startsFromItsConfigurationAndUsesItsKeys() throws Exception {
        File home = Files.createTempDirectory("crypto").toFile();
        SGKeyPair ca = TestPki.ca();
        String[] uses = { "sign", "km" };
        // Trace: i = 0 writes signCert.der and signPri.key with serial 20, and i = 1 writes
        // kmCert.der and kmPri.key with serial 21. These are the file names the config's Resource
        // elements name.
        for (int i = 0; i < uses.length; i++) {
            SGKeyPair kp = TestPki.keyPair();
            write(new File(home, "cert/" + uses[i] + "Cert.der"), TestPki.certificate("CN=server-" + uses[i] + ",O=bank,C=kr",
                    "CN=Test CA,O=yessign,C=kr", kp.getPublic(), ca.getPrivate(), 20 + i, null, null, null));
            // Encrypted under the same password that the config gives in plain form, so init can
            // open both keys.
            write(new File(home, "cert/" + uses[i] + "Pri.key"),
                    new SGPrivateKeyGenerator(kp.getPrivate().getPrivateKey()).generate("server-pw").getEncoded());
        }
        new File(home, "log").mkdirs();
        // The log dir and the certificate dir are both given relative to ${home.dir}. The later
        // check finds the log under home/log.
        write(new File(home, "conf/crypto-config.xml"), ("<CryptoConfig>"
                + "<Logger><Writer class=\"com.ellazo.km.AuditLogWriter\" level=\"INFO\">"
                + "<Param name=\"dir\" value=\"${home.dir}/log\"/><Param name=\"prefix\" value=\"audit\"/>"
                + "<Param name=\"suffix\" value=\".log\"/><Param name=\"autoflush\" value=\"true\"/></Writer></Logger>"
                + "<Certificates><Certificate id=\"server\" keystore=\"pkcs8\" dir=\"${home.dir}/cert\">"
                + "<Resource type=\"sign\" certFile=\"signCert.der\" keyFile=\"signPri.key\"/>"
                + "<Resource type=\"km\" certFile=\"kmCert.der\" keyFile=\"kmPri.key\"/>"
                + "<Password encode=\"plain\"><TextData>server-pw</TextData></Password></Certificate></Certificates>"
                + "</CryptoConfig>").getBytes("UTF-8"));
        // Runs only after every file it reads has been written.
        CryptoInit.init(home.getPath());

        // the key manager's signing key, used by index
        SGCertificate signCert = SGCertificateFactory.getInstance().generateCertificate(KeyStore.SIGN_CERT);
        // The expected subject DN has lower-case attribute names and values, unlike the DN the
        // certificate was issued with.
        assertEquals("cn=server-sign,o=bank,c=kr", signCert.getSubjectDN());
        SGPrivateKey signKey = SGKeyFactory.getInstance().generatePrivate(KeyStore.SIGN_CERT);
        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(signKey);
        byte[] sig = signer.sign(DATA);
        SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
        verifier.init(signCert);
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));

        // a message for the km certificate, opened with the km key
        SGCertificate kmCert = SGCertificateFactory.getInstance().generateCertificate(KeyStore.KM_CERT);
        SGRsaCipher enc = new SGRsaCipher("RSA");
        enc.init(kmCert);
        KMRsaCipher dec = new KMRsaCipher();
        // The message is encrypted with the public key from the km certificate and opened with the
        // private key held by the key manager.
        dec.init(KMKeyFactory.getInstance().getPrivateKey(KeyStore.KM_CERT));
        assertArrayEquals(DATA, dec.doFinal(enc.doFinal(DATA)));

        // secret keys stay encrypted outside the key manager; wrapped for its km certificate they unwrap
        KMSecretKey sk = KMSecretKeyFactory.getInstance().generateSecretKey(16);
        // The key is wrapped for the km certificate and unwrapped again, so back must behave like
        // sk.
        KMSecretKey back = KMSecretKeyFactory.getInstance().unwrapSecretKey(KMSecretKeyFactory.getInstance().wrapSecretKey(kmCert, sk));
        KMBlockCipher c1 = new KMBlockCipher();
        c1.init(1, sk);
        KMBlockCipher c2 = new KMBlockCipher();
        c2.init(2, back);
        // With mode 1 on the original key and mode 2 on the unwrapped one, DATA must come back
        // unchanged. The HMACs below must also agree.
        assertArrayEquals(DATA, c2.doFinal(c1.doFinal(DATA)));
        KMHMac m1 = new KMHMac();
        m1.init(sk);
        m1.update(DATA);
        KMHMac m2 = new KMHMac();
        m2.init(back);
        m2.update(DATA);
        assertArrayEquals(m1.digest(), m2.digest());

        // the audit log: each line carries its keyed digest
        com.ellazo.logging.Logger.getLogger(KMServerTest.class).info("audited event");
        File[] logs = new File(home, "log").listFiles();
        // autoflush is on, so the line is on disk now. It must land in the single file created
        // under log.
        assertEquals(1, logs.length);
        List lines = Files.readAllLines(logs[0].toPath());
        String last = (String) lines.get(lines.size() - 1);
        assertTrue(last.contains("audited event"));
        // The marker " [HMACWithSHA1: " is 16 characters. The tag runs from after it up to, but
        // not including, the closing last character, and it must equal the Base64 digest of the
        // text before the marker.
        String line = last.substring(0, last.indexOf(" [HMACWithSHA1: "));
        String tag = last.substring(last.indexOf(" [HMACWithSHA1: ") + 16, last.length() - 1);
        assertEquals(com.sg.welleza.api.crypto.SGBase64.encode(KeyStore.getInstance().digest(line.getBytes()), false), tag);
        // One extra character must change the digest, so the tag is bound to the exact line.
        assertFalse(tag.equals(com.sg.welleza.api.crypto.SGBase64.encode(
                KeyStore.getInstance().digest((line + "x").getBytes()), false)));
    }

    @Test
    public void consoleWriterPrintsTheFormattedLinesOfItsLevel() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Map conf = new HashMap();
            conf.put("class", "com.ellazo.logging.impl.ConsoleWriter");
            conf.put("level", "INFO");
            // The expected output shows the parts: %P gives the level, %m the message, the quoted
            // 'at' literal text, %c the simple class name and %n "\r\n".
            conf.put("MessageFormat", "[%P] %m 'at' %c%n");
            com.ellazo.logging.LoggerFactory.getInstance().init(Collections.singletonList(conf));
            com.ellazo.logging.Logger log = com.ellazo.logging.Logger.getLogger(KMServerTest.class);
            // DEBUG is below the INFO level, so this line must not appear.
            log.debug("not shown");
            log.info("shown");
            assertFalse(log.isDebugEnabled());
        } finally {
            System.setOut(stdout);
            // An empty list resets the factory, so no console writer remains for later code.
            com.ellazo.logging.LoggerFactory.getInstance().init(Collections.EMPTY_LIST);
        }
        assertEquals("[INFO] shown at KMServerTest\r\n", out.toString());
    }
}
