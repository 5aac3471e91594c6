/*
 * Shared stateless front whose methods fetch KeyStore.getInstance() on each call. It returns that
 * store's KMPrivateKey, which is a reference by alias rather than key bytes.
 */
package com.ellazo.km;

/**
 * The key manager's private keys by type (KeyStore.SIGN_CERT, KeyStore.KM_CERT), of the first or
 * of the named certificate entry. Needs KMInit.initStore first.
 */
public class KMKeyFactory {
    private static final KMKeyFactory instance = new KMKeyFactory();

    public static KMKeyFactory getInstance() {
        return instance;
    }

    public KMPrivateKey getPrivateKey(int type) {
        return KeyStore.getInstance().getPrivateKey(type);
    }

    public KMPrivateKey getPrivateKey(String id, int type) {
        return KeyStore.getInstance().getPrivateKey(id, type);
    }
}
