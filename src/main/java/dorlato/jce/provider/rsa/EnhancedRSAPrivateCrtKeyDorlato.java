/*
 * Holds an RSA private CRT key only as its PKCS#1 encoding XORed with a random mask of the same
 * length. Every component getter unmasks that encoding and parses it into a new
 * RSAPrivateCrtKeyDorlato, so each call pays a full decode and no parsed form is kept in a field.
 * DigestAlgorithm reads the components through these getters when a signing init receives this
 * key.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * An RSA private CRT key kept masked in memory (its PKCS#1 encoding XOR a random mask) and not
 * exported: getEncoded() gives null, getASN1Encoded() the PKCS#1 encoding.
 */
public class EnhancedRSAPrivateCrtKeyDorlato implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final byte[] masked;
    private final byte[] mask;

    /**
     * Copies both arrays, so the copy shares no arrays with the source; the mask is reused, not
     * redrawn.
     */
    public EnhancedRSAPrivateCrtKeyDorlato(EnhancedRSAPrivateCrtKeyDorlato key) {
        this.masked = key.masked.clone();
        this.mask = key.mask.clone();
    }

    /** From a PKCS#1 RSAPrivateKey encoding. */
    public EnhancedRSAPrivateCrtKeyDorlato(byte[] encoded) throws CloneNotSupportedException {
        // Parsed only to validate the input. The result is discarded, and a bad encoding throws
        // before any field is set.
        new RSAPrivateCrtKeyDorlato(encoded); // rejects what is not a PKCS#1 key
        this.mask = new byte[encoded.length];
        new SecureRandom().nextBytes(mask);
        this.masked = new byte[encoded.length];
        // Both arrays have the encoding's length, and masked[i] ^ mask[i] restores byte i.
        for (int i = 0; i < encoded.length; i++)
            masked[i] = (byte) (encoded[i] ^ mask[i]);
    }

    protected byte[] getASN1Encoded() {
        // Returns a new plaintext array on each call, owned by the caller.
        byte[] encoded = new byte[masked.length];
        for (int i = 0; i < encoded.length; i++)
            encoded[i] = (byte) (masked[i] ^ mask[i]);
        return encoded;
    }

    private RSAPrivateCrtKeyDorlato key() {
        try {
            return new RSAPrivateCrtKeyDorlato(getASN1Encoded());
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown unchecked, so the getters need no throws clause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public BigInteger getModulus() {
        return key().getModulus();
    }

    public BigInteger getPublicExponent() {
        return key().getPublicExponent();
    }

    protected BigInteger getD() {
        return key().getPrivateExponent();
    }

    protected BigInteger getP() {
        return key().getPrimeP();
    }

    protected BigInteger getQ() {
        return key().getPrimeQ();
    }

    protected BigInteger getDP() {
        return key().getPrimeExponentP();
    }

    protected BigInteger getDQ() {
        return key().getPrimeExponentQ();
    }

    protected BigInteger getCE() {
        return key().getCrtCoefficient();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
