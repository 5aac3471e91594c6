/*
 * Shared stateless front that forwards each request to KeyStore.getInstance(), fetched anew on
 * every call. Results therefore follow whatever store is current, and what a missing entry yields
 * is decided by KeyStore.
 */
package com.ellazo.km;

import com.sg.welleza.api.key.SGCertificate;

/**
 * The key manager's certificates by type (KeyStore.SIGN_CERT, KeyStore.KM_CERT), of the first or
 * of the named certificate entry. Needs KMInit.initStore first.
 */
public class KMCertificateFactory {
    private static final KMCertificateFactory instance = new KMCertificateFactory();

    public static KMCertificateFactory getInstance() {
        return instance;
    }

    public SGCertificate getCertificate(int type) {
        return KeyStore.getInstance().getCertificate(type);
    }

    public SGCertificate getCertificate(String id, int type) {
        return KeyStore.getInstance().getCertificate(id, type);
    }
}
