/*
 * Defines the contract for a cipher engine that is first initialized with a mode and private key,
 * a private key alone, a certificate or a public key. Data is then processed as offset and length
 * slices of a byte array through engineUpdate, and engineDoFinal completes the operation.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PublicKey;

public abstract class RsaCipherSPI {
	
	public abstract byte[] engineDoFinal(byte[] input, int offset, int length) throws SGCryptoException;
	
	
	public abstract void engineInit(int mode, SGPrivateKey key) throws SGCryptoException;
	
	public abstract void engineInit(SGCertificate cert) throws SGCryptoException;
	
	public abstract void engineInit(SGPrivateKey key) throws SGCryptoException;
	
	public abstract void engineInit(PublicKey key) throws SGCryptoException;
	
	public abstract byte[] engineUpdate(byte[] input, int offset, int length) throws SGCryptoException;

	
}
