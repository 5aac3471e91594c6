/*
 * Holds RSA key numbers in public BigInteger fields parsed from DER, plus the PKCS#1 helpers
 * RSASSA relies on: a v1.5 padding check, MGF1 mask generation and key generation. setPrivateKey
 * and setPublicKey walk the encoding with readLength, which reports the header size through the
 * headerLength field, so that field must be read right after each call. nModLength, the modulus
 * size in bytes, and lHash, the message hash set by the caller, are shared with RSASSA and fix the
 * size of every block. The Digest given to the constructor is the same object RSASSA hashes with.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RSA_PKCS {
    /**
     * Only KEYTYPE_PRIKEYINFO is tested, meaning a PKCS#8 wrapper; any other value, including
     * KEYTYPE_PKCS1, is parsed as a bare RSAPrivateKey sequence.
     */
    public static final int KEYTYPE_PKCS1 = 1;
    public static final int KEYTYPE_PRIKEYINFO = 2;

    // tag and length bytes consumed by the last readLength call
    private int headerLength;

    public BigInteger bnCoefficient;
    public BigInteger bnExponent1;
    public BigInteger bnExponent2;
    public BigInteger bnModulus;
    public BigInteger bnPrime1;
    public BigInteger bnPrime2;
    public BigInteger bnPrivateExponent;
    public BigInteger bnPublicExponent;
    /**
     * Modulus size in bytes, taken from bitLength so a leading zero in the INTEGER encoding does
     * not count; a 2048-bit modulus gives 256.
     */
    public int nModLength;
    public boolean isSetPrivateKey = false;
    public boolean isSetPublicKey = false;
    /**
     * The caller must set this to the message hash before maskGeneratorFunction1 runs, because
     * that method takes its block size from this array's length.
     */
    public byte[] lHash = null;

    private Digest digest;
    public Random rand;

    public RSA_PKCS(Digest digest) {
        this.digest = digest;
        rand = new SecureRandom();
    }

    // 지정한 태그를 확인하고 ASN.1 길이 값을 반환
    private final int readLength(byte[] src, int offset, int tag) throws AlgorithmException {
        // A tag mismatch throws before any length is read, leaving headerLength at its previous
        // value.
        if (src[offset + 0] != (byte) tag) {
            throw new AlgorithmException("Invalid ASN.1 type");
        }

        int lengthPos = offset + 1;
        int header = 2;
        int length;

        // Short form: a length byte below 0x80 is the length itself and the header is 2 bytes.
        // Long form: the low 7 bits count the big-endian length bytes that follow, so 0x82 0x01
        // 0x0a gives 266 with a 4-byte header.
        if ((src[lengthPos] & ~0x7f) == 0) {
            length = src[lengthPos] & 0x7f;
        } else {
            int numLengthBytes = src[lengthPos] & 0x7f;
            length = 0;
            for (int i = 0; i < numLengthBytes; i++, header++) {
                length = length << 8 | src[header + offset] & 0xff;
            }
        }

        headerLength = header;
        return length;
    }

    /**
     * Writes the MGF1 counter as 4 big-endian bytes; the shift kind used for the top byte makes no
     * difference because only 8 bits are kept.
     */
    private static void writeCounter(int counter, byte[] out) {
        out[0] = (byte) (counter >> 24);
        out[1] = (byte) (counter >>> 16);
        out[2] = (byte) (counter >>> 8);
        out[3] = (byte) counter;
    }

    /**
     * Expects the block with its leading zero already dropped, as BigInteger.toByteArray yields
     * it, so a 2048-bit key gives 255 bytes starting with blockType. Index 1 is skipped, and the
     * first zero byte from index 2 on ends the padding. If no separator is found, or it is the
     * last byte, the method throws; otherwise it returns everything after the separator.
     */
    public byte[] checkPkcs1pad(byte[] src, byte blockType) throws AlgorithmException {
        if (src.length != nModLength - 1 || src[0] != blockType) {
            throw new AlgorithmException("Invalid block type");
        }

        int pos;
        for (pos = 2; pos < src.length && src[pos] != 0; pos++) {
        }
        pos++;

        if (pos >= src.length) {
            throw new AlgorithmException("Decryption fail");
        }

        int dataLength = src.length - pos;
        byte[] data = new byte[dataLength];
        System.arraycopy(src, pos, data, 0, dataLength);
        return data;
    }

    /**
     * Draws p and q of about half the bits each (1024 and 1024 for 2048, 1025 and 1024 for 2049)
     * as probable primes with certainty 20. It rejects any prime that is ≡ 1 mod e or has gcd(e,
     * prime−1) ≠ 1, so that d exists.
     */
    public BigInteger[] generateKeyPair(int bits) {
        BigInteger[] keyPair = new BigInteger[8];
        int pBits = (bits + 1) / 2;
        int qBits = bits - pBits;
        BigInteger e = BigInteger.valueOf(65537L);

        BigInteger p;
        do {
            p = new BigInteger(pBits, 20, rand);
        } while (p.mod(e).equals(BigInteger.ONE)
                || !e.gcd(p.subtract(BigInteger.ONE)).equals(BigInteger.ONE));

        while (true) {
            BigInteger q = new BigInteger(qBits, 20, rand);
            if (!q.equals(p) && !q.mod(e).equals(BigInteger.ONE)
                    && e.gcd(q.subtract(BigInteger.ONE)).equals(BigInteger.ONE)) {
                BigInteger n = p.multiply(q);

                // If the product is one bit short, the larger prime is kept and a new q is drawn,
                // until n has exactly the requested bit length.
                if (n.bitLength() != bits) {
                    p = p.max(q);
                    continue;
                }

                // After the swap p < q, so the larger prime goes in slot 3 and the smaller in slot
                // 4, with coeff = p⁻¹ mod q; the slots hold n, e, d, q, p, d mod (q−1), d mod
                // (p−1) and coeff.
                if (p.compareTo(q) >= 0) {
                    BigInteger swap = p;
                    p = q;
                    q = swap;
                }

                BigInteger qMinus1 = q.subtract(BigInteger.ONE);
                BigInteger pMinus1 = p.subtract(BigInteger.ONE);
                BigInteger d = e.modInverse(qMinus1.multiply(pMinus1));
                BigInteger dq = d.remainder(qMinus1);
                BigInteger dp = d.remainder(pMinus1);
                BigInteger coeff = p.modInverse(q);

                keyPair[0] = n;
                keyPair[1] = e;
                keyPair[2] = d;
                keyPair[3] = q;
                keyPair[4] = p;
                keyPair[5] = dq;
                keyPair[6] = dp;
                keyPair[7] = coeff;
                return keyPair;
            }
        }
    }

    /**
     * Hashes the seed slice followed by a 4-byte counter starting at 0, filling whole lHash.length
     * blocks and then a partial last block. For maskLength 223 and 32-byte hashes, counters 0–5
     * give 192 bytes and counter 6 supplies the last 31. The shared digest is reinitialised for
     * every block, so any hash in progress is lost.
     */
    public byte[] maskGeneratorFunction1(byte[] seed, int offset, int length, int maskLength) throws AlgorithmException {
        byte[] mask = new byte[maskLength];
        byte[] counterBytes = new byte[4];
        byte[] seedBytes = new byte[length];

        System.arraycopy(seed, offset, seedBytes, 0, length);

        int counter = 0;
        do {
            writeCounter(counter, counterBytes);
            digest.init();
            digest.update(seedBytes);
            digest.update(counterBytes);
            System.arraycopy(digest.doFinal(), 0, mask, lHash.length * counter, lHash.length);
            counter++;
        } while (counter < maskLength / lHash.length);

        if (lHash.length * counter < maskLength) {
            writeCounter(counter, counterBytes);
            digest.init();
            digest.update(seedBytes);
            digest.update(counterBytes);
            System.arraycopy(digest.doFinal(), 0, mask, lHash.length * counter, maskLength - counter * lHash.length);
        }

        return mask;
    }

    public void setPrivateKey(byte[] key, int keyType) throws AlgorithmException {
        int offset;

        // For PKCS#8, the outer SEQUENCE (tag 48) must span the whole key; the version INTEGER
        // (tag 2) and the algorithm SEQUENCE are skipped by their lengths, and offset lands inside
        // the OCTET STRING (tag 4).
        if (keyType == KEYTYPE_PRIKEYINFO) {
            // PrivateKeyInfo: version, algorithm 을 건너뛰고 OCTET STRING 내부로 이동
            int infoLength = readLength(key, 0, 48);
            int infoPos = headerLength + 0;
            if (infoLength + infoPos != key.length) {
                throw new AlgorithmException("Invalid ASN.1 data");
            }
            int versionLength = readLength(key, infoPos, 2);
            int algorithmPos = infoPos + headerLength + versionLength;
            int algorithmLength = readLength(key, algorithmPos, 48);
            int octetPos = algorithmPos + headerLength + algorithmLength;
            readLength(key, octetPos, 4);
            offset = headerLength + octetPos;
        } else {
            offset = 0;
        }

        // The RSAPrivateKey SEQUENCE must run to the end of the input, so trailing bytes are
        // rejected; after the version, eight INTEGERs follow in fixed order: n, e, d, p, q, d mod
        // (p−1), d mod (q−1) and the coefficient, each read as unsigned big-endian.
        int seqLength = readLength(key, offset, 48);
        int pos = offset + headerLength;
        if (seqLength + pos != key.length) {
            throw new AlgorithmException("Invalid ASN.1 data");
        }

        int versionLength = readLength(key, pos, 2);
        pos = pos + headerLength + versionLength;

        int modulusLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] modulus = new byte[modulusLength];
        System.arraycopy(key, pos, modulus, 0, modulusLength);
        bnModulus = new BigInteger(1, modulus);
        nModLength = (bnModulus.bitLength() + 7) / 8;
        pos = pos + modulusLength;

        int publicExponentLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] publicExponent = new byte[publicExponentLength];
        System.arraycopy(key, pos, publicExponent, 0, publicExponentLength);
        bnPublicExponent = new BigInteger(1, publicExponent);
        pos = pos + publicExponentLength;

        int privateExponentLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] privateExponent = new byte[privateExponentLength];
        System.arraycopy(key, pos, privateExponent, 0, privateExponentLength);
        bnPrivateExponent = new BigInteger(1, privateExponent);
        pos = pos + privateExponentLength;

        int prime1Length = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] prime1 = new byte[prime1Length];
        System.arraycopy(key, pos, prime1, 0, prime1Length);
        bnPrime1 = new BigInteger(1, prime1);
        pos = pos + prime1Length;

        int prime2Length = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] prime2 = new byte[prime2Length];
        System.arraycopy(key, pos, prime2, 0, prime2Length);
        bnPrime2 = new BigInteger(1, prime2);
        pos = pos + prime2Length;

        int exponent1Length = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] exponent1 = new byte[exponent1Length];
        System.arraycopy(key, pos, exponent1, 0, exponent1Length);
        bnExponent1 = new BigInteger(1, exponent1);
        pos = pos + exponent1Length;

        int exponent2Length = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] exponent2 = new byte[exponent2Length];
        System.arraycopy(key, pos, exponent2, 0, exponent2Length);
        bnExponent2 = new BigInteger(1, exponent2);
        pos = pos + exponent2Length;

        int coefficientLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] coefficient = new byte[coefficientLength];
        System.arraycopy(key, pos, coefficient, 0, coefficientLength);
        bnCoefficient = new BigInteger(1, coefficient);

        // Reached only when every INTEGER has been read; any parse error throws first.
        isSetPrivateKey = true;
    }

    /**
     * Expects a bare SEQUENCE of modulus and public exponent spanning the whole input, not a
     * SubjectPublicKeyInfo or certificate; it sets only n, e and nModLength and leaves the private
     * fields as they were.
     */
    public void setPublicKey(byte[] key) throws AlgorithmException {
        int seqLength = readLength(key, 0, 48);
        int pos = headerLength + 0;
        if (seqLength + pos != key.length) {
            throw new AlgorithmException("Invalid ASN.1 data");
        }

        int modulusLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] modulus = new byte[modulusLength];
        System.arraycopy(key, pos, modulus, 0, modulusLength);
        bnModulus = new BigInteger(1, modulus);
        nModLength = (bnModulus.bitLength() + 7) / 8;
        pos = pos + modulusLength;

        int publicExponentLength = readLength(key, pos, 2);
        pos = pos + headerLength;
        byte[] publicExponent = new byte[publicExponentLength];
        System.arraycopy(key, pos, publicExponent, 0, publicExponentLength);
        bnPublicExponent = new BigInteger(1, publicExponent);

        isSetPublicKey = true;
    }
}
