/*
 * Hands engines the unmasked key bytes; each getSecureBytes call builds a new array from the
 * stored key.
 */
package dorlato.jce.provider.cipher;

import dorlato.jce.provider.key.EnhancedRawSecretKey;

/**
 * Gives an engine the key bytes of an {@link EnhancedRawSecretKey}, which keeps them masked.
 */
final class RawKeyReader {

    private final EnhancedRawSecretKey key;

    RawKeyReader(EnhancedRawSecretKey key) {
        this.key = key;
    }

    byte[] getSecureBytes() {
        return key.unmask();
    }
}
