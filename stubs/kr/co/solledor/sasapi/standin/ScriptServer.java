/*
 * Stand-in for the SAS script server (the vendor's platform, not reachable here), on 127.0.0.1 over
 * TCP with interface 02: a 6-digit length, "02", a 20-byte nonce and the gzip of a JSON request,
 * AES-CBC under a key and IV made from the nonce; it answers in the same frame with the script
 * named (ResultCode 0000, its version, its text) or 9999 when it holds no such script. Scripts are
 * put by whoever runs it; each put gives the script the next version.
 */
package kr.co.solledor.sasapi.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import standin.LocalTcpServer;

public class ScriptServer {
    private final Map<String, String[]> scripts = new ConcurrentHashMap<>();
    private final LocalTcpServer server;

    public ScriptServer() throws IOException {
        server = new LocalTcpServer(this::serve);
    }

    public void put(String name, String script) {
        String[] old = scripts.get(name);
        int version = old == null ? 1 : Integer.parseInt(old[0]) + 1;
        scripts.put(name, new String[]{String.format("%010d", version), script});
    }

    public int port() {
        return server.port();
    }

    public void stop() throws IOException {
        server.stop();
    }

    private static Cipher cipher(int mode, byte[] nonce) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(nonce), 16);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(hex.substring(0, 16).getBytes()));
        return cipher;
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket connection) throws Exception {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        byte[] length = new byte[6];
        in.readFully(length);
        byte[] frame = new byte[Integer.parseInt(new String(length))];
        in.readFully(frame);
        byte[] nonce = Arrays.copyOfRange(frame, 2, 22);
        byte[] zipped = cipher(Cipher.DECRYPT_MODE, nonce).doFinal(frame, 22, frame.length - 22);
        JSONObject request = (JSONObject) new JSONParser().parse(new String(
                new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8));

        String[] script = scripts.get((String) request.get("ScriptName"));
        JSONObject reply = new JSONObject();
        reply.put("ResultCode", script == null ? "9999" : "0000");
        reply.put("ScriptVersion", script == null ? "0000000000" : script[0]);
        reply.put("Script", script == null ? "" : script[1]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
            gzip.write(reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("02".getBytes());
        out.write(nonce);
        out.write(cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(body.toByteArray()));
        OutputStream os = connection.getOutputStream();
        os.write(String.format("%06d", out.size()).getBytes());
        out.writeTo(os);
        os.flush();
    }
}
