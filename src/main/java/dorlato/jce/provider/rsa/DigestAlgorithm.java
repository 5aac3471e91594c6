/*
 * Signs and verifies RSA over a running digest. Update calls feed md. engineSign hashes, turns the
 * hash into a message through encode, and applies the private exponent via RsaCore. engineVerify
 * undoes the public operation and hands the result to check. Subclasses supply the DigestInfo
 * prefix and may replace encode, check and emBits entirely, as the salted SHA-1 variant does. Each
 * init picks the key material and resets the digest. The fields n, e, d, p, q, u are shared by
 * init, sign and verify, and d is non-null only after a signing init.
 */
package dorlato.jce.provider.rsa;

import dorlato.xcrypto.MessageDigest;
import dorlato.xcrypto.SignatureSpi;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * RSA signature over a digest, PKCS#1 v1.5 (EMSA-PKCS1-v1_5: 00 01 FF..FF 00, the subclass's
 * DigestInfo prefix, the hash) unless the subclass encodes otherwise.
 */
public abstract class DigestAlgorithm extends SignatureSpi {

    protected final MessageDigest md;
    /**
     * Source given at signing init, possibly null; only subclass encoders read it.
     */
    protected SecureRandom random;

    /**
     * Key material from the last init. d is null after a verify init, and p, q and u are null for
     * a non-CRT private key, which sends RsaCore to a plain modPow.
     */
    private BigInteger n, e, d, p, q, u;

    protected DigestAlgorithm(String mdName) {
        md = MessageDigest.getInstance(mdName);
    }

    /** DER of the DigestInfo up to the hash value. */
    protected abstract byte[] getDigestInfoPrefix();

    /** The encoded message of ceil(emBits / 8) bytes for the hash. */
    protected byte[] encode(byte[] hash, int emBits) throws SignatureException {
        byte[] prefix = getDigestInfoPrefix();
        // Example: a 1024-bit key gives emLen 128. With an 18-byte prefix and a 16-byte hash, tLen
        // is 34 and 91 FF bytes fit.
        int emLen = (emBits + 7) / 8;
        int tLen = prefix.length + hash.length;
        // The 11 covers the leading 00 01, the 00 separator and at least eight FF bytes.
        if (emLen < tLen + 11)
            throw new SignatureException("key too short for the digest");
        byte[] em = new byte[emLen];
        em[1] = 0x01;
        // Fills from index 2 up to, but not including, emLen - tLen - 1, which leaves that byte
        // zero as the separator; em[0] stays zero from allocation.
        Arrays.fill(em, 2, emLen - tLen - 1, (byte) 0xFF);
        System.arraycopy(prefix, 0, em, emLen - tLen, prefix.length);
        System.arraycopy(hash, 0, em, emLen - hash.length, hash.length);
        return em;
    }

    /** Whether em is the encoding of the hash. */
    protected boolean check(byte[] hash, byte[] em, int emBits) throws SignatureException {
        // This encoding has no randomness, so verification re-encodes the hash and compares whole
        // arrays.
        return Arrays.equals(em, encode(hash, emBits));
    }

    /** Bits of the encoded message for the modulus; PKCS#1 v1.5 fills whole octets. */
    protected int emBits(int modBits) {
        // Rounds up to whole octets: a 1023-bit modulus gives 1024, so emLen 128 equals the
        // signature length k.
        return 8 * ((modBits + 7) / 8);
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        engineInitSign(key, null);
    }

    @Override
    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        // Masked keys are tested first. Each getter on them decodes the stored encoding again.
        if (key instanceof EnhancedRSAPrivateCrtKeyDorlato) {
            EnhancedRSAPrivateCrtKeyDorlato k = (EnhancedRSAPrivateCrtKeyDorlato) key;
            n = k.getModulus();
            e = k.getPublicExponent();
            d = k.getD();
            p = k.getP();
            q = k.getQ();
            u = k.getCE();
        } else if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            n = k.getModulus();
            e = k.getPublicExponent();
            d = k.getPrivateExponent();
            p = k.getPrimeP();
            q = k.getPrimeQ();
            u = k.getCrtCoefficient();
        } else if (key instanceof RSAPrivateKey) {
            n = ((RSAPrivateKey) key).getModulus();
            d = ((RSAPrivateKey) key).getPrivateExponent();
            // Without CRT parts the public exponent is unknown as well, so signing uses d alone.
            e = p = q = u = null;
        } else {
            throw new InvalidKeyException("not an RSA private key");
        }
        this.random = random;
        // Discards any data hashed before this init.
        md.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPublicKey))
            throw new InvalidKeyException("not an RSA public key");
        n = ((RSAPublicKey) key).getModulus();
        e = ((RSAPublicKey) key).getPublicExponent();
        // Clearing d makes engineSign refuse after a verify init.
        d = null;
        md.reset();
    }

    @Override
    protected void engineSetParameter(String name, Object value) {
        throw new java.security.InvalidParameterException("no parameter " + name);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("no parameters accepted");
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        md.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        md.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (d == null)
            throw new SignatureException("not initialized for signing");
        // k is the modulus length in bytes. The result is padded to exactly k bytes, so leading
        // zero bytes are kept.
        int k = (n.bitLength() + 7) / 8;
        // The encoded message stays below n: the PKCS#1 form starts with a zero byte, and the
        // salted form has emBits = modBits - 1. This satisfies doRsa's range check.
        BigInteger m = new BigInteger(1, encode(md.digest(), emBits(n.bitLength())));
        return toBytes(RsaCore.doRsa(m, n, e, d, p, q, u), k);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] hash = md.digest();
        int k = (n.bitLength() + 7) / 8;
        BigInteger s = new BigInteger(1, sigBytes);
        // A signature of the wrong length, or one not below n, is rejected rather than reduced, so
        // doRsa's range check cannot throw here.
        if (sigBytes.length != k || s.compareTo(n) >= 0)
            return false;
        int emBits = emBits(n.bitLength());
        int emLen = (emBits + 7) / 8;
        byte[] m = toBytes(RsaCore.doRsa(s, n, e), k);
        // Bytes above the encoded message must be zero. For PKCS#1 v1.5 emLen equals k and the
        // loop is empty. With emBits = modBits - 1 on a 1025-bit modulus, k is 129 and emLen is
        // 128, so m[0] must be zero.
        for (int i = 0; i < k - emLen; i++)
            if (m[i] != 0)
                return false;
        byte[] em = new byte[emLen];
        System.arraycopy(m, k - emLen, em, 0, emLen);
        return check(hash, em, emBits);
    }

    /**
     * Fixed-length big-endian output: left-pads with zeros or drops a leading sign byte. A value
     * wider than len loses its high bytes.
     */
    private static byte[] toBytes(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int c = Math.min(b.length, len);
        System.arraycopy(b, b.length - c, out, len - c, c);
        return out;
    }
}
