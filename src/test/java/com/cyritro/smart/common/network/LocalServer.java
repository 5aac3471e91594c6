package com.cyritro.smart.common.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyritro.pot.smart.standin.BankSite;
import com.selvetra.standin.CertRelay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import standin.LocalHttpServer;

/**
 * The tests' trust in the test keys, and an HTTPS server on 127.0.0.1 with the key of another key
 * store. (The bank's site is the stand-in BankSite in stubs.)
 */
public class LocalServer {

    /** An HTTPS server with the key of the key store beside this class; it answers no path. */
    public static LocalHttpServer https(String keyStoreResource) throws Exception {
        trustTestKeys();
        return new LocalHttpServer(0, load(LocalServer.class, keyStoreResource), "changeit".toCharArray());
    }

    static KeyStore load(Class<?> beside, String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = beside.getResourceAsStream(name)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /**
     * Makes the platform trust store (javax.net.ssl.trustStore) hold the bank site stand-in's key,
     * the test key other.p12 and the certificate relay stand-in's key relay.p12, as a device would
     * trust the bank servers' certificate authority.
     */
    public static synchronized void trustTestKeys() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") != null) return;
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        for (String name : new String[] {"localhost.p12", "other.p12"}) {
            KeyStore ks = load(name.equals("other.p12") ? LocalServer.class : BankSite.class, name);
            trust.setCertificateEntry(name, ks.getCertificate("localhost"));
        }
        KeyStore relay = KeyStore.getInstance("PKCS12");
        try (InputStream in = CertRelay.class.getResourceAsStream("relay.p12")) {
            relay.load(in, "relaypass".toCharArray());
        }
        trust.setCertificateEntry("relay.p12", relay.getCertificate("relay"));
        File f = File.createTempFile("trust", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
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
}
