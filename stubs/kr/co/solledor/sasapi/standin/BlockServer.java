/*
 * Stand-in for the Xecure block-encryption server that iSASXecure.blockEnc opens a session with
 * (the site's, not reachable here), on 127.0.0.1: an SSL 3.0-style handshake in which it sends a
 * new session id (46 characters, the client's "apply info"), its random and its certificate, takes
 * the client's RSA-wrapped premaster secret and keeps the session's SEED keys. The site opens what
 * the client sealed in a session (open) and seals its replies for the client's blockDec (seal).
 */
package kr.co.solledor.sasapi.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import standin.LocalTcpServer;
import standin.SelfSigned;

public class BlockServer {
    private final SelfSigned identity = new SelfSigned("block-server");
    /** session id to its key block: client MAC, server MAC, client key, server key, client IV, server IV */
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    private final LocalTcpServer server;

    public BlockServer() throws Exception {
        server = new LocalTcpServer(this::handshake);
    }

    /** host:port, as blockEnc takes it */
    public String address() {
        return "127.0.0.1:" + server.port();
    }

    public void stop() throws IOException {
        server.stop();
    }

    /** The text of blockEnc's "session;data;mac". */
    public String open(String sealed) throws Exception {
        String[] parts = sealed.split(";");
        byte[] keys = sessions.get(parts[0]);
        return new String(seed(Cipher.DECRYPT_MODE, keys, 40, 72, Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
    }

    /** A reply in the session, as blockDec takes it. */
    public String seal(String session, String text) throws Exception {
        return Base64.getEncoder().encodeToString(seed(Cipher.ENCRYPT_MODE, sessions.get(session), 56, 88,
                text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] seed(int mode, byte[] keys, int key, int iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        cipher.init(mode, new SecretKeySpec(keys, key, 16, "SEED"), new IvParameterSpec(keys, iv, 16));
        return cipher.doFinal(data);
    }

    private static byte[] record(DataInputStream in) throws IOException {
        byte[] record = new byte[5];
        in.readFully(record);
        record = Arrays.copyOf(record, 5 + (((record[3] & 0xff) << 8) | (record[4] & 0xff)));
        in.readFully(record, 5, record.length - 5);
        return record;
    }

    private static byte[] u24(int n) {
        return new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** SSL 3.0 expansion: MD5(secret + SHA1(label + secret + randoms)) for labels A, BB, CCC, ... */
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

    private void handshake(Socket connection) throws Exception {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        byte[] clientRandom = Arrays.copyOfRange(record(in), 11, 43);
        SecureRandom random = new SecureRandom();
        byte[] serverRandom = new byte[32];
        random.nextBytes(serverRandom);
        byte[] id = new byte[23];
        random.nextBytes(id);
        StringBuilder session = new StringBuilder();
        for (byte b : id) {
            session.append(String.format("%02X", b));
        }
        byte[] cert = identity.certificate.getEncoded();
        // server hello (version 3.0, random, no session id, then the 46-character session), certificate
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[]{2, 0, 0, 81, 3, 0});
        body.write(serverRandom);
        body.write(0);
        body.write(session.toString().getBytes(StandardCharsets.US_ASCII));
        body.write(0x0b);
        body.write(u24(cert.length + 6));
        body.write(u24(cert.length + 3));
        body.write(u24(cert.length));
        body.write(cert);
        OutputStream out = connection.getOutputStream();
        out.write(new byte[]{0x16, 3, 0, (byte) (body.size() >> 8), (byte) body.size()});
        body.writeTo(out);
        // client key exchange: the premaster secret under the server's key
        byte[] exchange = record(in);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, identity.key.getPrivate());
        byte[] premaster = rsa.doFinal(exchange, 9, exchange.length - 9);
        ByteArrayOutputStream randoms = new ByteArrayOutputStream();
        randoms.write(clientRandom);
        randoms.write(serverRandom);
        sessions.put(session.toString(), ssl3(ssl3(premaster, randoms.toByteArray(), 3), randoms.toByteArray(), 7));
        record(in);   // change cipher spec
        record(in);   // the client's finished message
    }
}
