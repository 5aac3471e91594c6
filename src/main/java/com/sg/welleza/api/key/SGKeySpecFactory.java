/*
 * Builds the KeySpec objects that describe where a private key comes from and how to unlock it:
 * encoded bytes with a password, an HSM library and provider, or a biometric engine. getInstance
 * hands out a single shared instance. Each file-path overload reads the file into bytes and
 * delegates to the matching byte-array overload, so both forms yield the same spec for the same
 * content.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.spec.GPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.HSMPrivateKeySpec;
import com.sg.welleza.api.key.spec.NPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.spec.KeySpec;

public class SGKeySpecFactory {
    private static SGKeySpecFactory instance;
    
    private SGKeySpecFactory() {
    }
    
    /**
     * Turns an IOException from the read into an SGException carrying the same message and cause.
     */
    private byte[] getBytesFromFile(String filePath) throws SGException {
        try {
            return SGFile.readBytes(filePath);
        } catch (IOException e) {
            throw new SGException(e.getMessage(), e);
        }
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SGKeySpecFactory getInstance() {
        if (instance == null) {
            instance = new SGKeySpecFactory();
        }
        return instance;
    }
    
    public KeySpec getBIOPrivateKeySpec(int keyIndex, Object bioEngine, int deviceId, byte[] enterpriseLicense, String version) {
        try {
            // Both classes are resolved by name at run time, so they need to be present only when
            // this method is called.
            Class bioPrivateKeySpecClass = Class.forName("com.sg.welleza.api.key.spec.BIOPrivateKeySpec");
            Constructor con = bioPrivateKeySpecClass.getConstructor(
                    new Class[] {int.class, Class.forName("com.sg.welleza.api.key.bio.BIOEngine"), int.class, byte[].class, String.class});
            // The int arguments are boxed to Integer because reflective construction takes an
            // Object array.
            return (KeySpec)con.newInstance(
                    new Object[] {new Integer(keyIndex), bioEngine, new Integer(deviceId), enterpriseLicense, version});
        } catch (Exception e) {
            // Every failure here becomes an IllegalStateException carrying the underlying message.
            // This covers a missing class, a constructor that does not match, or an exception
            // thrown by the constructor.
            throw new IllegalStateException("not supported function: " + e.getMessage());
        }
    }
    
    public KeySpec getGPKIPrivateKeySpec(int keyIndex, String encodedKeyFilePath, String password) throws SGException {
        return getGPKIPrivateKeySpec(keyIndex, getBytesFromFile(encodedKeyFilePath), password);
    }
    
    public KeySpec getGPKIPrivateKeySpec(int keyIndex, byte[] encoded, String password) {
        return new GPKIPrivateKeySpec(keyIndex, encoded, password);
    }
    
    public KeySpec getHSMPrivateKeySpec(int keyIndex, String libPath, String password, String providerName) {
        return new HSMPrivateKeySpec(keyIndex, libPath, password, providerName);
    }
    
    public KeySpec getNPKIPrivateKeySpec(int keyIndex, String encodedKeyFilePath, String password) throws SGException {
        return getNPKIPrivateKeySpec(keyIndex, getBytesFromFile(encodedKeyFilePath), password);
    }
    
    public KeySpec getNPKIPrivateKeySpec(int keyIndex, byte[] encoded, String password) {
        return new NPKIPrivateKeySpec(keyIndex, encoded, password);
    }
    
    public KeySpec getPrivateKeySpec(int keyIndex, byte[] encoded, String password) {
        return new PrivateKeySpec(keyIndex, encoded, password);
    }
}
