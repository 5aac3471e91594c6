/*
 * Default factory behind KMSecretKeyFactory.getInstance. It generates random secret keys, derives
 * keys from a secret and seed by repeated hashing, and wraps or unwraps keys with RSA. Each SG key
 * it produces is converted into a KMSecretKey through KeyStore.transform. Unwrapping uses the
 * store's private key at index 1, with or without an alias. KDFParameters input is refused with
 * IllegalStateException.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

class DefaultSecretKeyFactory extends KMSecretKeyFactory {

    public static Logger log = LoggerFactory.getInstance().getLogger(DefaultSecretKeyFactory.class);
    KeyStore store = KeyStore.getInstance();

    public DefaultSecretKeyFactory() {
    }

    @Override
    public KMSecretKey generateSecretKey() {
        // Same as generateSecretKey(16): both arguments are 16.
        return store.transform(SGSecretKeyFactory.getInstance().generate(16, 16));
    }

    @Override
    public KMSecretKey generateSecretKey(int keysize) {
        return store.transform(SGSecretKeyFactory.getInstance().generate(keysize, 16));
    }

    @Override
    public KMSecretKey generateSecretKey(KDFParameters params) {
        throw new IllegalStateException("not supported!!");
    }

    @Override
    public KMSecretKey generateSecretKey(byte[] secret, byte[] seed, int keysize) throws SGCryptoException {
        try {
            SGMessageDigest digest = new SGMessageDigest();
            digest.update(secret);
            digest.update(seed);
            byte[] hash = digest.digest();
            digest.reset();
            // One less than 1024, because the first round ran above.
            int iteration = 1024 - 1;
            for (int i = 0; i < iteration; i++) {
                hash = digest.digest(hash);
                digest.reset();
            }

            byte[] keycontent = new byte[keysize + 16];
            byte[] seedComponent = new byte[4];

            System.arraycopy(hash, 0, keycontent, 0, 16);
            System.arraycopy(hash, 16, seedComponent, 0, seedComponent.length);

            byte[] subkey = digest.digest(seedComponent);
            digest.reset();

            // Fill the remaining key bytes from a hash of the leftover seed material
            int offset = 32;
            if (keysize == 24) {
                System.arraycopy(subkey, 0, keycontent, 16, 8);
                seedComponent = new byte[12];
                System.arraycopy(subkey, 8, seedComponent, 0, seedComponent.length);
                offset = 24;
            } else if (keysize == 32) {
                System.arraycopy(subkey, 0, keycontent, 16, 16);
                System.arraycopy(subkey, 16, seedComponent, 0, seedComponent.length);
            } else {
                offset = 16;
            }
            byte[] expanded_subkey = digest.digest(seedComponent);
            digest.reset();
            System.arraycopy(expanded_subkey, 0, keycontent, offset, 16);

            return store.transform(SGSecretKeyFactory.getInstance().generate(keycontent, 0, keysize));
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    @Override
    public KMSecretKey unwrapSecretKey(byte[] ciphertext) {
        // Uses the private key at index 1; wrapSecretKey's certificate must match this key.
        KMPrivateKey privateKey = store.getPrivateKey(1);
        byte[] encodedKey = decryptRSA(store.transform(privateKey), ciphertext);
        SGSecretKey buffer = SGSecretKeyFactory.getInstance().translate(encodedKey);
        return store.transform(buffer);
    }

    @Override
    public KMSecretKey unwrapSecretKey(byte[] ciphertext, String encAlias) {
        KMPrivateKey privateKey = store.getPrivateKey(encAlias, 1);
        byte[] encodedKey = decryptRSA(store.transform(privateKey), ciphertext);
        SGSecretKey buffer = SGSecretKeyFactory.getInstance().translate(encodedKey);
        return store.transform(buffer);
    }

    @Override
    public byte[] wrapSecretKey(SGCertificate cert, KMSecretKey sk) {
        // RSA-encrypts the key's encoded bytes; unwrapSecretKey reverses this with the matching
        // private key.
        return encryptRSA(cert, store.transform(sk).getEncoded());
    }

    public byte[] wrapSecretKey(byte[] encodedCert, KMSecretKey sk) {
        return encryptRSA(encodedCert, store.transform(sk).getEncoded());
    }
}
