package kr.co.solledor.sasapi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpManagerTest {
    private HttpServer server;
    private String base;
    private volatile String lastBody;
    private ServerSocket login;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a log-in that sets the session cookie and redirects to the page that needs it; it answers
        // from a plain socket, as the JDK's HttpServer would rename the Set-Cookie header
        login = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!login.isClosed()) {
                try (Socket socket = login.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    char[] body = new char[length];
                    in.read(body);
                    lastBody = new String(body);
                    socket.getOutputStream().write(("HTTP/1.1 302 Found\r\nSet-Cookie: JSESSIONID=abc123; Path=/\r\n"
                            + "Location: " + base + "/home\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        server.createContext("/home", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = ("welcome " + cookie + " from " + exchange.getRequestHeaders().getFirst("Referer"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/zipped", exchange -> {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write("압축된 응답".getBytes(StandardCharsets.UTF_8));
            gz.close();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, bos.size());
            exchange.getResponseBody().write(bos.toByteArray());
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "not here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        login.close();
    }

    @Test
    public void postFollowsRedirectWithSessionCookieAndReferer() {
        HttpManager http = new HttpManager();

        assertTrue(http.post("http://127.0.0.1:" + login.getLocalPort() + "/login", "id=user&pw=secret"));

        assertEquals("id=user&pw=secret", lastBody);
        assertEquals("200", http.getStatusCode());
        assertEquals("welcome JSESSIONID=abc123 from http://127.0.0.1:" + login.getLocalPort() + "/login", http.getResult());
    }

    @Test
    public void gzipBodyIsInflatedAndErrorBodyRead() {
        HttpManager http = new HttpManager();

        assertTrue(http.get(base + "/zipped"));
        assertEquals("압축된 응답", http.getResult());

        assertTrue(http.get(base + "/missing"));
        assertEquals("404", http.getStatusCode());
        assertEquals("not here", http.getResult());
    }

    @Test
    public void unreachableHostFails() {
        server.stop(0);
        assertFalse(new HttpManager().get(base + "/home"));
    }
}
