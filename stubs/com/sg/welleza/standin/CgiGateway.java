/*
 * Stand-in for a CA's CGI gateway (the server of cmp2.cgi.SGCgiConnection), on 127.0.0.1: hands
 * out its RSA key, opens the DES/OFB session the client sends under it, and answers
 * "issue$<subject DN>$<hex public key>" with a certificate issued by its own CA for that key
 * ("ok$dn$serial$cn$from$to$base64 cert$auth code"); any other request is refused ("err:...").
 */
package com.sg.welleza.standin;

import com.sg.welleza.api.cmp2.cgi.SGCgiConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import standin.LocalTcpServer;

/**
 * Each connection runs serve once, in a fixed order: it skips the client's opening message, sends
 * the gateway's RSA public key as hex, then reads the RSA-wrapped DES key and the DES-encrypted
 * request as two blocks, each preceded by a 2-byte length. It replies with the hex of the
 * DES-encrypted answer. Every message it writes is a 4-byte length that counts the kind byte, then
 * the kind byte, then the data.
 */
public class CgiGateway {
    private final KeyPair gatewayKey;
    private final LocalTcpServer tcp;
    /** The CA that issues the certificates. */
    public final IssuingCa ca = new IssuingCa("CN=Test CA,O=yessign,C=kr");

    /** Starts the gateway on a free port of 127.0.0.1. */
    public CgiGateway() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        gatewayKey = kpg.generateKeyPair();
        tcp = new LocalTcpServer(c -> serve(c.getInputStream(), c.getOutputStream()));
    }

    public int getPort() {
        return tcp.port();
    }

    public void close() throws IOException {
        tcp.stop();
    }

    /** Hands out the gateway's RSA key, then answers one encrypted request. */
    private void serve(InputStream stream, OutputStream outStream) throws Exception {
        DataInputStream in = new DataInputStream(stream);
        DataOutputStream out = new DataOutputStream(outStream);
        in.readInt();
        in.readByte();
        in.readByte();
        write(out, SGCgiConnection.CGIMSG_BINDREQ, Hex.encode(gatewayKey.getPublic().getEncoded()));

        byte[] msg = new byte[in.readInt() - 1];
        in.readByte();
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
        if (!"issue".equals(request[0]) || request.length != 3) {
            response = "err:unknown request";
        } else {
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Hex.decode(request[2])));
            byte[] der = ca.issue(request[1], pub, null, null);
            X509CertificateStructure cert = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der));
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            byte[] code = new byte[6];
            new SecureRandom().nextBytes(code);
            response = "ok$" + request[1] + "$" + cert.getSerialNumber().getValue() + "$"
                    + new X509Name(request[1]).getValues(X509Name.CN).get(0) + "$"
                    + day.format(cert.getStartDate().getDate()) + "$" + day.format(cert.getEndDate().getDate()) + "$"
                    + new String(Base64.encode(der)) + "$" + new String(Hex.encode(code)).toUpperCase();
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
}
