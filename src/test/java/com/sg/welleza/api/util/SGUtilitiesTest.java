/*
 * Runs after SGAPI.init and covers four utilities. SGTimeStampToken reads a CMS SignedData token
 * that the test builds with Bouncy Castle ASN.1 classes. SGCompressUtil and SGWholeCompressManager
 * handle compression, SGEnvCipher and PasswordUtil encrypt strings, and XmlUtils turns
 * SessionValues elements into a map. Each test builds its own input, so the tests share no state
 * beyond the init call.
 */
package com.sg.welleza.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.SGCompressException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.hugefile.SGHugeFile;
import com.sg.welleza.api.hugefile.SGWholeCompressManager;
import com.sg.welleza.api.key.SGEnvCipher;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.tsp.SGTimeStampToken;
import com.sg.welleza.common.util.XMLElement;
import com.sg.welleza.common.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.BeforeClass;
import org.junit.Test;

/** Time-stamp tokens, compression, the host-bound encryption of configuration passwords, and session values read from XML. */
public class SGUtilitiesTest {
    private static final byte[] DOC = "contract body".getBytes();

    @BeforeClass
    public static void init() {
        com.sg.welleza.api.SGAPI.init();
    }

    @Test
    public void readsAndChecksATimeStampToken() throws Exception {
        SGKeyPair tsa = TestPki.keyPair();
        // The TSA certificate is issued by the TestPki CA with serial 77, which getTsaCertificate
        // must report back.
        byte[] tsaCert = TestPki.certificate("CN=Test TSA,O=yessign,C=kr", "CN=Test CA,O=yessign,C=kr", tsa.getPublic(),
                TestPki.ca().getPrivate(), 77, null, null, null);
        // The imprint holds the SHA-256 digest of DOC. The serial 12345 and an accuracy of 1
        // second and 500 millis are read back below.
        TSTInfo info = new TSTInfo(new DERObjectIdentifier("1.2.410.200004.5.2.2"),
                new MessageImprint(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                        MessageDigest.getInstance("SHA-256").digest(DOC)),
                new DERInteger(12345), new DERGeneralizedTime(new Date()),
                new Accuracy(new DERInteger(1), new DERInteger(500), null), null, null,
                new GeneralName(new X509Name("CN=Test TSA,O=yessign,C=kr")), null);
        // The SignedData carries the TSTInfo DER as its encapsulated content plus the TSA
        // certificate, and its last set is empty, so the token has no SignerInfo.
        SignedData sd = new SignedData(new DERSet(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ContentInfo(PKCSObjectIdentifiers.id_ct_TSTInfo, new DEROctetString(info.getDEREncoded())),
                new DERSet(ASN1Object.fromByteArray(tsaCert)), null, new DERSet());
        byte[] token = new ContentInfo(CMSObjectIdentifiers.signedData, sd).getDEREncoded();

        SGTimeStampToken tst = new SGTimeStampToken(token);
        assertTrue(tst.verify(DOC));
        // One extra byte changes the digest, so verify must return false rather than throw.
        assertFalse(tst.verify("contract body!".getBytes()));
        assertEquals(BigInteger.valueOf(12345), tst.getSerialNumber());
        // Only the millis field of the accuracy is expected, giving 500 rather than the 1 second
        // plus 500 ms.
        assertEquals(500, tst.geAccuracytMillis());
        assertEquals("Test TSA", tst.getTsaName());
        assertEquals(BigInteger.valueOf(77), tst.getTsaCertificate().getSerialNumber());
    }

    @Test
    public void compressesDataAndFiles() throws Exception {
        // The values cycle through 0 to 6, so the 10000 bytes compress to well below their size.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 7);
        byte[] packed = SGCompressUtil.getCompressedData(data);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, SGCompressUtil.getDecompressedData(packed));
        try {
            // Input that was never compressed must be rejected with SGCompressException.
            SGCompressUtil.getDecompressedData(data);
            fail("plain data decompressed");
        } catch (SGCompressException expected) {
        }

        File dir = Files.createTempDirectory("huge").toFile();
        File file = new File(dir, "report.bin");
        byte[] big = new byte[20000];
        new java.util.Random(1).nextBytes(big);
        Files.write(file.toPath(), big);
        SGWholeCompressManager mgr = new SGWholeCompressManager(file, 1);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        SGHugeFile chunk;
        do {
            chunk = mgr.read();
            chunks.write(chunk.getData());
        } while (!chunk.isLast());
        // After the last chunk is read, the manager must no longer report progress.
        assertFalse(mgr.isProgress());
        // The collected chunks are written under the zip name with an .in suffix. endDecompress
        // gets the name without that suffix and must leave the zip equal to those bytes and the
        // decompressed file equal to the original.
        File received = new File(dir, "SGCompress_report.bin.zip.in");
        Files.write(received.toPath(), chunks.toByteArray());
        File zip = new File(dir, "SGCompress_report.bin.zip");
        mgr.endDecompress(zip.getPath());
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "SGDecompress_report.bin").toPath()));
        assertArrayEquals(chunks.toByteArray(), Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void encryptsConfigurationPasswordsForThisHost() throws Exception {
        // The ciphertext must not contain the plaintext and must decrypt back to it.
        String enc = SGEnvCipher.encrypt("db-password");
        assertFalse(enc.contains("db-password"));
        assertEquals("db-password", SGEnvCipher.decrypt(enc));
        assertEquals("db-password", PasswordUtil.decrypt(PasswordUtil.encrypt("db-password")));
        byte[] raw = com.sg.welleza.api.crypto.SGBase64.decode(enc);
        // XOR with 0x55 corrupts the last byte of the decoded ciphertext. decrypt may then throw
        // SGCryptoException or return a different string, and both outcomes pass.
        raw[raw.length - 1] ^= 0x55;
        try {
            String out = SGEnvCipher.decrypt(com.sg.welleza.api.crypto.SGBase64.encode(raw, false));
            assertFalse("db-password".equals(out));
        } catch (SGCryptoException expected) {
        }
    }

    @Test
    public void readsSessionValuesOfAResponse() throws Exception {
        // Each Value element's Name attribute becomes a key and its V child's text becomes the
        // value, giving the single entry user to hong.
        assertEquals(java.util.Map.of("user", "hong"), XmlUtils.getAttributeMap(new XMLElement(XmlUtils.loadDocument(
                "<Response><Session><SessionValues><Value Name=\"user\"><V>hong</V></Value></SessionValues></Session></Response>")
                .getDocumentElement())));
        // A Session without SessionValues must yield an empty map, not null or an exception.
        assertTrue(XmlUtils.getAttributeMap(new XMLElement(XmlUtils.loadDocument(
                "<Response><Session/></Response>").getDocumentElement())).isEmpty());
    }
}
