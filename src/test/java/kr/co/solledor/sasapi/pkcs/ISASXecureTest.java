package kr.co.solledor.sasapi.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    private static final byte[] R = {5, 4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4};
    private KeyPair user;
    private String certJson;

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
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded());
        byte[] pkcs8 = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(R)))))
                .getEncoded();
        byte[] salt = {11, 22, 33, 44, 55, 66, 77, 88};
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] input = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), password.length() + salt.length);
        System.arraycopy(salt, 0, input, password.length(), salt.length);
        byte[] dk = sha1.digest(input);
        for (int i = 1; i < 2048; i++) {
            dk = sha1.digest(dk);
        }
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        byte[] data = KISA_SEED_CBC.SEED_CBC_Encrypt(Arrays.copyOf(dk, 16), iv, pkcs8, 0, pkcs8.length);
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
        certJson = "{\"Path\":\"" + folder.getAbsolutePath() + "\"}";
    }

    @Test
    public void unlockedCertificateSignsPkcs7() throws Exception {
        iSASXecure xecure = new iSASXecure();
        assertTrue(xecure.findCert(certJson));
        assertEquals("1234", xecure.getSerial());
        assertTrue(xecure.verifyPassword("pw-1234!"));

        String cms = xecure.signDataCMS("SHA256", "이체 확인 1000원", "Y");

        ContentInfo contentInfo = ContentInfo.getInstance(Base64.getDecoder().decode(cms));
        assertEquals(PKCSObjectIdentifiers.signedData, contentInfo.getContentType());
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        assertEquals("이체 확인 1000원", new String(((DEROctetString) signedData.getEncapContentInfo().getContent()).getOctets(), StandardCharsets.UTF_8));
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(user.getPublic());
        verifier.update(signerInfo.getAuthenticatedAttributes().getEncoded());
        assertTrue(verifier.verify(signerInfo.getEncryptedDigest().getOctets()));
    }

    @Test
    public void wrongPasswordLeavesKeyLocked() throws Exception {
        iSASXecure xecure = new iSASXecure();
        assertTrue(xecure.findCert(certJson));
        assertFalse(xecure.verifyPassword("wrong"));
        assertEquals("", xecure.signDataCMS("SHA256", "data", "N"));
        assertFalse(new iSASXecure().findCert("{\"Serial\":\"ffff\"}"));
    }

    @Test
    public void idNumberEnvelopedWithRandomForServer() throws Exception {
        KeyPair server = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        iSASXecure xecure = new iSASXecure();
        xecure.findCert(certJson);
        xecure.verifyPassword("pw-1234!");

        assertEquals(0, xecure.envelopIdNum(Base64.getEncoder().encodeToString(selfSigned(server, "server")), "8001011234567"));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        ASN1Sequence content = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(
                cipher.doFinal(Base64.getDecoder().decode(xecure.getVIDInfo()))));
        assertEquals("8001011234567", content.getObjectAt(0).toString());
        assertArrayEquals(R, DERBitString.getInstance(content.getObjectAt(1)).getBytes());
    }

    /** One SSL3-style TLS record: its 5-byte header and body. */
    private static byte[] record(DataInputStream in) throws Exception {
        byte[] record = new byte[5];
        in.readFully(record);
        record = Arrays.copyOf(record, 5 + (((record[3] & 0xff) << 8) | (record[4] & 0xff)));
        in.readFully(record, 5, record.length - 5);
        return record;
    }

    private static byte[] u24(int n) {
        return new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** SSL 3.0 key expansion: MD5(secret + SHA1(label + secret + randoms)) for labels A, BB, CCC, ... */
    private static byte[] ssl3(byte[] secret, byte[] randoms, int blocks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < blocks; i++) {
            byte[] label = new byte[i + 1];
            Arrays.fill(label, (byte) ('A' + i));
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(label);
            sha1.update(secret);
            sha1.update(randoms);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(secret);
            out.write(md5.digest(sha1.digest()));
        }
        return out.toByteArray();
    }

    @Test
    public void blockSessionWithTheServerSealsBothWays() throws Exception {
        KeyPair serverKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] cert = selfSigned(serverKey, "block-server");
        byte[] serverRandom = new byte[32];
        Arrays.fill(serverRandom, (byte) 7);
        byte[] applyInfo = String.format("%-46s", "APPLY-0001").getBytes(StandardCharsets.US_ASCII);
        byte[][] keyBlock = new byte[1][];
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // the block-encryption server on 127.0.0.1: hello with its certificate, then the client's premaster secret
            Thread server = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] clientRandom = Arrays.copyOfRange(record(in), 11, 43);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(new byte[]{2, 0, 0, 81, 3, 0});
                    body.write(serverRandom);
                    body.write(0);
                    body.write(applyInfo);
                    body.write(0x0b);
                    body.write(u24(cert.length + 6));
                    body.write(u24(cert.length + 3));
                    body.write(u24(cert.length));
                    body.write(cert);
                    socket.getOutputStream().write(new byte[]{0x16, 3, 0, (byte) (body.size() >> 8), (byte) body.size()});
                    socket.getOutputStream().write(body.toByteArray());
                    byte[] exchange = record(in);
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
                    byte[] premaster = rsa.doFinal(exchange, 9, exchange.length - 9);
                    ByteArrayOutputStream randoms = new ByteArrayOutputStream();
                    randoms.write(clientRandom);
                    randoms.write(serverRandom);
                    keyBlock[0] = ssl3(ssl3(premaster, randoms.toByteArray(), 3), randoms.toByteArray(), 7);
                    record(in);   // the client's finished message
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            server.start();

            iSASXecure xecure = new iSASXecure();
            String sealed = xecure.blockEnc("SEED", "127.0.0.1:" + listener.getLocalPort(), "주민번호 800101", "GET");
            server.join(10000);

            String[] parts = sealed.split(";");
            assertEquals(new String(applyInfo, StandardCharsets.US_ASCII), parts[0]);
            byte[] kb = keyBlock[0];
            byte[] data = Base64.getDecoder().decode(parts[1]);
            assertEquals("주민번호 800101", new String(KISA_SEED_CBC.SEED_CBC_Decrypt(Arrays.copyOfRange(kb, 40, 56),
                    Arrays.copyOfRange(kb, 72, 88), data, 0, data.length), StandardCharsets.UTF_8));
            // the server's answer opens with the receiving key
            byte[] reply = "조회 결과 0000".getBytes(StandardCharsets.UTF_8);
            byte[] sealedReply = KISA_SEED_CBC.SEED_CBC_Encrypt(Arrays.copyOfRange(kb, 56, 72), Arrays.copyOfRange(kb, 88, 104),
                    reply, 0, reply.length);
            assertEquals("조회 결과 0000", xecure.blockDec("SEED", Base64.getEncoder().encodeToString(sealedReply)));
        }
    }
}
