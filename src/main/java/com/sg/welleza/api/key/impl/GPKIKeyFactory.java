/*
 * Turns key specs into GPKIPrivateKey objects and back for the key factory SPI; every accepted
 * spec supplies encoded key bytes, a usage value and a password, which the key constructor
 * decrypts at once.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.GPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class GPKIKeyFactory implements KeyFactorySPI {
    
    public SGPrivateKey engineGeneratePrivate(PrivateKeySpec keySpec) {
        return new GPKIPrivateKey(keySpec.getKeyBytes(), 
                keySpec.getKeyUsage(),
                keySpec.getPassword());
    }

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        // PrivateKeySpec is tested before GPKIPrivateKeySpec, so a spec matching both goes through
        // the first branch; anything else is rejected with SGCryptoException.
        if (keySpec instanceof PrivateKeySpec) {
            PrivateKeySpec pkSpec = (PrivateKeySpec)keySpec;
            return engineGeneratePrivate(pkSpec);
        } else if (keySpec instanceof GPKIPrivateKeySpec) {
            GPKIPrivateKeySpec pkSpec = (GPKIPrivateKeySpec)keySpec;
            return new GPKIPrivateKey(pkSpec.getKeyBytes(), pkSpec.getKeyUsage(), pkSpec.getPassword());
        }
        else
            throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
        if (!(key instanceof GPKIPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
        
        GPKIPrivateKey gKey = (GPKIPrivateKey)key;
        
        // The requested keySpec class is ignored; a GPKIPrivateKeySpec is always returned, holding
        // the key's DER bytes and its password as stored, with the use type passed first and the
        // bytes second.
        return new GPKIPrivateKeySpec(gKey.getUseType(), gKey.getEncoded(), gKey.getPassword());
    }
}
