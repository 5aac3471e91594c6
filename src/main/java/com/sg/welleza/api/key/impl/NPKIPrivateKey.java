/*
 * Keeps two forms of one key in step: the encrypted DER in keyValue and the PKCS8Util object that
 * holds the decrypted key and random. The byte constructors fill keyValue first and decrypt from
 * it; the live-key constructor leaves keyValue null, so getEncoded encrypts lazily and caches the
 * result.
 */
package com.sg.welleza.api.key.impl;

import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/**
 * NPKI private key: a password-encrypted PKCS#8 key (signPri.key, kmPri.key) with the KISA
 * randomNum kept inside it. Built from the stored bytes it is decrypted at once, so a wrong
 * password fails in the constructor; built from a live key it is encrypted on first getEncoded().
 */
public class NPKIPrivateKey implements SGPrivateKey {

	private PKCS8Util pkcs8 = null;
	private byte[] keyValue = null;
	/**
	 * Stays 0 when the live-key constructor is used, because that constructor never sets it.
	 */
	private int useType;
	private String password;
	private boolean isEncPassword = false;

	/**
	 * Wraps a live key; random is the VID random written into the encrypted key, or null.
	 */
	public NPKIPrivateKey(PrivateKey privateKey, String password, byte[] random) {
		this.pkcs8 = new PKCS8Util(privateKey);
		this.pkcs8.setRandom(random);
		this.password = password;
	}

	/**
	 * Decrypts the encoded (DER or PEM) key with the password.
	 */
	public NPKIPrivateKey(byte[] encoded, int useType, String password) throws SGCryptoException {
		this(encoded, useType, password, false);
	}

	public NPKIPrivateKey(byte[] encoded, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		// PEM input is converted first, so keyValue, and therefore what getEncoded returns, holds
		// the converted bytes rather than the PEM text.
		if (!SGUtil.isDerKey(encoded))
			this.keyValue = SGUtil.pemToDerKey(encoded);
		else
			this.keyValue = encoded;
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		// The checked spec error and any runtime error from parsing or decryption both become the
		// same invalidPassword message, so a corrupt key file and a wrong password look alike to
		// callers.
		try {
			this.pkcs8 = new PKCS8Util(keyValue);
			this.pkcs8.decrypt(this.password);
		} catch (InvalidKeySpecException e) {
			throw new SGCryptoException("sg.certificate.invalidPassword", e);
		} catch (RuntimeException e) {
			throw new SGCryptoException("sg.certificate.invalidPassword", e);
		}
	}

	public byte[] getEncoded() {
		// Only true for a key built from a live key, before the first call; the encrypted result
		// is cached, so later calls return the same array.
		if (this.keyValue == null) {
			this.pkcs8.encrypt(this.password);
			this.keyValue = this.pkcs8.getEncoded();
		}
		return this.keyValue;
	}

	public boolean getIsEncPassword() {
		return isEncPassword;
	}

	public String getKeyType() {
		return "NPKI";
	}

	public String getPassword() {
		return password;
	}

	public PrivateKey getPrivateKey() {
		return this.pkcs8.getPrivateKey();
	}

	public byte[] getRandom() {
		return pkcs8.getRandom();
	}

	public int getUseType() {
		return this.useType;
	}
}
