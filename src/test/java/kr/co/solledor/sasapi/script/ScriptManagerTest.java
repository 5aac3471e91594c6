package kr.co.solledor.sasapi.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.GZip;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScriptManager against a script server on 127.0.0.1 speaking interface 02: a 6-digit length, "02",
 * a 20-byte nonce, and the gzip of a JSON body AES-encrypted with a key and IV made from the nonce.
 */
public class ScriptManagerTest {
    /** the scripts the server holds */
    static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();
    static final AtomicInteger requests = new AtomicInteger();
    static ServerSocket server;
    static int closedPort;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closedPort = closed.getLocalPort();
        closed.close();
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // the first port refuses: the manager goes on to the next one
        ScriptManager.initInstance("127.0.0.1:" + closedPort + ":" + server.getLocalPort(), "SmartBank", "A");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Cipher cipher(int mode, byte[] nonce) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(nonce), 16);
        byte[] iv = Bytes.bytesToHexString(key).substring(0, 16).getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    @SuppressWarnings("unchecked")
    private static void serve(Socket socket) throws Exception {
        requests.incrementAndGet();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] length = new byte[6];
        in.readFully(length);
        byte[] frame = new byte[Integer.parseInt(new String(length))];
        in.readFully(frame);
        byte[] nonce = Arrays.copyOfRange(frame, 2, 22);
        byte[] body = cipher(Cipher.DECRYPT_MODE, nonce).doFinal(frame, 22, frame.length - 22);
        JSONObject request = (JSONObject) new JSONParser().parse(new String(GZip.unzip(body)));

        JSONObject reply = new JSONObject();
        String script = SCRIPTS.get((String) request.get("ScriptName"));
        reply.put("ResultCode", script == null ? "9999" : "0000");
        reply.put("ScriptVersion", "0000000002");
        reply.put("Script", script == null ? "" : script);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(GZip.zip(reply.toJSONString().getBytes()));
        byte[] out = new byte[22 + encrypted.length];
        System.arraycopy("02".getBytes(), 0, out, 0, 2);
        System.arraycopy(nonce, 0, out, 2, 20);
        System.arraycopy(encrypted, 0, out, 22, encrypted.length);
        OutputStream os = socket.getOutputStream();
        os.write(String.format("%06d", out.length).getBytes());
        os.write(out);
        os.flush();
    }

    @Test
    public void fetchesAndCachesScript() throws Exception {
        SCRIPTS.put("nhis_login", "step login;");
        ScriptManager manager = ScriptManager.getInstance();

        assertEquals("step login;", manager.getScript("nhis_login"));
        assertTrue(manager.containsScript("nhis_login"));
        assertEquals("0000000002", manager.getScriptVersion("nhis_login"));

        int before = requests.get();
        assertEquals("step login;", manager.getScript("nhis_login", "GET"));
        assertEquals(before, requests.get());
    }

    @Test
    public void unknownScriptIsNotFound() throws Exception {
        try {
            ScriptManager.getInstance().getScript("no_such_script");
            fail();
        } catch (ScriptNotFoundException expected) {
        }
        assertFalse(ScriptManager.getInstance().containsScript("no_such_script"));
    }
}
