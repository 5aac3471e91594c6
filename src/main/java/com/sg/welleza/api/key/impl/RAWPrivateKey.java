/*
 * Plain holder of a JCE private key with a use type and a password; nothing is encrypted, so
 * getIsEncPassword is always false, getRandom is always null and the password is only kept for
 * callers.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * A private key held as a plain JCE key (for example a freshly generated one); its encoded form
 * is the key's own unencrypted PKCS#8 encoding.
 */
public class RAWPrivateKey implements SGPrivateKey {
	private final int useType;
	private final PrivateKey privateKey;
	private final String password;

	public RAWPrivateKey(int useType, PrivateKey privateKey, String password) {
		this.useType = useType;
		this.privateKey = privateKey;
		this.password = password;
	}

	/**
	 * Asks the wrapped key for its encoding on every call instead of caching it.
	 */
	public byte[] getEncoded() {
		return privateKey.getEncoded();
	}

	public boolean getIsEncPassword() {
		return false;
	}

	public String getKeyType() {
		return "RAW";
	}

	public String getPassword() {
		return password;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public byte[] getRandom() {
		return null;
	}

	public int getUseType() {
		return useType;
	}
}
