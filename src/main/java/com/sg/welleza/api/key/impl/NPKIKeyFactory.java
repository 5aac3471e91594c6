/*
 * Converts in both directions between key specs and NPKIPrivateKey: a spec's bytes, usage and
 * password go into the decrypting constructor, and a key's use type, encoded bytes and password
 * come back out as an NPKIPrivateKeySpec.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.NPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Builds NPKIPrivateKey from the encrypted key bytes and password of a PrivateKeySpec; the key is
 * decrypted at once.
 */
public class NPKIKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        // Any PrivateKeySpec subclass is accepted, GPKI and NPKI specs included; a failed
        // decryption surfaces from the constructor as SGCryptoException with the invalidPassword
        // id.
        if (keySpec instanceof PrivateKeySpec) {
            PrivateKeySpec pkSpec = (PrivateKeySpec)keySpec;
            return new NPKIPrivateKey(pkSpec.getKeyBytes(), pkSpec.getKeyUsage(), pkSpec.getPassword());
        }
        throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
        if (!(key instanceof NPKIPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());

        NPKIPrivateKey nKey = (NPKIPrivateKey)key;
        return new NPKIPrivateKeySpec(nKey.getUseType(), nKey.getEncoded(), nKey.getPassword());
    }
}
