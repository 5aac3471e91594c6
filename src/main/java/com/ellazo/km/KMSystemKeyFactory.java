/*
 * Singleton that derives secret keys deterministically from the store's private key at index 0 by
 * chaining SHA-1 hashes. A 16-byte key is derived once when the instance is built, and the
 * no-argument generateSecretKey returns that same object every time.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

public class KMSystemKeyFactory extends CipherFunctions {

    public static Logger log = LoggerFactory.getInstance().getLogger(KMSystemKeyFactory.class);
    private static KMSystemKeyFactory instance = null;
    KeyStore store = KeyStore.getInstance();
    /**
     * Field initialisers run in order, so store is set before this call. Private key 0 must
     * already be in the store when getInstance first runs.
     */
    KMSecretKey defaultKey = generateSecretKey(16);

    KMSystemKeyFactory() {
    }

    public static synchronized KMSystemKeyFactory getInstance() {
        if (instance == null) {
            instance = new KMSystemKeyFactory();
        }
        return instance;
    }

    public KMSecretKey generateSecretKey() {
        return defaultKey;
    }

    public KMSecretKey generateSecretKey(int keysize) {
        SGPrivateKey buffer = store.transform(store.getPrivateKey(0));
        byte[] content = new byte[keysize + 16];
        byte[] seed = new byte[20];
        byte[] subkey = buffer.getEncoded();
        // Derive key material by chaining SHA1 hashes, starting from the encoded private key
        for (int i = 0; i < content.length;) {
            subkey = getSHA1Digest(subkey);
            System.arraycopy(subkey, 0, content, i, Math.min(16, content.length - i));
            System.arraycopy(subkey, 0, seed, 0, seed.length);
            subkey = seed;
            i += 16;
        }
        return store.transform(SGSecretKeyFactory.getInstance().generate(content, 0, keysize));
    }
}
