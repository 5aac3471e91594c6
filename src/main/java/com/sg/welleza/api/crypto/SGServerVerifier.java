/*
 * Signature verifier whose no-argument constructor reads the signature algorithm from CryptoConfig
 * when a config instance exists. The static verify helper builds a fresh verifier and calls init
 * with the certificate, update with the data, verify and reset in that order. The instance methods
 * forward to SGSignVerifier, which picks its engine from the certificate type.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

public class SGServerVerifier extends SGSignVerifier {
	private static Logger log = LoggerFactory.getInstance().getLogger(SGServerVerifier.class);
	
	public SGServerVerifier() {
		if(CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
		}
		
		if(log.isDebugEnabled()) {
			log.debug("algorithm : " + algorithm);
		}
	}
	
	/**
	 * Uses the given algorithm name instead of the configured one.
	 */
	public SGServerVerifier(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * 전자서명 검증
	 * @param certificate 인증서 정보
	 * @param data 원문
	 * @param signedData 전자서명 값
	 * @return 전자서명 검증 성공 여부
	 * @throws SGException cannot verify
	 */
	public static boolean verify(SGCertificate certificate, byte[] data, byte[] signedData) throws SGException {
		SGServerVerifier signVerifier = new SGServerVerifier();
		signVerifier.init(certificate);
		signVerifier.update(data);
		// A signature that does not match returns false, while an unsupported certificate type
		// already throws in init.
		boolean result = signVerifier.verify(signedData);
		signVerifier.reset();

		return result;
	}

	public void init(SGCertificate certificate) throws SGException {
		super.init(certificate);
	}

	public void init(PublicKey publicKey) throws SGException {
		super.init(publicKey);
	}

	public void reset() {
		super.reset();
	}

	public void update(byte[] data) throws SGException {
		super.update(data);
	}

	public boolean verify(byte[] signature) throws SGException {
		return super.verify(signature);
	}
}
