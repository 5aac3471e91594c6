/*
 * Exercises HttpManager against local servers: a LoginSite seeded with one account and one page
 * body, a PlainHttpServer whose handler chooses redirects by path, and a raw TCP server that runs
 * a TLS handshake with a certificate the client cannot trust. Each test creates its own
 * HttpManager and reads getStatusCode and getResult after the boolean that get or post returns.
 * setUp starts a fresh site before every test and tearDown stops it afterwards.
 */
package kr.co.solledor.sasapi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.cyritro.smart.common.network.LocalServer;

import kr.co.solledor.sasapi.standin.LoginSite;
import standin.LocalTcpServer;
import standin.PlainHttpServer;
import standin.SelfSigned;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpManagerTest {
    private LoginSite site;

    @Before
    public void setUp() throws Exception {
        // The first map supplies the login pair that the post tests send as id and pw, and the
        // second maps a path to the body served there, which the gzip test expects back unchanged.
        site = new LoginSite(Map.of("user", "secret"), Map.of("/notice", "압축된 응답"));
    }

    @After
    public void tearDown() throws Exception {
        site.stop();
    }

    @Test
    public void postFollowsRedirectWithSessionCookie() {
        HttpManager http = new HttpManager();

        // A true result only says the exchange finished; the status and body asserted next are
        // what show the session cookie was carried to the page reached after login.
        assertTrue(http.post(site.base() + "/login", "id=user&pw=secret"));

        assertEquals("200", http.getStatusCode());
        assertEquals("welcome user", http.getResult());
    }

    @Test
    public void gzipBodyIsInflatedAndErrorBodyRead() {
        HttpManager http = new HttpManager();

        // The first argument is a JSON object of request headers, and the expected result is the
        // plain seeded text, so the gzip-encoded body must come back decoded.
        assertTrue(http.getWithUserAgent("{\"Accept-Encoding\":\"gzip\"}", site.base() + "/notice"));
        assertEquals("압축된 응답", http.getResult());

        // A wrong password still yields true, and the 401 status and the error body are both
        // available afterwards through the same getters.
        assertTrue(http.post(site.base() + "/login", "id=user&pw=wrong"));
        assertEquals("401", http.getStatusCode());
        assertEquals("login failed", http.getResult());
    }

    @Test
    public void relativeRedirectFollowedAndRedirectLoopFails() throws Exception {
        // /end answers 200 with "end", /start redirects to the relative path /end, and every other
        // path, /loop included, redirects back to /loop, so that chain never ends by itself.
        PlainHttpServer loop = new PlainHttpServer(request -> request.path.equals("/end")
                ? PlainHttpServer.response("200 OK", "", "end".getBytes())
                : PlainHttpServer.response("302 Found", "Location: " + (request.path.equals("/start") ? "/end" : "/loop") + "\r\n", new byte[0]));
        try {
            HttpManager http = new HttpManager();
            assertTrue(http.get(loop.base() + "/start"));
            assertEquals("end", http.getResult());
            // get returns false here, so the self-redirect at /loop ends in failure instead of
            // being followed without end.
            assertFalse(http.get(loop.base() + "/loop"));
        } finally {
            loop.stop();
        }
    }

    @Test
    public void cookieNotSentToDomainContainedInSavedOne() throws Exception {
        HttpManager http = new HttpManager();
        http.saveCookie(new HttpURLConnection(new URL("http://www.mybank.com/")) {
            @Override public Map<String, List<String>> getHeaderFields() { return Map.of("Set-Cookie", List.of("SID=1")); }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        });

        assertEquals("SID=1", http.makeCookie("http://other.mybank.com/"));
        assertEquals("", http.makeCookie("http://www.bank.com/"));
    }

    @Test
    public void failedHandshakeRetriesLeaveNextRequestItsRetries() throws Exception {
        LocalServer.trustTestKeys(); // before this JVM's first TLS use, which fixes the default trust store
        // a server whose certificate no one trusts: each handshake fails on the certification path
        SelfSigned self = new SelfSigned("untrusted");
        // The server needs a key manager holding the self-signed key and certificate, and the
        // empty password given to setKeyEntry must match the one given to KeyManagerFactory.init.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", self.key.getPrivate(), new char[0], new Certificate[] {self.certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers take the defaults, and the server never asks for a client
        // certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        AtomicInteger connections = new AtomicInteger();
        // Each accepted TCP connection is counted before its handshake, so the counter records
        // every attempt the client makes, retries included.
        LocalTcpServer untrusted = new LocalTcpServer(connection -> {
            connections.incrementAndGet();
            // autoClose true layers server-mode TLS over the socket already accepted, so closing
            // the SSL socket also closes the underlying one.
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(connection, null, connection.getPort(), true);
            socket.setUseClientMode(false);
            socket.startHandshake();
        });
        try {
            HttpManager http = new HttpManager();
            assertFalse(http.get("https://127.0.0.1:" + untrusted.port() + "/"));
            // getAndSet(0) records the first request's attempts and resets the count for the
            // second; first > 1 shows the client retried after the failed handshake.
            int first = connections.getAndSet(0);
            assertTrue(first > 1);
            assertFalse(http.get("https://127.0.0.1:" + untrusted.port() + "/"));
            // The second request must make exactly as many attempts as the first, so the retries
            // used by one request are not taken from the next.
            assertEquals(first, connections.get());
        } finally {
            untrusted.stop();
        }
    }

    @Test
    public void unreachableHostFails() throws Exception {
        // With the site stopped nothing listens at its address, and get must report that as false.
        site.stop();
        assertFalse(new HttpManager().get(site.base() + "/home"));
    }
}
