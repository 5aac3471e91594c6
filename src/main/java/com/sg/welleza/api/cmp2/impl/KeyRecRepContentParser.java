/*
 * Reads a CMP key recovery response body into the caPubs and certs state inherited from
 * CertRepMessageParser. It checks the status first, stores the CA certificates as a single
 * DER-encoded sequence, then adds the new signing certificate and each recovered key pair's
 * certificate to certs. The two private keys go to the superclass constructor unchanged.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * KeyRecRepContent 파서<br>
 * 응답된 KeyRecRepContent로부터 상태정보, caPubs, newSigCert, keyPairHist 인증서를 추출
 */
public class KeyRecRepContentParser extends CertRepMessageParser {
	
	public KeyRecRepContentParser(SGPrivateKey kmPriKeyEnc, SGPrivateKey kmPriKeySig) {
		super(kmPriKeyEnc, kmPriKeySig);
	}
	
	@Override
	public void parse(ASN1Encodable content) throws SGCryptoException {
		KeyRecRepContent body  = KeyRecRepContent.getInstance(content);
		
		checkPKIStatusInfo(body.getStatus());
		// caPubs stays null when the response carries no CA certificates.
		caPubs = body.getCaCerts() == null ? null : new DERSequence(body.getCaCerts()).getDEREncoded();

		//newSigCert
		CMPCertificate newSigCert = body.getNewSigCert();
		if (newSigCert != null) {
			certs.add(newSigCert.getDEREncoded());
		}
		
		CertifiedKeyPair[] keyPairHist = body.getKeyPairHist();
		// Certificates are added in response order after newSigCert, so when newSigCert is present
		// it sits before all history entries in certs.
		for(int i=0; i<keyPairHist.length; i++) {
			certs.add(getCertificate(keyPairHist[i]));		
		}
	}
}
