package com.cyritro.smart.common.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyritro.pot.smart.standin.BankSite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small server on 127.0.0.1 for the tests: HTTPS with the key of another key store, or plain
 * HTTP. It records each request and answers with the body the handler gives. (The bank's site is
 * the stand-in BankSite in stubs.)
 */
public class LocalServer implements HttpHandler {

    public interface Responder {
        String respond(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> headers = new LinkedHashMap<>();
        public String body;
    }

    public final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private volatile Responder responder;

    private LocalServer(HttpServer server, Responder responder) {
        this.server = server;
        this.responder = responder;
        server.createContext("/", this);
        server.start();
    }

    public static LocalServer https(String keyStoreResource, Responder responder) throws Exception {
        trustTestKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalServer.class.getResourceAsStream(keyStoreResource)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        return new LocalServer(s, responder);
    }

    /**
     * Makes the platform trust store (javax.net.ssl.trustStore) hold the bank site stand-in's key
     * and the test key other.p12, as a device would trust the bank server's certificate authority.
     */
    public static synchronized void trustTestKeys() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") != null) return;
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        for (String name : new String[] {"localhost.p12", "other.p12"}) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = (name.equals("other.p12") ? LocalServer.class : BankSite.class).getResourceAsStream(name)) {
                ks.load(in, "changeit".toCharArray());
            }
            trust.setCertificateEntry(name, ks.getCertificate("localhost"));
        }
        File f = File.createTempFile("trust", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String base() {
        return url("");
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until done holds (the answer of a background request has arrived). */
    public static void awaitMain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().toString();
        for (Map.Entry<String, java.util.List<String>> e : ex.getRequestHeaders().entrySet()) {
            r.headers.put(e.getKey(), e.getValue().get(0));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        r.body = buf.toString(StandardCharsets.UTF_8);
        requests.add(r);
        String answer;
        try {
            answer = responder == null ? "" : responder.respond(r);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
