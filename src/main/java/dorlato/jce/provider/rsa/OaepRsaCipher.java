/*
 * Encrypts and decrypts single RSA blocks with OAEP padding, using SHA-1 for both the label hash
 * and MGF1, and an empty label. engineInit picks encrypt or decrypt mode, copies the key's numbers
 * into fields, then calls resetBuffer to size the input buffer. engineUpdate only appends to that
 * buffer. engineDoFinal runs publicEncrypt (oaepEncode, then RsaCore.doRsa with the public
 * exponent) or privateDecrypt (RsaCore.doRsa with the private numbers, then oaepDecode), and
 * clears the buffer afterwards. engineWrap and engineUnwrap reuse engineDoFinal on key bytes. Init
 * must come before any update or final call, and an instance holds one message's state at a time.
 */
package dorlato.jce.provider.rsa;

import dorlato.jce.provider.key.EnhancedRawSecretKey;
import dorlato.wcrypto.ByteArrays;
import dorlato.xcrypto.CipherSpi;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class OaepRsaCipher extends CipherSpi {
    
    /**
     * Type codes that engineUnwrap compares its type argument against; only SECRET_KEY_TYPE yields
     * a key, while the other two are refused with an exception.
     */
    public static final int SECRET_KEY_TYPE =
        1;

    /**
     * engineInit accepts only the values 1 and 2 as its mode argument; while mode is still
     * NO_MODE, engineUpdate refuses all input.
     */
    private static final int NO_MODE =
        0;

    private static final int ENCRYPT_MODE =
        1;

    private static final int DECRYPT_MODE =
        2;

    public static final int PUBLIC_KEY_TYPE =
        2;

    public static final int PRIVATE_KEY_TYPE =
        3;

    /**
     * RSA key numbers copied from the key in engineInit; encrypt mode sets only modulus and
     * publicExponent, and decrypt mode sets the CRT fields to null for a plain RSAPrivateKey.
     */
    private BigInteger modulus;

    private BigInteger publicExponent;

    private BigInteger privateExponent;

    private BigInteger primeP;

    private BigInteger primeQ;

    private BigInteger crtCoefficient;

    private int mode =
        NO_MODE;

    /**
     * OAEP label hashed by both oaepEncode and oaepDecode; no shown code assigns it, so it stays
     * empty.
     */
    private byte label[] =
        new byte[0];

    /**
     * Collects input between init and final; its length is the most input allowed, as set by
     * resetBuffer.
     */
    private byte buffer[];

    /**
     * Number of valid bytes at the start of buffer.
     */
    private int inputLength;

    /**
     * The same MessageDigest serves the label hash and every MGF1 block, so calls on one instance
     * must not overlap.
     */
    private MessageDigest digest;

    /**
     * Source of OAEP seeds; engineInit replaces it with its SecureRandom argument, which may be
     * null, in which case oaepEncode creates a new one.
     */
    private Random random;

    public OaepRsaCipher () {
        try {
            this.digest =
                MessageDigest.getInstance("SHA1");
            this.random =
                new SecureRandom();
        } catch (Exception e) {
            // Failure to obtain SHA1 or the SecureRandom becomes an InternalError, so construction
            // throws no checked exception.
            throw new InternalError("Unable to instantiate messagedigest:SHA1");
        }
    }

    private int modulusByteLength () {
        // Ceiling of bits over eight: 2048 bits gives (2048 + 7) / 8 = 256, and 2047 bits also
        // gives 256.
        return (this.modulus.bitLength() + 7) / 8;
    }

    /**
     * Sizes the input buffer for the current mode; encryption leaves room for the OAEP padding.
     */
    private void resetBuffer () {
        int modulusByteLength =
            this.modulusByteLength();
        int digestByteLength =
            this.digest.getDigestLength();
        // Encryption input is capped at k - 2*hLen - 2; with a 256-byte modulus and 20-byte SHA-1
        // that is 256 - 40 - 2 = 214 bytes. Decryption takes one ciphertext of up to k bytes.
        int bufferLength =
            (this.mode != ENCRYPT_MODE) ? modulusByteLength : modulusByteLength - 2 * digestByteLength - 2;
        this.buffer =
            new byte[bufferLength];
        // Zeroing the count discards any earlier input, so this call also abandons a partial
        // message.
        this.inputLength =
            0;
    }

    /**
     * MGF1 mask generation over the configured digest.
     */
    byte[] mgf1 (byte seed[], int length) {
        int digestByteLength =
            this.digest.getDigestLength();
        byte result[] =
            new byte[0];
        // Ceiling of length over the digest size; for length 235 and 20-byte SHA-1 this is 12
        // blocks, or 240 bytes, cut to 235 below. A length of 0 gives no blocks and an empty
        // result.
        int blocks =
            (length + digestByteLength - 1) / digestByteLength;
        for (int index = 0;index < blocks;index ++) {
            // Each block hashes the seed followed by the block counter as four big-endian bytes,
            // starting at zero.
            byte data[] =
                ByteArrays.concat(seed, new byte[] {
                (byte) (index >>> 24), (byte) (index >>> 16), (byte) (index >>> 8), (byte) (index)
            });
            // digest(data) also resets the MessageDigest, so each block starts from a clean state.
            byte digestValue[] =
                this.digest.digest(data);
            result =
                ByteArrays.concat(result, digestValue);
        }
        byte truncated[] =
            new byte[length];
        System.arraycopy(result, 0, truncated, 0, length);
        return truncated;
    }

    /**
     * Implements the EME-OAEP encoding.
     */
    byte[] oaepEncode (byte message[], byte label[]) {
        byte result[];
        byte dataBlock[];
        int k =
            this.modulusByteLength();
        int hlen =
            this.digest.getDigestLength();
        int mlen =
            message.length;
        // The data block fills the encoded message after the leading zero byte and the masked
        // seed, so k = 1 + hLen + dbLen.
        int dbLen =
            k - hlen - 1;
        int index;
        // Reset first so no leftover state from earlier use mixes into the label hash.
        this.digest.reset();
        byte hash[] =
            this.digest.digest(label);
        dataBlock =
            new byte[dbLen];
        // The data block starts with the label hash; bytes between it and the 0x01 marker stay
        // zero from array creation.
        System.arraycopy(hash, 0, dataBlock, 0, hlen);
        // Position of the 0x01 separator, chosen so the message ends exactly at the end of the
        // data block. Example: k = 256, hLen = 20, dbLen = 235; a 214-byte message gives 20 + (235
        // - 20 - 214 - 1) = 20, so no zero padding, while a 10-byte message gives 224, with 204
        // zero bytes after the hash.
        index =
            hlen + (dbLen - hlen - mlen - 1);
        dataBlock[index] =
            (byte) 0x01;
        System.arraycopy(message, 0, dataBlock, index + 1, mlen);
        byte seed[] =
            new byte[hlen];
        // engineInit may store a null SecureRandom, so a new one is created on first use.
        if (this.random == null) {
            this.random =
                new SecureRandom();
        }
        this.random.nextBytes(seed);
        // The data block is masked with MGF1 of the random seed, then the seed is masked with MGF1
        // of the masked block; oaepDecode undoes these steps in reverse order.
        byte dbMask[] =
            mgf1(seed, dbLen);
        byte maskedDB[] =
            new byte[dbLen];
        for (int i = 0;i < dbLen;i ++) {
            maskedDB[i] =
                (byte) ((int) dataBlock[i] ^ (int) dbMask[i]);
        }
        byte seedMask[] =
            mgf1(maskedDB, hlen);
        byte maskedSeed[] =
            new byte[hlen];
        for (int i = 0;i < hlen;i ++) {
            maskedSeed[i] =
                (byte) ((int) seed[i] ^ (int) seedMask[i]);
        }
        // result[0] is left zero, so the integer read from these k bytes is below 256^(k-1), which
        // is at most the modulus.
        result =
            new byte[k];
        System.arraycopy(maskedSeed, 0, result, 1, hlen);
        System.arraycopy(maskedDB, 0, result, 1 + hlen, dbLen);
        return result;
    }

    /**
     * Implements the EME-OAEP decoding.
     */
    byte[] oaepDecode (byte em[], byte label[]) {
        int k =
            this.modulusByteLength();
        int hlen =
            this.digest.getDigestLength();
        int dbLen =
            k - hlen - 1;
        this.digest.reset();
        byte hash[] =
            this.digest.digest(label);
        // bad collects every failure as nonzero bits instead of returning early, so all checks run
        // wherever the first problem lies; it starts with the leading byte, which must be zero.
        int bad =
            0xFF & em[0];
        byte maskedSeed[] =
            new byte[hlen];
        System.arraycopy(em, 1, maskedSeed, 0, hlen);
        byte maskedDB[] =
            new byte[dbLen];
        System.arraycopy(em, 1 + hlen, maskedDB, 0, dbLen);
        // Reverses oaepEncode: the seed mask comes from the masked data block, then the recovered
        // seed yields the data block mask.
        byte seedMask[] =
            mgf1(maskedDB, hlen);
        int i;
        byte seed[] =
            new byte[hlen];
        for (i = 0;i < hlen;i ++) {
            seed[i] =
                (byte) ((int) maskedSeed[i] ^ (int) seedMask[i]);
        }
        byte dbMask[] =
            mgf1(seed, dbLen);
        byte mDB[] =
            new byte[dbLen];
        for (i = 0;i < mDB.length;i ++) {
            mDB[i] =
                (byte) ((int) maskedDB[i] ^ (int) dbMask[i]);
        }
        // The first hLen bytes of the data block must equal the hash of the label.
        for (i = 0;i < hlen;i ++) {
            bad |=
                0xFF & (hash[i] ^ mDB[i]);
        }
        int found =
            0;
        int separator =
            0;
        // Scans the rest of the block for the first 0x01 with arithmetic masks instead of
        // branches: before it every byte must be zero or bad is set, and after it found is 1, so
        // message bytes affect nothing.
        for (i = hlen;i < mDB.length;i ++) {
            int b =
                0xFF & mDB[i];
            // isZero is 1 only for b = 0, because b - 1 is negative only then; isOne likewise is 1
            // only for b = 1, where b ^ 1 is 0.
            int isZero =
                (b - 1) >>> 31;
            int isOne =
                ((b ^ 1) - 1) >>> 31;
            int notFound =
                found ^ 1;
            // At the first 0x01, -(1) is all ones, so the mask keeps i and separator becomes that
            // index; at every other byte the mask is zero.
            separator |=
                (-(isOne & notFound)) & i;
            bad |=
                notFound & (isZero ^ 1) & (isOne ^ 1);
            found |=
                isOne;
        }
        // A data block with no 0x01 after the hash is also an error.
        bad |=
            found ^ 1;
        // All failures give the same message, so callers cannot tell which check failed.
        if (bad != 0) {
            throw new IllegalArgumentException("decryption error");
        }
        // The message follows the separator. Example: dbLen 235 with the separator at 232 gives
        // start 233 and a 2-byte message; a separator in the last position gives an empty message.
        int start =
            separator + 1;
        int mLength =
            dbLen - start;
        byte result[] =
            new byte[mLength];
        System.arraycopy(mDB, start, result, 0, mLength);
        return result;
    }

    protected int getKeyBitLength (Key key) {
        // Throws ClassCastException for a key that is not an RSAKey.
        return ((RSAKey) key).getModulus().bitLength();
    }

    byte[] publicEncrypt () {
        int k =
            this.modulusByteLength();
        // Only the filled part of buffer is encoded; resetBuffer already bounds its length.
        byte encryptionBlock[] =
            new byte[this.inputLength];
        System.arraycopy(this.buffer, 0, encryptionBlock, 0, this.inputLength);
        byte em[] =
            this.oaepEncode(encryptionBlock, this.label);
        BigInteger encryptionValue =
            new BigInteger(1, em);
        // RsaCore.doRsa with the modulus and public exponent gives the ciphertext integer, which
        // ByteArrays.toFixedBytes turns into k bytes.
        return ByteArrays.toFixedBytes(RsaCore.doRsa(encryptionValue, this.modulus, this.publicExponent), k);
    }

    protected AlgorithmParameters getParameters () {
        return null;
    }

    byte[] privateDecrypt () {
        int k =
            this.modulusByteLength();
        byte decryptionBlock[] =
            new byte[this.inputLength];
        System.arraycopy(this.buffer, 0, decryptionBlock, 0, this.inputLength);
        // The ciphertext must be exactly k bytes; shorter input fails here even though the buffer
        // would hold it.
        if (decryptionBlock.length != k) {
            throw new IllegalArgumentException("decryption error, invalid length : " + decryptionBlock.length);
        }
        BigInteger decryptionValue =
            new BigInteger(1, decryptionBlock);
        // The recovered integer is converted to k bytes so oaepDecode can check the leading zero
        // byte at em[0].
        byte encryptedBlock[] =
            ByteArrays.toFixedBytes(RsaCore.doRsa(decryptionValue, this.modulus, this.publicExponent, this.privateExponent, this.primeP, this.primeQ, this.crtCoefficient), k);
        return this.oaepDecode(encryptedBlock, this.label);
    }

    protected byte[] getLabel () {
        return null;
    }

    @Override
    protected int engineDoFinal (byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException {
        // The whole result is computed, and the buffer reset, before the size check, so a
        // ShortBufferException still consumes the input.
        byte temp[] =
            this.engineDoFinal(input, inputOffset, inputLength);
        if (temp.length + outputOffset > output.length) {
            throw new ShortBufferException("output-buffer too small");
        }
        System.arraycopy(temp, 0, output, outputOffset, temp.length);
        return temp.length;
    }

    @Override
    protected byte[] engineDoFinal (byte[] input, int offset, int size) {
        // Final input goes through the same mode and length checks as update.
        this.engineUpdate(input, offset, size);
        byte result[];
        try {
            // Any mode other than ENCRYPT_MODE decrypts; NO_MODE never gets here because
            // engineUpdate already threw.
            if (this.mode == ENCRYPT_MODE) {
                result =
                    this.publicEncrypt();
            } else {
                result =
                    this.privateDecrypt();
            }
        } finally {
            // Runs even when encryption or decryption throws, so the instance is ready for the
            // next message with the same key.
            this.resetBuffer();
        }
        return result;
    }

    @Override
    protected int engineGetBlockSize () {
        return 0;
    }

    @Override
    protected int engineGetOutputSize (int inputBufferLength) {
        // Always k bytes: exact for encryption, and an upper bound for decryption, whose output is
        // shorter.
        return this.modulusByteLength();
    }

    @Override
    protected void engineInit (int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
        // Algorithm parameters are ignored, so SHA-1 and the empty label are always used.
        this.engineInit(mode, key, random);
    }

    @Override
    protected void engineInit (int mode, Key key, SecureRandom random) throws InvalidKeyException {
        // Any mode value other than 1 or 2 is rejected with UnsupportedOperationException.
        if (mode == ENCRYPT_MODE) {
            try {
                this.mode =
                    ENCRYPT_MODE;
                // A key that is not an RSAPublicKey fails this cast, which the catch below turns
                // into InvalidKeyException.
                RSAPublicKey rsaKey =
                    (RSAPublicKey) key;
                this.modulus =
                    rsaKey.getModulus();
                this.publicExponent =
                    rsaKey.getPublicExponent();
            } catch (Exception e) {
                throw new InvalidKeyException("unsupported key format : " + key.getClass());
            }
        } else if (mode == DECRYPT_MODE) {
            try {
                this.mode =
                    DECRYPT_MODE;
                // The provider key class is checked first and read through its own getters; a
                // standard RSAPrivateCrtKey supplies the same six numbers.
                if (key instanceof EnhancedRSAPrivateCrtKeyDorlato) {
                    EnhancedRSAPrivateCrtKeyDorlato dorlatoRsaKey =
                        (EnhancedRSAPrivateCrtKeyDorlato) key;
                    this.modulus =
                        dorlatoRsaKey.getModulus();
                    this.publicExponent =
                        dorlatoRsaKey.getPublicExponent();
                    this.privateExponent =
                        dorlatoRsaKey.getD();
                    this.primeP =
                        dorlatoRsaKey.getP();
                    this.primeQ =
                        dorlatoRsaKey.getQ();
                    this.crtCoefficient =
                        dorlatoRsaKey.getCE();
                } else if (key instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey crtKey =
                        (RSAPrivateCrtKey) key;
                    this.modulus =
                        crtKey.getModulus();
                    this.privateExponent =
                        crtKey.getPrivateExponent();
                    this.publicExponent =
                        crtKey.getPublicExponent();
                    this.primeP =
                        crtKey.getPrimeP();
                    this.primeQ =
                        crtKey.getPrimeQ();
                    this.crtCoefficient =
                        crtKey.getCrtCoefficient();
                } else {
                    RSAPrivateKey rsaKey =
                        (RSAPrivateKey) key;
                    this.modulus =
                        rsaKey.getModulus();
                    this.privateExponent =
                        rsaKey.getPrivateExponent();
                    // Clears the CRT values any earlier key left in these fields.
                    this.primeQ =
                        this.primeP =
                        this.crtCoefficient = null;
                }
            } catch (Exception e) {
                throw new InvalidKeyException("unsupported key format : " + key.getClass());
            }
        } else {
            throw new UnsupportedOperationException("unsupported mode : " + mode);
        }
        // Stored even when null; oaepEncode handles null.
        this.random =
            random;
        // Must come last, since the buffer size depends on the mode and modulus just set.
        this.resetBuffer();
    }

    @Override
    protected void engineInit (int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        // The AlgorithmParameterSpec is ignored too, like the AlgorithmParameters overload.
        this.engineInit(mode, key, random);
    }

    /**
     * Any mode or padding name is accepted and has no effect.
     */
    @Override
    protected void engineSetMode (String modeName) {
    }

    @Override
    protected void engineSetPadding (String padding) {
    }

    @Override
    protected Key engineUnwrap (byte[] wrappedKey, String algorithm, int type) throws CloneNotSupportedException {
        byte keyBytes[];
        try {
            // Needs decrypt mode; in encrypt mode this would encrypt the wrapped bytes instead.
            keyBytes =
                this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (Exception e) {
            // Any failure, including an OAEP decoding error, is replaced by a RuntimeException
            // with a fixed message.
            throw new RuntimeException("PANIC: Unreachable code reached.");
        }
        Key key;
        if (type == SECRET_KEY_TYPE) {
            // SEED and ARIA keys use the provider's own key class; every other algorithm name gets
            // a SecretKeySpec over the raw bytes.
            if (algorithm.equals("SEED") || algorithm.equals("ARIA")) {
                key =
                    new dorlato.jce.provider.key.EnhancedRawSecretKey(algorithm, keyBytes);
            } else {
                key =
                    new SecretKeySpec(keyBytes, algorithm);
            }
        } else if (type == PUBLIC_KEY_TYPE) {
            throw new IllegalArgumentException("not supported PublicKey UnWrapping");
        } else if (type == PRIVATE_KEY_TYPE) {
            throw new IllegalArgumentException("not supported PrivateKey UnWrapping");
        } else {
            // Any type code outside the three constants also ends here.
            throw new RuntimeException("PANIC: Unreachable code reached.");
        }
        return key;
    }

    @Override
    protected int engineUpdate (byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        // No output is produced during update; all output comes from doFinal, so 0 bytes are
        // written.
        this.engineUpdate(input, inputOffset, inputLength);
        return 0;
    }

    @Override
    protected byte[] engineUpdate (byte[] input, int offset, int size) {
        if (this.mode == NO_MODE) {
            throw new IllegalArgumentException("key- initialization required");
        }
        // Overflow is rejected rather than truncated: with a 214-byte encrypt buffer, 200 buffered
        // bytes plus 20 new ones fail and leave the buffer unchanged.
        if (this.inputLength + size > this.buffer.length) {
            throw new IllegalArgumentException("message too long");
        }
        System.arraycopy(input, offset, this.buffer, this.inputLength, size);
        this.inputLength +=
            size;
        return null;
    }

    /**
     * Encrypts the encoded form of the given key.
     */
    @Override
    protected byte[] engineWrap (Key key) throws CloneNotSupportedException {
        byte data[];
        // Provider raw secret keys are serialized through SecretKeyEncoder; other keys use
        // getEncoded.
        if (key instanceof EnhancedRawSecretKey) {
            data =
                new SecretKeyEncoder((EnhancedRawSecretKey) key).encode();
        } else {
            data =
                key.getEncoded();
        }
        // Requires encrypt mode and key bytes no longer than the encrypt buffer, otherwise
        // engineUpdate throws.
        return this.engineDoFinal(data, 0, data.length);
    }

}
