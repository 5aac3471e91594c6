/*
 * Immutable pairing of a plain JCE PublicKey with an SGPrivateKey, so the private half keeps its
 * SG key type, its use and its password.
 */
package com.sg.welleza.api.key;

import java.security.PublicKey;

/**
 * A public key with its SGPrivateKey.
 */
public final class SGKeyPair {
    private final PublicKey publicKey;
    private final SGPrivateKey privateKey;

    public SGKeyPair(PublicKey publicKey, SGPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublic() {
        return publicKey;
    }

    public SGPrivateKey getPrivate() {
        return privateKey;
    }
}
