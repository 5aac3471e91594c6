/*
 * Signs with the GPKI library: engineInit(pair, cert) checks that the algorithm name contains the
 * private key's algorithm and initializes the library. It then starts a GPKI Signature with the
 * private key, the certificate's public key and a digest name derived from the algorithm.
 * engineUpdate gathers data in a memory buffer, and engineSign signs it all at once. The other
 * engineInit forms throw IllegalStateException, so callers must supply the certificate.
 */
package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.GpkiApi;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.api.key.impl.GPKIPrivateKey;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GPKISigner extends SignerSPI {
	private static Logger log = LoggerFactory
			.getInstance().getLogger(GPKISigner.class);

	protected Signature sign = null;
	protected String algorithm = "HAS160withKCDSA";
	protected byte[] data = null;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public GPKISigner(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * A plain substring test: with a key algorithm of "RSA", "SHA256withRSA" passes while
	 * "HAS160withKCDSA" throws IllegalArgumentException. A null or empty algorithm throws first.
	 */
	private void checkAlgorithm(GPKIPrivateKey pair) {
		if (this.algorithm == null || this.algorithm.length() < 1)
			throw new IllegalArgumentException("illegal signature algorithm!");

		if (algorithm.indexOf(pair.getGPkiPrivateKey().getKeyAlg()) == -1)
			throw new IllegalArgumentException("'"
					+ algorithm
					+ "' algorithm is not matched with private key algorithm '"
					+ pair.getGPkiPrivateKey().getKeyAlg() + "'.");
	}

	private String toDigestAlgorithm(String alg) {
		String dALg = alg.trim().toUpperCase();

		if (dALg.indexOf("HAS160") >= 0)
			return "HAS160";
		else if (dALg.indexOf("SHA1") >= 0)
			return "SHA1";
		else if (dALg.indexOf("SHA256") >= 0)
			return "SHA256";
		else
			throw new IllegalArgumentException("not supported algorithm: " + alg);
	}

	/**
	 * Drops collected data but keeps the Signature, unlike engineReset.
	 */
	@Override
	public void engineDoFinal() {
		buffer.reset();
	}

	@Override
	public void engineInit(SGPrivateKey key) {
		throw new IllegalStateException("not supported with GPKI");
	}

	@Override
	public void engineInit(SGPrivateKey pair, SGCertificate cert) throws SGCryptoException {
		checkAlgorithm((GPKIPrivateKey) pair);
		try {
			GpkiApi.init(".");
			this.sign = new Signature();
			this.sign.initSign(((GPKIPrivateKey) pair).getGPkiPrivateKey(),
					((GPKICertificate) cert).getPublicKey(),
					toDigestAlgorithm(algorithm));
		} catch (GpkiApiException e) {
			throw new SGCryptoException(e);
		}
	}

	public void engineInit(String algorithm, PrivateKey pair) {
		throw new IllegalStateException("not supported with GPKI");
	}

	@Override
	public void engineInit(java.security.PrivateKey pair) {
		throw new IllegalStateException("not supported with GPKI");
	}

	@Override
	public void engineReset() {
		// With sign nulled, engineSign fails until engineInit(pair, cert) runs again.
		sign = null;
		buffer.reset();
	}

	/**
	 * Signs the whole buffer in one call and clears it only on success; a GPKI failure leaves the
	 * data in place.
	 */
	@Override
	public byte[] engineSign() throws SGCryptoException {
		byte[] signedData = null;
		try {
			signedData = sign.sign(buffer.toByteArray());
		} catch (GpkiApiException e) {
			throw new SGCryptoException(e);
		}

		buffer.reset();
		if (log.isDebugEnabled())
			log.debug("signedData : " + Base64.encode(signedData));

		return signedData;
	}

	@Override
	public void engineUpdate(byte[] input) throws SGCryptoException {
		if (log.isDebugEnabled())
			log.debug("Data Length : " + input.length);

		// ByteArrayOutputStream.write(byte[]) declares IOException through OutputStream, hence the
		// catch.
		try {
			this.buffer.write(input);
		} catch (IOException e) {
			throw new SGCryptoException(e);
		}
	}

	@Override
	public void engineUpdate(byte[] buf, int offset, int len) {
		if (log.isDebugEnabled())
			log.debug("Data Length : " + len);

		this.buffer.write(buf, offset, len);
	}
}
