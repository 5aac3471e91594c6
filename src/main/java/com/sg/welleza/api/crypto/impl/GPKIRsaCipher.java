/*
 * RSA encryption and decryption on the ZenveTia_advance provider, behind the RsaCipherSPI
 * interface. A public key or certificate sets up an encrypting Cipher. A private key is first
 * unwrapped from its password-protected PKCS#5 form and its RSA CRT key rebuilt from the inner
 * ASN.1 before a Cipher is set up. engineUpdate and engineDoFinal pass data straight to that
 * Cipher, so an engineInit must run first, and each engineInit replaces the previous Cipher.
 */
package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.pkcs.Pkcs5;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.NoSuchPaddingException;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

public class GPKIRsaCipher extends RsaCipherSPI {
	private static final String asCipherAlgo[] = { "RSA", "RSA-OAEPv2_1" };
	protected Cipher cipher = null;
	/**
	 * Passed unchanged to Cipher.getInstance; a name the provider rejects surfaces at init as
	 * sg.cipher.invalidAlgorithm.
	 */
	protected String algorithm = "RSA";
	
	public GPKIRsaCipher() {	}
	
	public GPKIRsaCipher(String algo) {
		this.algorithm = algo;
	}
	
	private boolean isValidAlgorithm(String algorithm) {
		boolean isOK = false;
		
		for(int i =0; i < asCipherAlgo.length; i++) {
			if(this.algorithm.equals(asCipherAlgo[i])) isOK = true;
		}
		return isOK;
	}

	/**
	 * Needs a prior engineInit, since cipher starts null; block-size and padding faults in the
	 * final block become SGCryptoException with matching message keys.
	 */
	@Override
	public byte[] engineDoFinal(byte[] buf, int offset, int len) throws SGCryptoException {
		try {
			return cipher.doFinal(buf, offset, len);
		} catch (IllegalBlockSizeException e) {
			throw new SGCryptoException("sg.cipher.wrongBlockSize", e);
		} catch (BadPaddingException e) {
			throw new SGCryptoException("sg.common.noSuchPadding", e);
		}
	}

	/**
	 * mode goes straight to Cipher.init, so a private key can also be set up for encryption here.
	 * The catch order maps each JCE failure to its own message key. Anything else, such as a
	 * failed PKCS#5 decryption, malformed ASN.1 or a failed cast, lands in the generic
	 * decryptInitFail.
	 */
	@Override
	public void engineInit(int mode, SGPrivateKey pair) throws SGCryptoException {
		try {
			Pkcs5 dec = new Pkcs5();			
			ASN1Sequence prv1 = ASN1Sequence.getInstance(ASN1Object.fromByteArray(dec.decrypt(pair.getEncoded(), pair.getPassword()).getKey()));
			// Takes the sequence's third element as an octet string whose contents are the RSA CRT
			// private key encoding; a shorter sequence or a different element type falls into the
			// generic catch.
			DEROctetString dos = (DEROctetString) DEROctetString.getInstance(prv1.getObjectAt(2));			
			RSAPrivateCrtKey key = new RSAPrivateCrtKey(dos.getOctets());			
			cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
			cipher.init(mode, key);
			
		}catch(NoSuchAlgorithmException e) {
			Object [] args = new Object[] {algorithm};
			throw new SGCryptoException("sg.cipher.invalidAlgorithm", args, e);
		}catch(NoSuchProviderException e) {
			throw new SGCryptoException("sg.common.noSuchProvider", e);
		}catch(NoSuchPaddingException e) {
			throw new SGCryptoException("sg.common.noSuchPadding", e);
		}catch(InvalidKeyException e) {
			throw new SGCryptoException("sg.cipher.invalidPrivateKey", e);
		}catch(Exception e) {
			throw new SGCryptoException("sg.cipher.decryptInitFail", e);
		}
	}

	/**
	 * Decodes the certificate to get its public key and delegates to the public-key init; decoding
	 * errors are rewrapped as encryptInitFail.
	 */
	@Override
	public void engineInit(SGCertificate cert) throws SGCryptoException {
		try {
			engineInit(SGUtil.getAsn1Decode(cert.getEncoded()).getPublicKey());
		} catch (SGException e) {
			throw new SGCryptoException("sg.cipher.encryptInitFail" , e);
		}
	}	

	@Override
	public void engineInit(SGPrivateKey key) throws SGCryptoException {
		engineInit(Cipher.DECRYPT_MODE, key);
	}
	
	@Override
	public void engineInit(PublicKey key) throws SGCryptoException {
		try {
			cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch(NoSuchAlgorithmException e) {
			Object [] args = new Object[] {algorithm};
			throw new SGCryptoException("sg.cipher.invalidAlgorithm", args, e);
		}catch(NoSuchProviderException e) {
			throw new SGCryptoException("sg.common.noSuchProvider", e);
		}catch(NoSuchPaddingException e) {
			throw new SGCryptoException("sg.common.noSuchPadding", e);
		}catch(InvalidKeyException e) {
			throw new SGCryptoException("sg.common.invalidPublicKey", e);
		}catch(Exception e) { 			
			throw new SGCryptoException("sg.cipher.encryptInitFail", e);
		}
	}
	

	@Override
	public byte[] engineUpdate(byte[] buf, int offset, int len) throws SGCryptoException {
		
		// Unlike engineDoFinal, this reports a missing init as sg.cipher.moduleInitFail; a bad
		// offset or length surfaces as arrayIndexOutOfBounds.
		if(cipher == null)
			throw new SGCryptoException("sg.cipher.moduleInitFail");
		try {			
			return cipher.update(buf, offset, len);
		} catch(ArrayIndexOutOfBoundsException e) {			
			throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", e);
		} catch(Exception e) {			
			throw new SGCryptoException("sg.cipher.updateFail", e);
		}
	}

}
