/*
 * Common view of private keys across storage kinds, so callers can get the encoded bytes, the
 * usable JCE key and the protecting password without knowing the key type.
 */
package com.sg.welleza.api.key;

import java.security.PrivateKey;

/**
 * A private key of the SG API with its key type (NPKI, RAW, GPKI, HSM, KM, JCE ...), its use
 * (0 = signing, 1 = key management) and the password that protects its encoded form.
 */
public interface SGPrivateKey {

    /** The encoded (for NPKI, password-encrypted PKCS#8) key. */
    public byte[] getEncoded();

    /** true when the password given for this key is itself encrypted. */
    public boolean getIsEncPassword();

    /** The key type name, such as "NPKI" or "RAW". */
    public String getKeyType();

    /**
     * The password that protects the encoded form; a RAW key only stores whatever its creator
     * passed in.
     */
    public String getPassword();

    /** The decrypted key, for the types that hold one. */
    public PrivateKey getPrivateKey();

    /** The VID random (KISA randomNum) kept with the key, or null. */
    public byte[] getRandom();

    /**
     * SGPKCS12 passes the entry index as this value when it opens a key.
     */
    public int getUseType();
}
