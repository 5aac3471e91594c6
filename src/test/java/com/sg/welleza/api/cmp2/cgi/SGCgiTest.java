package com.sg.welleza.api.cmp2.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issues a certificate through the CA CGI gateway, a small one on 127.0.0.1. */
public class SGCgiTest {

    private ServerSocket server;
    private final KeyPair gatewayKey;
    private final SGKeyPair subject = TestPki.keyPair();

    public SGCgiTest() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        gatewayKey = kpg.generateKeyPair();
    }

    @Before
    public void start() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** The gateway: hands out its RSA key, then answers one "issue$DN$public key" request. */
    private void serve(DataInputStream in, DataOutputStream out) throws Exception {
        in.readInt();
        assertEquals(SGCgiConnection.CGIMSG_BINDREQ, in.readByte());
        in.readByte();
        write(out, SGCgiConnection.CGIMSG_BINDREQ, Hex.encode(gatewayKey.getPublic().getEncoded()));

        byte[] msg = new byte[in.readInt() - 1];
        assertEquals(SGCgiConnection.CGIMSG_MSG, in.readByte());
        in.readFully(msg);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(msg));
        byte[] encKey = new byte[body.readUnsignedShort()];
        body.readFully(encKey);
        byte[] encPayload = new byte[body.readUnsignedShort()];
        body.readFully(encPayload);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, gatewayKey.getPrivate());
        SecretKeySpec session = new SecretKeySpec(rsa.doFinal(encKey), "DES");
        Cipher des = Cipher.getInstance("DES/OFB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, session, new IvParameterSpec(new byte[8]));
        String[] request = new String(des.doFinal(encPayload), "EUC-KR").split("\\$");

        String response;
        if (!"issue".equals(request[0])) {
            response = "err:unknown request";
        } else {
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Hex.decode(request[2])));
            byte[] cert = TestPki.certificate(request[1], "CN=Test CA,O=yessign,C=kr", pub, TestPki.ca().getPrivate(),
                    21, "Hong Gildong", null, null);
            response = "ok$" + request[1] + "$21$hong$20260101$20270101$" + new String(Base64.encode(cert)) + "$AUTH-1234";
        }
        des.init(Cipher.ENCRYPT_MODE, session, new IvParameterSpec(new byte[8]));
        write(out, SGCgiConnection.CGIMSG_MSG, Hex.encode(des.doFinal(response.getBytes("EUC-KR"))));
    }

    private static void write(DataOutputStream out, byte kind, byte[] data) throws Exception {
        out.writeInt(data.length + 1);
        out.write(kind);
        out.write(data);
        out.flush();
    }

    private SGCgiConnection connect() throws Exception {
        SGCgiConnection con = new SGCgiConnection("127.0.0.1", server.getLocalPort());
        con.connect();
        return con;
    }

    @Test
    public void issuesCertificateThroughGateway() throws Exception {
        String dn = "CN=hong,OU=personal,O=yessign,C=kr";
        String reply = connect().doOperation("issue$" + dn + "$" + new String(Hex.encode(subject.getPublic().getEncoded())));

        CertIssueResponse issued = new CertIssueResponse(reply);
        assertEquals("21", issued.getSerialNumber());
        assertEquals("AUTH-1234", issued.getAuthCode());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(issued.getCert())));
        org.junit.Assert.assertArrayEquals(subject.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        cert.verify(TestPki.ca().getPublic());
    }

    @Test
    public void refusedRequestRaisesServerMessage() throws Exception {
        try {
            connect().doOperation("revoke$nobody");
            fail("refused request accepted");
        } catch (SGCryptoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown request"));
        }
    }
}
