/*
 * Holds a GPKI private key decrypted with a password through Pkcs5, read either from a file path
 * or from bytes in memory. Each constructor stores its inputs and then calls doDecode, which
 * decrypts the key and fetches its VID random, so a decryption failure fails construction. The
 * encoded bytes and password stay kept for later export through the key factory.
 */
package com.sg.welleza.api.key.impl;

import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.gpki.gpkiapi.pkcs.Pkcs5;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;
import lombok.SneakyThrows;

import java.io.IOException;

public class GPKIPrivateKey implements SGPrivateKey {
    private int useType;
    private String password;
    private PrivateKey privateKey = null;
    /**
     * Encrypted key bytes; byte-array constructors convert PEM input to DER first, while path
     * constructors keep the file bytes as read.
     */
    private byte privKey[];
    private byte[] random = null;
    /**
     * Only stored and reported by getIsEncPassword; doDecode passes the password as is.
     */
    private boolean isEncPassword = false;
    
    public GPKIPrivateKey(String privKey, int useType, String password) throws SGCryptoException {
        super();
        try {
            this.privKey = SGFile.readBytes(privKey);
        } catch (IOException e) {
            throw new SGCryptoException("sg.common.ioexception", e);
        }
        this.useType = useType;
        this.password = password;
        
        doDecode();
    }

    public GPKIPrivateKey(String privKey, int useType, String password, boolean isEncPassword) throws SGException {
        super();
        try {
            this.privKey = SGFile.readBytes(privKey);
        } catch (IOException e) {
            throw new SGException("sg.common.ioexception", e);
        }
        this.useType = useType;
        this.password = password;
        this.isEncPassword = isEncPassword;
        
        doDecode();
    }

    public GPKIPrivateKey(byte[] privKey, int useType, String password) {
        super();
        // Input that SGUtil does not recognise as DER is treated as PEM and converted, so the
        // stored and exported bytes are DER.
        if (!SGUtil.isDerKey(privKey)) {
            privKey = SGUtil.pemToDerKey(privKey);
        }
        this.privKey = privKey;
        this.useType = useType;
        this.password = password;
        
        doDecode();
    }
    
    public GPKIPrivateKey(byte[] privKey, int useType, String password, boolean isEncPassword) {
        super();
        if (!SGUtil.isDerKey(privKey)) {
            privKey = SGUtil.pemToDerKey(privKey);
        }
        this.privKey = privKey;
        this.useType = useType;
        this.password = password;
        this.isEncPassword = isEncPassword;
        
        doDecode();
    }
    
    @SneakyThrows
    private void doDecode() {
        try {
            privateKey = new Pkcs5().decrypt(privKey, password);
        } catch (GpkiApiException e) {
            throw new SGCryptoException(e);
        }
        
        try {
            // Failure to get the VID random is not fatal: the key stays usable and getRandom
            // returns null.
            random = privateKey.getRandomForVID();
        } catch (GpkiApiException ignore) {
            random = null;
        }
    }
    
    @Override
    public byte[] getEncoded() { return privKey; }

    @Override
    public boolean getIsEncPassword() { return isEncPassword; }

    @Override
    public String getKeyType() { return "GPKI"; }

    @Override
    public String getPassword() { return password; }

    /**
     * Not exposed as a JCA key; callers need getGPkiPrivateKey for the decrypted GPKI object.
     */
    @Override
    public java.security.PrivateKey getPrivateKey() { throw new IllegalStateException("Not supported"); }

    @Override
    public byte[] getRandom() { return random; }

    /**
     * @return Returns the privateKey.
     */
    public PrivateKey getGPkiPrivateKey() { return privateKey; }
    
    @Override
    public int getUseType() { return useType; }
}
