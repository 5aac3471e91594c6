/*
 * Abstract engine contract that a signer implementation fills in. A private key may arrive as an
 * SGPrivateKey, with or without its SGCertificate, or as a plain JCA PrivateKey. Failures in
 * update and sign surface as SGCryptoException, while engineDoFinal and engineReset declare none.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * Contract for signers: init with a private key (and optionally its certificate), feed data
 * through update, then call sign.
 */
public abstract class SignerSPI {

	public abstract void engineDoFinal();

	public abstract void engineInit(SGPrivateKey key) throws SGCryptoException;

	public abstract void engineInit(SGPrivateKey key, SGCertificate cert) throws SGCryptoException;

	public abstract void engineInit(PrivateKey key) throws SGCryptoException;

	public abstract void engineReset();

	public abstract byte[] engineSign() throws SGCryptoException;

	public abstract void engineUpdate(byte[] input) throws SGCryptoException;

	public abstract void engineUpdate(byte[] input, int offset, int len) throws SGCryptoException;
}
