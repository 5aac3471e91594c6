/*
 * Encrypts and decrypts strings with AES, using a key and IV derived from the name of the first
 * account of a fixed type on the device. The key is 20 rounds of SHA-256 over the name bytes,
 * giving 32 bytes, and the IV is 25 rounds cut to 16 bytes, so the same account name always gives
 * the same key and IV. simpleEncrypt outputs "v!" followed by lower-case hex of
 * AES/CBC/PKCS5Padding ciphertext. simpleDecrypt reads the prefix to choose between that format
 * and an older unprefixed one. Both public methods reject a null context or empty input up front,
 * and otherwise log errors and return null.
 */
package com.samsung.android.authfw.pass.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    private static final String TAG =
            EncryptionUtil.class.getSimpleName();

    private static final int VERSION_WRONG = -1;
    private static final int VERSION_ZERO = 0;
    private static final int VERSION_FIRST = 1;
    private static final String PRESENT_VERSION = "v!";

    private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    private static String addVersion(String string) {
        string = PRESENT_VERSION + string;

        return string;
    }

    /**
     * Maps each byte to two lower-case hex digits, high nibble first; the 0xFF mask stops sign
     * extension before the shift. Example: byte 0xA3 gives indexes 10 and 3, so the output is
     * "a3".
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] ch = "0123456789abcdef".toCharArray();
        final char[] out = new char[bytes.length * 2];

        for(int i=0 ; i<bytes.length ; i++) {
            out[i*2] = ch[(bytes[i] & 0xFF) >>> 4];
            out[i*2+1] = ch[bytes[i] & 0x0F]; }

        return new String(out);
    }

    /**
     * Returns version 0 when the first character is not 'v', version 1 for the "v!" prefix, and -1
     * for any other string starting with 'v', which simpleDecrypt turns into a null result. The
     * input is never empty here, because simpleDecrypt checks that first.
     */
    private static int checkVersion(String string) {
        int version = VERSION_WRONG;

        if('v' != string.charAt(0)) {
            version = 0;
        } else if (string.substring(0, 2).equals(PRESENT_VERSION)){
            version = 1;
        } else {
            sdkLog.e(TAG, "VERSION_WRONG");
        }

        return version;
    }

    /**
     * Decrypts the version 1 format with AES/CBC/PKCS5Padding from the "BC" provider. Any failure,
     * such as bad padding caused by a wrong key, becomes an IllegalArgumentException without its
     * cause.
     */
    private static byte[] decrypt(byte[] byteCipherText, byte[] key, byte[] init_vector) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            IvParameterSpec iv = new IvParameterSpec(init_vector);
            decipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] byteDecryptedText = decipher.doFinal(byteCipherText);
            return byteDecryptedText;
        } catch (Exception e) {
            throw new IllegalArgumentException("fail to decrypt data");
        }
    }

    /**
     * Decrypts the unprefixed format with the provider's default "AES" transformation, initialized
     * with the key only, so no IV takes part.
     */
    private static byte[] decryptVersion0(byte[] byteCipherText, byte[] key, byte[] init_vector) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher decipher = Cipher.getInstance("AES");
            IvParameterSpec iv = new IvParameterSpec(init_vector);
            decipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] byteDecryptedText = decipher.doFinal(byteCipherText);
            return byteDecryptedText;
        } catch (Exception e) {
            throw new IllegalArgumentException("fail to decrypt data v0");
        }
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding from the default provider; the 32-byte key from getKey
     * selects AES-256.
     */
    private static byte[] encrypt(byte[] byteClearText, byte[] key, byte[] init_vector) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher encipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(init_vector);
            encipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] byteCipherText = encipher.doFinal(byteClearText);
            return byteCipherText;
        } catch (Exception e) {
            throw new IllegalArgumentException("fail to encrypt data : " + e.getMessage());
        }
    }

    private static byte[] generateKeyHash(byte[] input)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(input);

        return md.digest();
    }

    /**
     * Hashes the input 25 times, each round hashing the previous 32-byte digest, then keeps the
     * first 16 bytes to match the AES block size that CBC requires of an IV.
     */
    private static byte[] getIv(byte[] input) {
        byte[] keyHash = input;
        final int number_of_hash_iterations = 25;
        final int length_of_iv = 16;
        try {
            for (int i=0; i < number_of_hash_iterations; i++) {
                keyHash = generateKeyHash(keyHash);
            }

            // cut first 16 bytes of the hash for IV
            keyHash = Arrays.copyOf(keyHash, length_of_iv);
            return keyHash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("fail to create iv");
        }
    }

    /**
     * Hashes the input 20 times; the result is the full 32-byte SHA-256 digest, used directly as
     * the AES key.
     */
    private static byte[] getKey(byte[] input) {
        byte[] keyHash = input;
        final int number_of_hash_iterations = 20;
        try {
            for (int i=0; i < number_of_hash_iterations; i++) {
                keyHash = generateKeyHash(keyHash);
            }
            return keyHash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("fail to create key");
        }
    }

    /**
     * Uses the name of the first account returned for the type, encoded with the platform default
     * charset. With no such account it throws, and the public methods catch that and return null.
     */
    private static byte[] getSamsungAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        Account[] accounts = accountManager.getAccountsByType(SAMSUNG_ACCOUNT_TYPE);

        if(accounts != null && accounts.length > 0) {
            return accounts[0].name.getBytes();
        } else {
            throw new IllegalStateException("fail to get sa");
        }
    }

    /**
     * Parses each pair of hex digits into one byte. A trailing odd digit is dropped, and a pair
     * that is not hex throws NumberFormatException.
     */
    private static byte[] hexToByte(final String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i=0 ; i<bytes.length ; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16); }
        return bytes;
    }

    private static String removerVersion(String string) {
        string = string.substring(2, string.length());

        return string;
    }

    /**
     * The version is checked on the raw input, and only version 1 strips its prefix before hex
     * decoding. Decrypted bytes become a String using the platform default charset.
     */
    public static String simpleDecrypt(Context context, String input) {

        Preconditions.checkArgument(context != null, "context is invalid");
        Preconditions.checkArgument(input != null && !input.isEmpty(), "input is invalid");

        String output = null;

        try {
            byte[] sa = getSamsungAccount(context);

            byte[] iv = getIv(sa);
            byte[] key = getKey(sa);

            int version = checkVersion(input);

            byte[] data = null;

            switch(version) {
                case VERSION_ZERO:
                    data = decryptVersion0(hexToByte(input), key, iv);
                    break;
                case VERSION_FIRST:
                    input = removerVersion(input);
                    data = decrypt(hexToByte(input), key, iv);
                    break;
                default:
                    break;
            }

            if (data != null) {
                output = new String(data);
            } else {
                sdkLog.e(TAG, "decrypt fail");
            }

        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }
        return output;
    }

    /**
     * Derives the key and IV again on every call, so the output depends on the current first
     * account, and equal inputs give equal outputs. The ciphertext is hex-encoded before the
     * version prefix is added.
     */
    public static String simpleEncrypt(Context context, String input) {

        Preconditions.checkArgument(context != null, "context is invalid");
        Preconditions.checkArgument(input != null && !input.isEmpty(), "input is invalid");

        String output = null;

        try {
            byte[] sa = getSamsungAccount(context);

            byte[] iv = getIv(sa);
            byte[] key = getKey(sa);

            output = bytesToHex(encrypt(input.getBytes(), key, iv));
            output = addVersion(output);

        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }

        return output;
    }

}
