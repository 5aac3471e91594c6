/*
 * Re-wraps an underlying PrivateKey as an NPKIPrivateKey or BioInfoPrivateKey under a given
 * password. The constructor captures the source key, and optionally its random bytes, once. Each
 * generate call builds a fresh wrapper from them, so one generator can produce several encodings
 * of the same key.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.key.impl.BioInfoPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.security.PrivateKey;

/**
 * <code>SGPrivateKeyGenerator</code> is a utility class to generate the <code>SGPrivateKey</code> from <code>java.security.PrivateKey</code> and
 * password.
 * 
 * 
 * @see #SGPrivateKeyGenerator(PrivateKey)
 * @see #SGPrivateKeyGenerator(SGPrivateKey)
 * @see #generate(String)
 * @see #generate(String, byte[])
 * 
 */
public class SGPrivateKeyGenerator {
	/*
	 * PrivateKey object
	 */
    private PrivateKey privateKey;
	/*
	 * Random taken from the source SGPrivateKey
	 */
    private byte[] random;

    /**
     * Generates SGPrivateKeyGenerator from an existing SGPrivateKey.
     * 
     * @param sPrivateKey
     * @throws IllegalArgumentException
     *             If a key which is not an instance of NPKIPrivateKey is passed
     * @see NPKIPrivateKey
     */
    public SGPrivateKeyGenerator(SGPrivateKey sPrivateKey) {
        if (!(sPrivateKey instanceof NPKIPrivateKey))
            throw new IllegalArgumentException("not supported private key type");
        this.privateKey = ((NPKIPrivateKey)sPrivateKey).getPrivateKey();
        this.random = sPrivateKey.getRandom();
    }

    /**
     * Generates SGPrivateKeyGenerator using a Java Security PrivateKey.
     * 
     * @param privateKey
     */
    public SGPrivateKeyGenerator(PrivateKey privateKey) {
        // random stays null on this path, so generate(String) passes null to NPKIPrivateKey. Use
        // generate(String, byte[]) to supply one.
        this.privateKey = privateKey;
    }

    /**
     * Generates NPKIPrivateKey instance, keeping the random of the source SGPrivateKey.
     * 
     * @return NPKIPrivateKey PrivateKey with NPKIPrivateKey type.
     */
    public SGPrivateKey generate(String password) {
        return (new NPKIPrivateKey(this.privateKey, password, this.random));
    }

    /**
     * Generates NPKIPrivateKey instance with the given random.
     * 
     * @return NPKIPrivateKey PrivateKey with NPKIPrivateKey type.
     */
    public SGPrivateKey generate(String password, byte[] random) {
        // The given random is used for this call only; the stored field is left unchanged.
        return (new NPKIPrivateKey(this.privateKey, password, random));
    }

    /**
     * Generates BioInfoPrivateKey instance.
     * 
     * @return PrivateKey with BioInfoPrivateKey type.
     */
    public SGPrivateKey generateBioKey(int BCC_Version, String password, byte[] ha1) {
        // No random is passed. The BioInfoPrivateKey is built from the key, version, password and
        // ha1 alone.
        return (new BioInfoPrivateKey(this.privateKey, BCC_Version, password, ha1));
    }
}
