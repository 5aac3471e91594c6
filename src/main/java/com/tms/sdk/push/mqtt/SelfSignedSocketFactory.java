/*
 * Builds SSL socket factories for the MQTT connection: one with the platform's default trust, and
 * one that trusts a single certificate read from a stream.
 */
package com.tms.sdk.push.mqtt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SelfSignedSocketFactory {
    public static SSLSocketFactory ApiSSLSocketFactory(String v){
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance(v);
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslcontext.init(null, null, null);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        } catch (KeyManagementException keyManagementException) {
            keyManagementException.printStackTrace();
        }

        return sslcontext.getSocketFactory();

    }
    public static SSLSocketFactory getSSLSocketFactory(ByteArrayInputStream inputStream, String v)
            throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException,CertificateException {
        CertificateFactory cf;
        cf = CertificateFactory.getInstance("X.509");
        // Reads one certificate from the stream; its subject name becomes the keystore alias.
        X509Certificate ca = (X509Certificate) cf.generateCertificate(inputStream);
        String alias = ca.getSubjectX500Principal().getName();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore, so the given certificate becomes
        // its only trust anchor.
        trustStore.load(null, null);
        trustStore.setCertificateEntry(alias, ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
        // The protocol here is always TLS, and the resulting sockets accept only server chains
        // that validate against that one certificate.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
