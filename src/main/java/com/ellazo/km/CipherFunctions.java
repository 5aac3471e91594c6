/*
 * Shared helpers for block encryption with an embedded integrity hash, RSA encryption and
 * decryption, and SHA-1 hashing. encrypt puts the plaintext's 20-byte SHA-1 hash in front of it
 * before the cipher runs. decrypt reverses this: it splits off the first 20 bytes and rejects the
 * result unless they match a fresh hash of the rest. The SGSecretKey overloads create and
 * initialise a new SGBlockCipher on each call. The RSA helpers turn crypto exceptions into
 * IllegalArgumentException.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;

import zenvetia.core.javax.crypto.MessageDigest;

class CipherFunctions {

    /**
     * Expects a cipher already initialised for decryption. Output shorter than 20 bytes makes the
     * array allocation throw NegativeArraySizeException.
     */
    protected byte[] decrypt(SGBlockCipher cipher, byte[] ciphertext) throws SGCryptoException {
        byte[] plaintext = cipher.doFinal(ciphertext);

        // The decrypted block is a 20-byte SHA1 hash followed by the actual data
        byte[] hash = new byte[20];
        byte[] realPlaintext = new byte[plaintext.length - hash.length];
        System.arraycopy(plaintext, 0, hash, 0, hash.length);
        System.arraycopy(plaintext, hash.length, realPlaintext, 0, realPlaintext.length);

        byte[] computedH = getSHA1Digest(realPlaintext);
        // All 20 bytes must match; any difference rejects the whole message.
        if (!Arrays.equals(hash, computedH)) {
            throw new SGCryptoException("Decryption Failure: hash is not matched!");
        }

        return realPlaintext;
    }

    protected byte[] decrypt(SGSecretKey secretKey, byte[] ciphertext) throws SGCryptoException {
        SGBlockCipher cipher = new SGBlockCipher();
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return decrypt(cipher, ciphertext);
    }

    protected byte[] decryptRSA(SGPrivateKey privateKey, byte[] ciphertext) {
        try {
            SGRsaCipher cipher = new SGRsaCipher();
            cipher.init(privateKey);

            return cipher.doFinal(ciphertext);
        } catch (SGCryptoException e) {
            throw new IllegalArgumentException("NoSuchAlgorithmException: " + e.getMessage());
        }
    }

    /**
     * Example: 5 bytes of plaintext become a 25-byte block, 20 bytes of hash plus 5 of data,
     * before encryption. decrypt strips the same 20 bytes.
     */
    protected byte[] encrypt(SGBlockCipher cipher, byte[] plaintext) throws SGCryptoException {
        byte[] hash = getSHA1Digest(plaintext);

        byte[] hashMessage = new byte[hash.length + plaintext.length];
        System.arraycopy(hash, 0, hashMessage, 0, hash.length);
        System.arraycopy(plaintext, 0, hashMessage, hash.length, plaintext.length);

        return cipher.doFinal(hashMessage);
    }

    protected byte[] encrypt(SGSecretKey secretKey, byte[] plaintext) throws SGCryptoException {
        SGBlockCipher cipher = new SGBlockCipher();
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return encrypt(cipher, plaintext);
    }

    protected byte[] encryptRSA(SGCertificate cert, byte[] data) {
        try {
            SGRsaCipher cipher = new SGRsaCipher();
            cipher.init(cert);

            return cipher.doFinal(data);
        } catch (SGCryptoException e) {
            // The original exception is kept as the cause.
            IllegalArgumentException ex = new IllegalArgumentException("RSA Encryption Error");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Certificate decoding errors become IllegalArgumentException carrying only the message. RSA
     * errors come from the other overload.
     */
    protected byte[] encryptRSA(byte[] encodedCert, byte[] data) {
        try {
            SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(encodedCert);
            return encryptRSA(cert, data);
        } catch (SGCryptoException e) {
            throw new IllegalArgumentException("CertificateException: " + e.getMessage());
        }
    }

    /**
     * Always uses the ZenveTia_advance provider; a missing algorithm or provider becomes an
     * unchecked IllegalStateException.
     */
    protected byte[] getSHA1Digest(byte[] messageIn) {
        try {
            // A new digest object is made on every call, so calls share no hashing state.
            MessageDigest md = MessageDigest.getInstance("SHA1", "ZenveTia_advance");
            md.update(messageIn);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("NoSuchAlgorithmException: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new IllegalStateException("IllegalStateException: " + e.getMessage());
        }
    }
}
