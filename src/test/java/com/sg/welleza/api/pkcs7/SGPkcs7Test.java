/*
 * Tests the PKCS#7 generators and readers in pairs, using one certificate and key loaded once for
 * the class. Each test builds a message with a generator by calling init, adding a signer or
 * recipient, calling update, then doFinal or getEncoded. It feeds the bytes to the matching
 * reader, which must return the original MESSAGE. Signed data is checked with the content attached
 * and detached, against altered content, and as made by the CMS generator. Enveloped, secret-key
 * encrypted and signed-and-enveloped data are checked for round trips, for reuse of a generator
 * after reset, and for streaming through the file encoder and decoder.
 */
package com.sg.welleza.api.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.cms.CMSSignedDataGenerator;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 signed, enveloped, encrypted and signed-and-enveloped data, made and opened. */
public class SGPkcs7Test {
    /**
     * The text "10000" in this payload is what the tampering test finds and rewrites inside the
     * encoded signature.
     */
    private static final byte[] MESSAGE = "transfer 10000 KRW to 123-456".getBytes();
    private static SGCertificate cert;
    private static SGPrivateKey key;

    /**
     * Runs once before any test, and the tests only read the shared cert and key afterwards, so
     * the tests can run in any order.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        cert = SGCertificateFactory.getInstance().generateCertificate(TestPki.userCertificate());
        key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
    }

    /**
     * The tests pass type 0 when the result goes to initAttached and type 1 when it goes to
     * initDetached.
     */
    private static byte[] sign(int type) throws Exception {
        SGSignedDataGenerator gen = new SGSignedDataGenerator();
        gen.init(type);
        gen.addSignerCertificate(cert, key);
        gen.update(MESSAGE);
        return gen.getEncoded();
    }

    @Test
    public void signsAndVerifiesAttachedData() throws Exception {
        SGSignedData sd = new SGSignedData();
        sd.initAttached();
        sd.update(sign(0));
        assertArrayEquals(MESSAGE, sd.verify());
        // One signer was added, so exactly one signature info is expected, and it carries the
        // signer's certificate.
        List infos = sd.getSignatureInfos();
        assertEquals(1, infos.size());
        assertEquals(cert.getSubjectDN(), ((SGSignatureInfo) infos.get(0)).getCertificate().getSubjectDN());
    }

    @Test
    public void signsWithHyphenatedDigestName() throws Exception {
        // the FIDO client asks for "SHA-256", so the signer is named "SHA-256withRSA"
        SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA-256");
        gen.init(0);
        gen.addSignerCertificate(cert, key);
        gen.update(MESSAGE);
        SGSignedData sd = new SGSignedData();
        sd.initAttached();
        sd.update(gen.getEncoded());
        assertArrayEquals(MESSAGE, sd.verify());
    }

