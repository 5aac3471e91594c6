/*
 * Encrypts and decrypts strings with AES and converts between byte arrays and lowercase hex text.
 * One lazily created instance is handed out, but the key lives in static fields, so setKey must
 * run before AES_Encode or AES_Decode, and it affects every caller. Encoding turns UTF-8 text into
 * hex ciphertext, and decoding reverses this.
 */
package com.cyritro.smart.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {
    static String IV = "";
    static String secretKey = "";
    
    private static volatile AES256Cipher INSTANCE;
    
    private AES256Cipher() {}
    
    /**
     * The volatile field lets the unlocked first check see a fully built instance, and the second
     * check inside the lock stops two threads from each creating one.
     */
    public static AES256Cipher getInstance() {
        if(INSTANCE == null) {
            synchronized (AES256Cipher.class) {
                if(INSTANCE == null) {
                    INSTANCE = new AES256Cipher();
                }
            }
        }
        return INSTANCE;
    }
    
    /**
     * newKey needs at least 16 characters, or substring throws StringIndexOutOfBoundsException.
     */
    public void setKey(String newKey) {
        secretKey = newKey;
        IV = secretKey.substring(0, 16);
    }
    
    public String AES_Encode(String str) throws java.io.UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key's byte length must be 16, 24 or 32, or init throws InvalidKeyException.
        byte[] keyData = secretKey.getBytes();
        SecretKey secureKey = new SecretKeySpec(keyData, "AES");
        System.out.println("secureKey ==> "+secureKey.toString());
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, secureKey);
        // PKCS5 padding always adds 1 to 16 bytes, so an empty string still gives one block, which
        // is 32 hex characters.
        byte[] encrypted = c.doFinal(str.getBytes("UTF-8"));
        String enStr = byteArrayToHex(encrypted);
        
        return enStr;
    }
    
    public String AES_Decode(String str) throws java.io.UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyData = secretKey.getBytes();
        SecretKey secureKey = new SecretKeySpec(keyData, "AES");
        
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, secureKey);
        
        byte[] byteStr = hexToByteArray(str);
        
        return new String(c.doFinal(byteStr),"UTF-8");
    }
    
    /**
     * Reads two hex digits per byte, so "0aff" gives {10, -1}. A trailing odd digit is ignored,
     * and null or empty input returns null.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }
        
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++)
        {
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            // Masking with 0xff turns a negative byte into 0..255, and then the last two
            // characters are kept: -1 becomes "0ff", then "ff"; 5 becomes "05".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }
    
    
}
