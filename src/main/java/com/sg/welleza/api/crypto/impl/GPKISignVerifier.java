/*
 * Verifies signatures with the GPKI library: engineInit takes the public key from a
 * GPKICertificate and starts a GPKI Signature for the digest derived from the algorithm name.
 * engineUpdate collects all data in an in-memory buffer, and engineVerify checks the whole buffer
 * in one call. A failed check arrives as a GPKI exception rewrapped as SGException, so
 * engineVerify either returns true or throws.
 */
package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;

public class GPKISignVerifier extends SignVerifierSPI {
	private static Logger log = LoggerFactory.getInstance().getLogger(GPKISignVerifier.class);
	
	private Signature sign       = null;
	private String algorithm = "SHA1withRSA";
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public GPKISignVerifier(String algorithm) {
		this.algorithm = algorithm;
	}
	
	/**
	 * Maps a signature algorithm name to a GPKI digest name by case-insensitive substring match.
	 * For example, "sha256WithRSA" becomes "SHA256WITHRSA" and yields "SHA256"; unmatched names
	 * throw IllegalArgumentException.
	 */
	private String parseAlgorithm(String alg) {
		String dALg = alg.trim().toUpperCase();
		
		if(dALg.indexOf("HAS160") >= 0) return "HAS160";
		else if(dALg.indexOf("SHA1") >= 0) return "SHA1";
		else if(dALg.indexOf("SHA256") >= 0) return "SHA256";
		else throw new IllegalArgumentException("not supported algorithm: " + alg);
	}	

	@Override
	public void engineInit(SGCertificate certificate) throws SGCryptoException {
		PublicKey client;
		try {
			client = ((GPKICertificate) certificate).getPublicKey();
			sign = new Signature();
			sign.initVerify(client, parseAlgorithm(algorithm));
			buffer = new ByteArrayOutputStream();			
		} catch (GpkiApiException e) {
			throw new SGCryptoException(e);
		}
	}

	@Override
	public void engineInit(java.security.PublicKey key) {
		throw new IllegalStateException("not supported with GPKI");
	}	

	/**
	 * Clears collected data but keeps the initialized Signature, so verification can restart
	 * without a new engineInit.
	 */
	@Override
	public void engineReset() {
		buffer.reset();
	}

	@Override
	public void engineUpdate(byte[] input) {
		if(input == null)
			return;
		engineUpdate(input, 0, input.length);	
	}
	
	@Override
	public void engineUpdate(byte[] buf, int offset, int len) {
		if ( log.isDebugEnabled() )
			log.debug("Data Length : " + len);
		
		buffer.write(buf, offset, len);
	}
	
	/**
	 * Needs engineInit first, since sign starts null. The buffer is cleared only after a
	 * successful check; when verify throws the data stays, so call engineReset before reuse.
	 */
	@Override
	public boolean engineVerify(byte[] signature) throws SGException {
		try {
			sign.verify(buffer.toByteArray(), signature);
			buffer.reset(); 	
		} catch (GpkiApiException e) {
			throw new SGException("sg.verifier.failVerify", e);
		}
		
		if ( log.isDebugEnabled() ) {
			log.debug("signedData : " + Base64.encode(signature));
			log.debug("isVerified : " + true);
		}
		
		return true;
	}

}