    @Test
    public void verifiesDetachedData() throws Exception {
        SGSignedData sd = new SGSignedData();
        // The detached signature is given at init and the content comes through update, so verify
        // checks the content against that signature.
        sd.initDetached(sign(1));
        sd.update(MESSAGE);
        sd.verify();

        SGSignedData other = new SGSignedData();
        other.initDetached(sign(1));
        // Only the amount differs, yet verify must throw SGPkcs7Exception.
        other.update("transfer 99999 KRW to 123-456".getBytes());
        try {
            other.verify();
            fail("verified other data");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void tamperedSignedDataFails() throws Exception {
        byte[] p7 = sign(0);
        // ISO-8859-1 maps each byte to one char and back. Only the bytes of the embedded "10000"
        // become "90000", and the rest of the encoding stays intact, so the change hits the signed
        // content alone.
        String text = new String(p7, "ISO-8859-1").replace("10000", "90000");
        SGSignedData sd = new SGSignedData();
        sd.initAttached();
        sd.update(text.getBytes("ISO-8859-1"));
        try {
            sd.verify();
            fail("tampered content verified");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void cmsGeneratorOutputVerifies() throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.init(0);
        // The CMS generator takes the signer certificate and key bundled in an SGCertificateSet,
        // and SGSignedData must be able to read its output.
        SGCertificateSet set = new SGCertificateSet();
        set.setSignCertificate(cert);
        set.setSignPrivateKey(key);
        gen.addSignerCertificate(set);
        gen.update(MESSAGE);
        SGSignedData sd = new SGSignedData();
        sd.initAttached();
        sd.update(gen.getEncoded());
        assertArrayEquals(MESSAGE, sd.verify());
    }

    @Test
    public void envelopesForARecipient() throws Exception {
        SGEnvelopedDataGenerator gen = new SGEnvelopedDataGenerator("SEED/CBC/PKCS5");
        gen.init(SGEnvelopedDataGenerator.ATTACHED);
        gen.addRecipient(cert);
        gen.update(MESSAGE);
        // doFinal is called before getEncoded, and the reader opens the result with the
        // recipient's own certificate and key.
        gen.doFinal();
        byte[] p7 = gen.getEncoded();

        SGEnvelopedData ed = new SGEnvelopedData();
        ed.initAttached(cert, key);
        ed.update(p7);
        assertArrayEquals(MESSAGE, ed.doFinal());
    }

    @Test
    public void encryptsWithASecretKey() throws Exception {
        SGSecretKey sk = SGSecretKeyFactory.getInstance().generate(16, 16);
        SGEncryptedDataGenerator gen = new SGEncryptedDataGenerator("SEED/CBC/PKCS5");
        gen.init(SGEncryptedDataGenerator.ATTACHED, sk);
        gen.update(MESSAGE);
        gen.doFinal();
        byte[] p7 = gen.getEncoded();

        SGEncryptedData ed = new SGEncryptedData();
        ed.initAttached(sk);
        ed.update(p7);
        assertArrayEquals(MESSAGE, ed.doFinal());

        SGEncryptedData wrong = new SGEncryptedData();
        wrong.initAttached(SGSecretKeyFactory.getInstance().generate(16, 16));
        wrong.update(p7);
        try {
            // A wrong key may throw SGPkcs7Exception or return other bytes. Both outcomes pass,
            // and only getting back MESSAGE fails the test.
            byte[] out = wrong.doFinal();
            if (java.util.Arrays.equals(MESSAGE, out))
                fail("another key decrypted the message");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void signsAndEnvelopes() throws Exception {
        SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator("SEED/CBC/PKCS5", "SHA256");
        gen.init(0);
        gen.addRecipient(cert);
        gen.addSignerCertificate(cert, key);
        gen.update(MESSAGE);
        gen.doFinal();
        byte[] p7 = gen.getEncoded();

        SGSignedAndEnvelopedData sed = new SGSignedAndEnvelopedData();
        sed.initAttached(cert, key);
        sed.update(p7);
        assertArrayEquals(MESSAGE, sed.doFinal());
        // One signer was added, so the opened data reports one signature info.
        assertEquals(1, sed.getSignatureInfos().size());

        // After reset the generator signs and envelopes a second message.
        gen.reset();
        byte[] second = "transfer 20000 KRW to 654-321".getBytes();
        gen.init(0);
        gen.addRecipient(cert);
        gen.update(second);
        gen.doFinal();

        sed = new SGSignedAndEnvelopedData();
        sed.initAttached(cert, key);
        sed.update(gen.getEncoded());
        assertArrayEquals(second, sed.doFinal());
    }

    @Test
    public void streamsFilesThroughSignAndEnvelope() throws Exception {
        File in = File.createTempFile("plain", ".bin");
        File enc = File.createTempFile("p7enc", ".out");
        File out = File.createTempFile("plain", ".out");
        in.deleteOnExit();
        enc.deleteOnExit();
        out.deleteOnExit();
        // Each byte is i*31 cut to a byte. For example, i = 9 gives 279, which wraps to 23.
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31);
        FileOutputStream fos = new FileOutputStream(in);
        fos.write(data);
        fos.close();

        SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator("SEED/CBC/PKCS5", "SHA256");
        gen.init(1);
        gen.addRecipient(cert);
        gen.addSignerCertificate(cert, key);
        // encode streams the plain file into the encoded file and returns the size written.
        // Encoding overhead makes that size larger than the 30000 input bytes.
        long size = new SGP7FileEncoder(gen).encode(in.getPath(), enc.getPath());
        assertEquals(true, size > data.length);

        SGSignedAndEnvelopedData sed = new SGSignedAndEnvelopedData();
        // The reader is given the same type 1 that the generator used, and the recipient's
        // certificate and key.
        sed.init(1, cert, key);
        // decode returns the number of plain bytes written, which must equal the input length, and
        // the written file must hold the same bytes.
        assertEquals(data.length, new SGP7FileDecoder(sed).decode(enc.getPath(), out.getPath()));
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(out.toPath()));
    }
}
