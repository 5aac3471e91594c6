/*
 * Produces RSA key pairs and returns them as an SGKeyPair whose private half is wrapped in a
 * RAWPrivateKey tagged with the chosen key usage. Callers get a generator from getInstance, set
 * usage and size through initialize, then call generateKeyPair, which reads the protected fields
 * that initialize set. Each generator draws candidate pairs from a KeyPairGenerator in a loop and
 * keeps only one whose modulus and private exponent reach the required bit lengths.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;
import zenvetia.core.provider.rsa.RSAPublicKey;

/**
 * This class is used to generate a pair of keys for encryption or signature. A key pair is
 * represented as <code>SGKeyPair</code> which is encapsulating the <code>PrivateKey</code> and <code>PublicKey</code>.
 * <i>RAW Form</i>of <code>PrivateKey</code> is instance of <code>RAWPrivateKey</code>.
 * <p>
 * The way to generate a key pair is to call <code>initialize</code> method with key usage, keysize and <code>SecureRandom</code>, and make
 * call on <code>generateKeyPair</code> method.
 * <p>
 * KeyPairGenerator supports only the RSA algorithm.
 *
 */
public abstract class SGKeyPairGenerator {

    protected SecureRandom random;
    /**
     * NPKIKeyPairGenerator uses this default when initialize is never called. HsmKeyPairGenerator
     * ignores the field and always uses 2048.
     */
    protected int keysize = 2048;
    /**
     * Passed unchanged into the RAWPrivateKey. initialize accepts only 0 or 1.
     */
    protected int keyUseage = 0;
    private static SGKeyPairGenerator instance;

    public static final int TYPE_NPKI = 0;
    public static final int TYPE_HSM = 1;
    public static final int TYPE_BIO = 2;

    protected SGKeyPairGenerator() {
    }

    /**
     * Returns a KeyPairGenerator instance with default key length (2048).
     */
    public static SGKeyPairGenerator getInstance(int type) {
        // Only TYPE_NPKI is accepted; TYPE_HSM and TYPE_BIO are rejected like any other value.
        // Each accepted call builds a new generator.
        if(TYPE_NPKI==type) {
            return new NPKIKeyPairGenerator();
        } else {
            throw new IllegalArgumentException("Illegal key type! [TYPE="+type+"]");
        }
    }

    /**
     * Set the information to generate KeyPair and generate KeyPair based on them and returns the new KeyPair instance.
     */
    public abstract SGKeyPair generateKeyPair();

    /**
     * Usage is validated before anything is assigned, so a rejected call leaves the previous
     * settings in place. keysize is not checked here and goes straight to
     * KeyPairGenerator.initialize. Returning this allows chaining into generateKeyPair.
     */
    public SGKeyPairGenerator initialize(int keyUseage, int keysize, SecureRandom random) {
        if(keyUseage!=0 && keyUseage!=1) {
            throw new IllegalArgumentException("not supported KeyUseage Code! [keyUseage="+keyUseage+"]");
        }
        this.keysize = keysize;
        this.random = random;
        this.keyUseage = keyUseage;
        return this;
    }

    /**
     * Always throws, so only the usage/size overload can configure a generator.
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        throw new UnsupportedOperationException();
    }

    public static class NPKIKeyPairGenerator extends SGKeyPairGenerator {
        protected NPKIKeyPairGenerator() {
            super();
        }

        /**
         * Generates an RSA key pair of the configured keysize and returns it with a <code>RAWPrivateKey</code>.
         */
        @Override
        public SGKeyPair generateKeyPair() {
            KeyPairGenerator kpg;
            try {
                // The provider is looked up by name. If the lookup fails, the checked exception is
                // rethrown as IllegalStateException.
                kpg = KeyPairGenerator.getInstance("RSA", "ZenveTia_advance");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e.toString());
            } catch (NoSuchProviderException e) {
                throw new IllegalStateException(e.toString());
            }
            kpg.initialize(this.keysize);

            KeyPair kp;
            while(true) {
                kp = kpg.generateKeyPair();
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)kp.getPrivate();
                int exponentBits = privateKey.getPrivateExponent().bitLength();
                int modSize = ((RSAPublicKey)kp.getPublic()).getModulus().bitLength();
                // A pair is kept only if the modulus has exactly keysize bits and the private
                // exponent has at least keysize-1 bits. For keysize 2048, a 2047-bit modulus or a
                // 2046-bit exponent is discarded and another pair is drawn.
                if(keysize == modSize && exponentBits >= keysize-1) {
                    break; // valid keypair
                }
            }

            // The third RAWPrivateKey argument is always null here.
            return new SGKeyPair(kp.getPublic(), new RAWPrivateKey(keyUseage, kp.getPrivate(), null));
        }
    }

    public static class HsmKeyPairGenerator extends SGKeyPairGenerator {
        protected HsmKeyPairGenerator() {
            super();
        }

        /**
         * Generates a 2048-bit RSA key pair and returns it with a <code>RAWPrivateKey</code>.
         */
        @Override
        public SGKeyPair generateKeyPair() {
            ZenveTia.addProvider();
            KeyPairGenerator kpg;
            try {
                kpg = KeyPairGenerator.getInstance("RSA", "ZenveTia_advance");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e.toString());
            } catch (NoSuchProviderException e) {
                throw new IllegalStateException(e.toString());
            }
            // Fixed at 2048, whatever keysize initialize stored.
            kpg.initialize(2048);

            KeyPair kp;
            while(true) {
                kp = kpg.generateKeyPair();
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)kp.getPrivate();
                int exponentBits = privateKey.getPrivateExponent().bitLength();
                int modSize = ((RSAPublicKey)kp.getPublic()).getModulus().bitLength();
                // Same acceptance rule as the NPKI generator, with the size fixed: exactly 2048
                // modulus bits and at least 2047 private exponent bits.
                if(2048 == modSize && exponentBits >= 2047) break;
            }

            return new SGKeyPair(kp.getPublic(), new RAWPrivateKey(keyUseage, kp.getPrivate(), null));
        }
    }
}
