/*
 * Stores a secret key only as its XOR with a per-key random mask and returns the plain bytes
 * solely through unmask. getEncoded gives null, so BufferedCipher's wrapping refuses this key.
 */
package dorlato.jce.provider.key;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * A secret key kept masked in memory (XOR with a random mask) and not exported: getEncoded()
 * gives null. The engines read it through RawKeyReader, the key wrapper through SecretKeyEncoder.
 */
public class EnhancedRawSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private final byte[] masked;
    private final byte[] mask;

    public EnhancedRawSecretKey(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        // The mask is drawn fresh for each key, and the caller's array is read but not kept.
        this.mask = new byte[key.length];
        new SecureRandom().nextBytes(mask);
        this.masked = new byte[key.length];
        for (int i = 0; i < key.length; i++)
            masked[i] = (byte) (key[i] ^ mask[i]);
    }

    /** The key bytes. */
    public byte[] unmask() {
        // XOR with the same mask restores the key, in a new array on each call.
        byte[] key = new byte[masked.length];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (masked[i] ^ mask[i]);
        return key;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return null;
    }
}
