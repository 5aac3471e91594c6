/*
 * Abstract contract for signature verifiers: an engineInit with a certificate or public key, then
 * engineUpdate calls feeding the signed data, then engineVerify checking a signature, with
 * engineReset discarding fed data.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

public abstract class SignVerifierSPI {

	public abstract void engineInit(SGCertificate cert) throws SGException; 
	
	public abstract void engineInit(PublicKey key) throws SGException;
	
	public abstract void engineReset();

	public abstract void engineUpdate(byte[] input) throws SGException;

	public abstract void engineUpdate(byte[] input, int offset, int len) throws SGException;

	public abstract boolean engineVerify(byte[] signature) throws SGException;
}
