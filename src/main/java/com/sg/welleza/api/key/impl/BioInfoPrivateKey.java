/*
 * Wraps a password-protected PKCS#8 private key held in a PKCS8Util. Keys given as encoded bytes
 * (read from a file or passed in, PEM or DER) are decrypted with the password during construction.
 * Keys given as a PrivateKey stay in clear until the first getEncoded call. That call encrypts the
 * key under a key type chosen from useType and caches the result. isEncPassword is only stored and
 * returned.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

public class BioInfoPrivateKey implements SGPrivateKey {
	
	/**
	 * getEncoded, getPrivateKey and getRandom all read through this object, so every constructor
	 * must leave it set.
	 */
	private PKCS8Util pkcs8 = null;
	/**
	 * Holds the encrypted DER bytes. It is null for keys built from a PrivateKey until getEncoded
	 * fills it, and after that the same array is returned on every call.
	 */
	private byte[] keyValue = null;
	private int useType ;
	private String password;
	private boolean isEncPassword = false;	

	/**
	 * Reads the whole file and then decrypts it. A read failure becomes SGCryptoException with the
	 * I/O message key, and a wrong password makes the constructor throw from doDecode.
	 */
	public BioInfoPrivateKey(String filename, int useType, String password) throws SGCryptoException {
		byte[] keyValue = null;
		try {
			keyValue = SGFile.readBytes(filename);
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception", e);
		}
		this.keyValue = keyValue;
		this.useType = useType;
		this.password = password;
		doDecode();
	}
	
	public BioInfoPrivateKey(String filename, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		byte[] keyValue = null;
		try {
			keyValue = SGFile.readBytes(filename);
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception", e);
		}
		this.keyValue = keyValue;
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}

	/**
	 * Does no encryption here; the random bytes go to pkcs8, and getRandom reads them back from
	 * there.
	 */
	public BioInfoPrivateKey(PrivateKey privateKey, int useType, String password, byte[] random) {
		this.pkcs8 = new PKCS8Util(privateKey);
		this.pkcs8.setRandom(random);
		this.useType = useType;
		this.password = password;
	}
	
	/**
	 * Leaves useType at 0, so getEncoded falls to the default branch and tags the key as id_PIN.
	 */
	public BioInfoPrivateKey(PrivateKey privateKey, String password, byte[] random) {
		this.pkcs8 = new PKCS8Util(privateKey);
		this.pkcs8.setRandom(random);
		this.password = password;
	}

	/**
	 * Input that SGUtil.isDerKey rejects is treated as PEM and converted to DER before decoding.
	 */
	public BioInfoPrivateKey(byte[] encoded, int useType, String password) throws SGCryptoException {
		if ( ! SGUtil.isDerKey(encoded))
			this.keyValue = SGUtil.pemToDerKey(encoded);
		else
			this.keyValue = encoded;
		this.useType = useType;
		this.password = password;
		doDecode();
	}
	
	public BioInfoPrivateKey(byte[] encoded, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		if ( ! SGUtil.isDerKey(encoded))
			this.keyValue = SGUtil.pemToDerKey(encoded);
		else
			this.keyValue = encoded;
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}

	/**
	 * Every failure, including a malformed encoding, is reported under the same invalid-password
	 * message key.
	 */
	private void doDecode() throws SGCryptoException {
		try {
			this.pkcs8 = new PKCS8Util(keyValue);
			this.pkcs8.decrypt(this.password);
		}  catch (InvalidKeySpecException ikse) {
			throw new SGCryptoException("sg.certificate.invalidPassword", ikse);
		}  catch (Exception e) {
			throw new SGCryptoException("sg.certificate.invalidPassword", e);
		}
	}

	@Override
	public byte[] getEncoded() {
		// Only keys built from a PrivateKey reach this branch; decoded keys return their original
		// bytes.
		if ( this.keyValue == null ) {
			// maps the biometric use type to the KISA key type OID
			DERObjectIdentifier keyType;
			switch (this.useType) {
			case 2: keyType = KISAObjectIdentifiers.id_FingerPrint; break;
			case 3: keyType = KISAObjectIdentifiers.id_FacePrint; break;
			case 4: keyType = KISAObjectIdentifiers.id_VoicePrint; break;
			case 5: keyType = KISAObjectIdentifiers.id_EyePrint; break;
			case 6: keyType = KISAObjectIdentifiers.id_IrisPrint; break;
			case 7: keyType = KISAObjectIdentifiers.id_HandPrint; break;
			case 8: keyType = KISAObjectIdentifiers.id_ActofSign; break;
			default: keyType = KISAObjectIdentifiers.id_PIN; 
			}
			// Example: useType 4 selects id_VoicePrint, while 0, 1 or any value above 8 selects
			// id_PIN.
			this.pkcs8.encrypt(this.password, keyType);
			this.keyValue = this.pkcs8.getEncoded();
		}
		return this.keyValue;
	}
	
	@Override
	public boolean getIsEncPassword() {
		return isEncPassword;
	}

	@Override
	public String getKeyType() {
		return "NPKI";
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public PrivateKey getPrivateKey() {
		return this.pkcs8.getPrivateKey();
	}

	@Override
	public byte[] getRandom() {
		return pkcs8.getRandom();
	}

	@Override
	public int getUseType() {
		return this.useType;
	}


}
