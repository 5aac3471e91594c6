/*
 * Signer whose no-argument constructor reads the signature algorithm name from CryptoConfig when a
 * config instance is available. The static sign helper builds a fresh signer and calls init,
 * update, sign and reset in that order on it; the instance methods just forward to SGSigner.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public class SGServerSigner extends SGSigner {
	private static Logger log = LoggerFactory.getInstance().getLogger(SGServerSigner.class);
	
	public SGServerSigner() {
		if(CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
		}
		
		if(log.isDebugEnabled()) {
			log.debug("algorithm : " + algorithm);
		}	
	}
	
	/**
	 * Takes the algorithm name as given, bypassing CryptoConfig and the debug log.
	 */
	public SGServerSigner(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * 전자서명
	 * @param privateKey 개인키 정보
	 * @param data 메시지
	 * @return 전자서명 생성된 서명 값을 DER Formatting 형태로 반환
	 * @throws SGCryptoException cannot sign
	 */
	public static byte[] sign(SGPrivateKey privateKey, byte[] data) throws SGCryptoException {
		SGServerSigner signer = new SGServerSigner();
		signer.init(privateKey);
		signer.update(data);
		
		// The result is kept before reset runs, and reset is skipped if sign throws.
		byte[] signedData = signer.sign();
		signer.reset();

		return signedData;
	}

	public void doFinal() {
		super.doFinal();
	}

	public void init(SGPrivateKey privateKey) throws SGCryptoException{
		super.init(privateKey);
	}

	public void init(PrivateKey privateKey) throws SGCryptoException {
		super.init(privateKey);
	}

	public void reset() {
		super.reset();
	}

	public byte[] sign() throws SGCryptoException {
		return super.sign();
	}

	public void update(byte[] data) throws SGCryptoException {
		super.update(data);
	}
}
