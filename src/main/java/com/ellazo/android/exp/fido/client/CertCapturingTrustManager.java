/*
 * Validates a server chain with the platform's default trust manager and, only if that passes,
 * stores the encoded leaf certificate in the static FidoNetwork.buffer. HttpRequestTask later
 * reads that buffer to build the certificate it hands to onResponseWithCert in mode 1. Client
 * chains are not checked.
 */
package com.ellazo.android.exp.fido.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class CertCapturingTrustManager implements X509TrustManager {

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(
            X509Certificate[] chain,
            String authType) throws CertificateException {
        // Validate against the platform trust store before capturing the server certificate
        platformTrustManager().checkServerTrusted(chain, authType);
        // The leaf is chain[0]; each handshake overwrites the shared buffer, so it holds the most
        // recent server's certificate.
        FidoNetwork.buffer = chain[0].getEncoded();
        Logger2.log("tls", "tlsServerCert : " + new String(FidoNetwork.buffer));
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0]; // Should not return null.
    }

    /**
     * Builds a default factory on each call; init with a null KeyStore loads the platform's
     * default trust store, and any setup failure becomes a CertificateException so the handshake
     * fails.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
