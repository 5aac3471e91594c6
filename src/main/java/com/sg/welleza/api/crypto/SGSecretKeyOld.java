/*
 * Holds symmetric key bytes and an optional IV, filled from random bytes of a given length, a JCA
 * key, raw arrays or the setters. getEncoded joins key then IV with no length marker between them,
 * and getEncKey RSA-encrypts the key bytes alone, without the IV, using the certificate given as
 * kek.
 */
package com.sg.welleza.api.crypto;

import lombok.SneakyThrows;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.util.SGI18n;

import java.security.Key;

/**
 * <p>대칭키 및 IV</p>
 * 
 */
public class SGSecretKeyOld {
    private SGRandom random = new SGRandom();

    byte[] keyBytes = null;
    byte[] ivBytes = null;


    /**
     * Leaves both arrays null; getEncoded and getEncKey need a key set through setKey first.
     */
    public SGSecretKeyOld() {}

    public SGSecretKeyOld(int keyLen ) {
        keyBytes = random.generate(keyLen);
    }

    public SGSecretKeyOld(int keyLen, int ivLen) {
        keyBytes = random.generate(keyLen);
        ivBytes = random.generate(ivLen);
    }

    public SGSecretKeyOld( Key key ) {
        this( key.getEncoded( ), null );
    }

    public SGSecretKeyOld( Key key, byte[] ivBytes ) {
        this( key.getEncoded( ), ivBytes );
    }

    public SGSecretKeyOld( byte[] keyBytes ) {
        this( keyBytes, null );
    }

    /**
     * Copies length bytes of data from offset into a new key array; the IV stays null.
     */
    public SGSecretKeyOld( byte[] data, int offset, int length ) {
        this.keyBytes = new byte[length];
        System.arraycopy(data, offset, keyBytes, 0, length);
    }

    public SGSecretKeyOld( byte[] keyBytes, byte[] ivBytes ) {
        this.keyBytes = keyBytes;
        this.ivBytes = ivBytes;
    }

    @SneakyThrows
    public byte[] getEncKey(SGCertificate kek) {
    	SGRsaCipher cipher = new SGRsaCipher("RSA");
    	cipher.init(kek);
    	return cipher.doFinal(keyBytes);
    }
    
    public byte[] getEncoded() {
    	// Example: a 16-byte key and a 16-byte IV give 32 bytes with the IV starting at index 16;
    	// a null IV gives just the key bytes.
    	int len = keyBytes.length + (ivBytes==null?0:ivBytes.length);
        final byte[] data = new byte[len];

        System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
        if( ivBytes != null ) {
            System.arraycopy(ivBytes, 0, data, keyBytes.length, ivBytes.length);
        }
        return data;
    }

    public byte[] getIv() {
        return ivBytes;
    }

    public byte[] getKey() {
        return keyBytes;
    }

    /**
     * A null iv raises SGCryptoException here, while the three-argument form raises
     * IllegalArgumentException.
     */
    public void setIv( byte[] iv ) throws SGCryptoException {
        if( iv == null ) throw new SGCryptoException("iv 세팅 에러 정의 필요");
        setIv( iv, 0, iv.length );
    }

    public void setIv( byte[] iv, int offset, int length ) {
        if( iv == null ) throw new IllegalArgumentException("iv 세팅 에러 정의 필요");
        // Stores a copy, so the caller may reuse its array afterwards.
        this.ivBytes = new byte[length];
        System.arraycopy(iv, offset, this.ivBytes, 0, length);
    }

    public void setKey( byte[] key ) throws SGCryptoException {
        if( key == null )
        throw new SGCryptoException( "sg.blockcipher.nullSymmetricKey" );
        setKey( key, 0, key.length );
    }

    public void setKey( byte[] key, int offset, int length ) {
        if( key == null )
        	throw new IllegalArgumentException(
        		SGI18n.getExceptionMessage( "sg.blockcipher.nullSymmetricKey" ) );
        // Copies only the chosen range and replaces any earlier key array.
        this.keyBytes = new byte[length];
        System.arraycopy(key, offset, this.keyBytes, 0, length);
    }
}
