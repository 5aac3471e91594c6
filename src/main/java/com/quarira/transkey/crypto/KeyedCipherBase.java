/*
 * Sets out the common shape of a keyed cipher that pairs a Cipher with a Mac, each with its own
 * SecretKeySpec. It also holds a small XOR string decoder that other classes share. Subclasses
 * fill the four protected fields through one of three init paths: a password with an iteration
 * count, two ready keys, or one raw byte array.
 */
package com.quarira.transkey.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyedCipherBase {
    // Decodes from the end, XOR-ing characters alternately with 0x72 and 0xe
    public static String xorDecode(String s) {
        int len = s.length() ;
        char[] array = new char[len] ;
        --len ;
        while (len >= 0) {
            array[len] = (char) (s.charAt(len) ^ 0x72) ;
            // The break stops once index 0 is done. A three-character string therefore XORs
            // indices 2 and 0 with 0x72 and index 1 with 0xe, while a two-character string XORs
            // index 1 with 0x72 and index 0 with 0xe.
            if (--len < 0)
                break ;
            array[len] = (char) (s.charAt(len) ^ 0xe) ;
            --len ;
        }
        return new String(array) ;
    }

    /**
     * The shown subclasses set the engines and keys side by side without calling init on the
     * Cipher or Mac.
     */
    protected Mac mac ;
    protected SecretKeySpec macKey ;
    protected Cipher cipher ;
    protected SecretKeySpec cipherKey ;

    public abstract int keyLength() ;
    public abstract KeyedCipherBase newInstance() ;
    public abstract String getAlgorithmName() ;
    public abstract void initFromPassword(String password, int passwordIterations)
            throws UnsupportedEncodingException, GeneralSecurityException ;
    public abstract void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException ;
    public abstract void initFromBytes(byte[] bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException ;
    public abstract boolean isCipherAvailable() ;
    public abstract int getIterations() ;
}
