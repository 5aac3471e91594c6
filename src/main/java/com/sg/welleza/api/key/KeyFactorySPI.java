/*
 * Contract for building an SGPrivateKey from a KeySpec and for turning such a key back into a
 * KeySpec, with failures reported as SGCryptoException.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Service provider interface of SGKeyFactory, one implementation per key type.
 */
public interface KeyFactorySPI {
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException;

    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException;
}
