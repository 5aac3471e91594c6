/*
 * Returns the unmasked key bytes of an EnhancedRawSecretKey on each encode call, as the plaintext
 * for wrapping that key.
 */
package dorlato.jce.provider.rsa;

import dorlato.jce.provider.key.EnhancedRawSecretKey;

/**
 * The key bytes of an {@link EnhancedRawSecretKey}, for wrapping it.
 */
final class SecretKeyEncoder {

    private final EnhancedRawSecretKey key;

    SecretKeyEncoder(EnhancedRawSecretKey key) {
        this.key = key;
    }

    byte[] encode() {
        return key.unmask();
    }
}
