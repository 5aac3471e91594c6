/*
 * Signs and verifies with RSA over a running Digest. initSign or initVerify loads a key into an
 * RSA_PKCS holder and resets the digest, update feeds message bytes, and sign or verify finishes
 * the operation. sign always builds an EMSA-PSS encoding whose salt length equals the digest
 * length, then applies the private key, using CRT when its parameters are present. verify checks
 * either PKCS#1 v1.5 type 1 padding or PSS, chosen by usePss. The digest is the same object
 * RSA_PKCS uses for its mask function, which reinitialises it, so the message hash must be
 * finished before any mask is made.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

@SuppressWarnings("deprecation")
public class RSASSA extends Signature {
    /**
     * Count of leading bytes of the unpadded block compared against digestInfoPrefix; it is set
     * only in verify, and only when the digest is a SHA256.
     */
    private int prefixLength = 0;
    private static byte[] digestInfoPrefix = {
            (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06,
            (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01,
            (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01,
            (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20};

    /**
     * Final byte of every PSS encoded message; verify rejects any block that does not end with it.
     */
    private byte trailerField = (byte) 0xbc;

    private RSA_PKCS rsaPkcs;
    private Random random;
    private Digest digest;

    /**
     * Set by initSign and initVerify and cleared at the end of sign and verify, so update throws
     * until the next init call.
     */
    private boolean initialized = false;
    private boolean usePss = false;


    private static final byte id_sha1[] = {(byte) 0x30, (byte) 0x21,
            (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b,
            (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05,
            (byte) 0x00, (byte) 0x04, (byte) 0x14};

    public RSASSA(Digest digest, boolean usePss) {
        this.digest = null;

        this.digest = digest;
        rsaPkcs = new RSA_PKCS(this.digest);

        random = new SecureRandom();

        // PSS 사용여부 설정
        this.usePss = usePss;
    }

    @Override
    public final void initSign(byte[] privateKey) throws AlgorithmException {
        try {
            rsaPkcs.setPrivateKey(privateKey, RSA_PKCS.KEYTYPE_PRIKEYINFO);
        } catch (Exception e) {
            throw new AlgorithmException("Invalid PrivateKey");
        }

        digest.init();
        initialized = true;
    }


    @Override
    public final void initVerify(byte[] certificate) throws AlgorithmException {
        try {
            rsaPkcs.setPublicKey(certificate);
        } catch (Exception e) {
            throw new AlgorithmException("Invalid PublicKey");
        }

        digest.init();
        initialized = true;

    }

    /**
     * Traced for a 2048-bit key and a 32-byte digest: nModLength is 256, emBits 2047 and emLen
     * 256, and 256 ≥ 32+32+2 passes. M' is 8 zero bytes, the message hash and a random salt (72
     * bytes), and H is its hash. out[190] gets the 0x01 separator, the salt fills out[191..222],
     * the 223-byte mask from H covers out[0..222], H fills out[223..254] and out[255] gets the
     * trailer.
     */
    @Override
    public byte[] sign() throws AlgorithmException {

        int hLen, sLen;

        hLen = digest.getLength();
        sLen = digest.getLength();
        byte[] salt = new byte[sLen];

        byte[] out = new byte[rsaPkcs.nModLength];
        int emBits = (rsaPkcs.nModLength << 3) - 1;
        int emLen = (emBits + 7) / 8;

        if (emLen < hLen + sLen + 2) {
            throw new AlgorithmException("encoding error");
        }

        // Finishes the message hash before anything else touches the shared digest; its length
        // also sets the block size that maskGeneratorFunction1 uses.
        rsaPkcs.lHash = digest.doFinal();

        byte[] mBuffer = new byte[8 + hLen + sLen];

        if (sLen != 0) {
            random.nextBytes(salt);

            System.arraycopy(salt, 0, mBuffer, mBuffer.length - sLen, sLen);
        }

        System.arraycopy(rsaPkcs.lHash, 0, mBuffer, mBuffer.length - hLen
                - sLen, hLen);

        // Restarting the digest throws away the finished message state, so H covers only M'.
        digest.init();
        digest.update(mBuffer);

        // generate H
        byte[] h = digest.doFinal();

        // mark the end of the padding string
        out[emLen - sLen - 1 - hLen - 1] = 1;

        // copy the salt
        System.arraycopy(salt, 0, out, out.length - sLen - hLen - 1, sLen);

        // gererate the DB mask
        byte[] dbMask = rsaPkcs.maskGeneratorFunction1(h, 0, h.length, out.length
                - hLen - 1);

        // apply the mask
        for (int i = 0; i != dbMask.length; i++) {
            out[i] ^= dbMask[i];
        }

        // Clears the top (8·256 − 2047) = 1 bit, keeping the encoded value below the modulus; H is
        // copied in only after masking so it stays in the clear, which verify needs in order to
        // regenerate the mask.
        out[0] &= 0xff >> ((out.length << 3) - emBits);

        // copy H
        System.arraycopy(h, 0, out, out.length - hLen - 1, hLen);

        // add the END(0xBC)
        out[out.length - 1] = trailerField;

        byte[] signature = null;

        BigInteger nBigModulus;
        BigInteger nBigSign;

        byte[] sign;
        byte[] res = new byte[rsaPkcs.nModLength];

        nBigModulus = new BigInteger(1, out);

        // With p, q, dP, dQ and the coefficient, m1 = x^dP mod p and m2 = x^dQ mod q are joined as
        // m2 + q·((m1 − m2)·coeff mod p); without them x^d mod n is computed directly.
        if (rsaPkcs.bnExponent1 != null) {
            // CRT(Chinese-Remainder Theorem) 이용
            BigInteger p = rsaPkcs.bnPrime1;
            BigInteger q = rsaPkcs.bnPrime2;
            BigInteger dmp1 = rsaPkcs.bnExponent1;
            BigInteger dmq1 = rsaPkcs.bnExponent2;
            BigInteger coeff = rsaPkcs.bnCoefficient;

            BigInteger m1 = nBigModulus.modPow(dmp1, p);
            BigInteger m2 = nBigModulus.modPow(dmq1, q);
            BigInteger h1 = (((m1.add(p)).subtract(m2)).multiply(coeff)).mod(p);

            nBigSign = m2.add(h1.multiply(q));

        } else
            nBigSign = nBigModulus.modPow(rsaPkcs.bnPrivateExponent,
                    rsaPkcs.bnModulus);

        sign = nBigSign.toByteArray();

        // toByteArray drops leading zero bytes, so a shorter result is right-aligned into res; a
        // result one byte longer carries BigInteger's sign byte, which is skipped, e.g. 257 → 256
        // bytes.
        if (sign.length <= rsaPkcs.nModLength)
            System.arraycopy(sign, 0, res, res.length - sign.length, sign.length);
        else
            System.arraycopy(sign, 1, res, 0, sign.length - 1);

        signature = res;

        initialized = false;

        return signature;

    }

    @Override
    public final void update(byte[] src) throws AlgorithmException {
        if (!initialized)
            throw new AlgorithmException("RSA-Signature is not initialized.");

        digest.update(src);
    }

    @Override
    public boolean verify(byte[] sign) throws AlgorithmException {

        boolean bitMatch = true;
        byte[] temp;
        byte[] iSign;
        byte[] fullSignature;

        // PKCS#1 v1.5 path: the signature may not be longer than the modulus in bytes.
        if (!usePss) {

            if (sign.length > rsaPkcs.nModLength)
                throw new AlgorithmException("Ciphertext too long");

            BigInteger nBigSign = new BigInteger(1, sign);
            BigInteger nBigModPow = nBigSign.modPow(rsaPkcs.bnPublicExponent,
                    rsaPkcs.bnModulus);

            // toByteArray drops the leading zero byte of the type 1 block, leaving nModLength − 1
            // bytes that start with 0x01, which is the shape checkPkcs1pad requires.
            temp = nBigModPow.toByteArray();

            iSign = rsaPkcs.checkPkcs1pad(temp, (byte) 1);

            fullSignature = digest.doFinal();

            if (digest instanceof SHA256) {
                prefixLength = digestInfoPrefix.length;
            }

            // The unpadded data must be exactly the prefix plus the digest; prefixLength is 0
            // unless the digest is a SHA256, in which case only the digest bytes are compared.
            if (fullSignature.length != iSign.length - prefixLength) {
                bitMatch = false;
            } else {
                for (int i = 0; i < prefixLength; i++) {
                    if (iSign[i] != digestInfoPrefix[i]) {
                        bitMatch = false;

                        break;
                    }
                }
                for (int i = 0; i < digest.getLength(); i++) {
                    if ((iSign[prefixLength + i] ^ fullSignature[i]) != 0) {
                        bitMatch = false;

                        break;
                    }
                }
            }

        } else {

            byte[] out = new byte[rsaPkcs.nModLength];
            int hLen, sLen;

            hLen = digest.getLength();
            sLen = digest.getLength();

            int emBits = (rsaPkcs.nModLength << 3) - 1;
            int emLen = (emBits + 7) / 8;

            if (emLen < hLen + sLen + 2) {
                return false;
            }

            // Finishes the message hash before the mask function reinitialises the shared digest.
            rsaPkcs.lHash = digest.doFinal();

            byte[] mBuffer = new byte[8 + hLen + sLen];
            byte[] h = null;

            BigInteger nBigSign = new BigInteger(1, sign);
            BigInteger nBigModPow = nBigSign.modPow(rsaPkcs.bnPublicExponent,
                    rsaPkcs.bnModulus);

            byte[] iEM = nBigModPow.toByteArray();

            // Leading zero bytes of the recovered integer are skipped and the rest is
            // right-aligned into out; for example, a 255-byte value lands in out[1..255], leaving
            // out[0] zero.
            int rOffset = 0;
            int rLength = iEM.length;
            int rPos = 0;

            // 0으로 시작하는 경우가 있음.
            while (iEM[rPos] == 0) {
                rPos++;
                rLength--;
            }

            if (rsaPkcs.nModLength >= rLength) {
                System.arraycopy(iEM, rPos, out, (rsaPkcs.nModLength - rLength),
                        rLength);
            } else {
                System.arraycopy(iEM, rOffset, out, 0, rLength);
            }

            if (out[out.length - 1] != trailerField) {
                return false;
            }

            // Regenerates the mask from the clear H field at out[out.length−hLen−1 ..] and XORs it
            // over the masked part, recovering the zero padding, separator and salt.
            byte[] dbMask = rsaPkcs.maskGeneratorFunction1(out, out.length - hLen
                    - 1, hLen, out.length - hLen - 1);

            for (int i = 0; i != dbMask.length; i++) {
                out[i] ^= dbMask[i];
            }

            out[0] &= 0xff >> ((out.length << 3) - emBits);

            // In the 2048-bit, 32-byte case, out[0..189] must all be zero and out[190] must be
            // 0x01, the layout sign writes.
            for (int i = 0; i != out.length - hLen - sLen - 2; i++) {
                if (out[i] != 0) {
                    return false;
                }
            }

            if (out[out.length - hLen - sLen - 2] != 0x01) {
                return false;
            }

            // Rebuilds M' from 8 zero bytes, the message hash and the recovered salt, hashes it,
            // and compares the result byte by byte with H from out; the first difference returns
            // false.
            System.arraycopy(rsaPkcs.lHash, 0, mBuffer, mBuffer.length
                    - hLen - sLen, rsaPkcs.lHash.length);

            System.arraycopy(out, out.length - sLen - hLen - 1, mBuffer,
                    mBuffer.length - sLen, sLen);

            digest.init();

            digest.update(mBuffer);

            h = digest.doFinal();

            int dec = out.length - hLen - 1;
            for (int i = h.length - hLen; i != h.length; i++) {
                if ((out[dec++] ^ h[i]) != 0) {
                    return false;
                }
            }
        }

        initialized = false;

        // On the PSS path, reaching here means every check passed and bitMatch is still true; on
        // the v1.5 path it holds the comparison result.
        return bitMatch;
    }
}
