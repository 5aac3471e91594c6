/*
 * Handles a key recovery response, reusing CertRepMessageParser's decryption and state. Unlike a
 * CertRepMessage, it carries one status for the whole reply, which is checked before anything is
 * stored. certs then receives the new signing certificate first, if present, followed by one entry
 * per recovered key pair. Recovered private keys overwrite one another in kmPriKeyBytes, so only
 * the last one remains readable.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * Key Recovery Rep Message 파서
 */
public class KeyRecRepContentParser extends CertRepMessageParser {

	public KeyRecRepContentParser(SGPrivateKey aSignPriKey, SGPrivateKey aKMPriKey) {
		super(aSignPriKey, aKMPriKey);
	}
	
	public void parse(ASN1Encodable asn1Encodable) throws SGCryptoException {
		KeyRecRepContent responses = KeyRecRepContent.getInstance(asn1Encodable);
		this.checkPKIStatusInfo(responses.getStatus());
		// The CA certificates are re-encoded as one DER sequence, matching the caPubs format used
		// by the parent parser.
		this.caPubs = responses.getCaCerts() == null ? null : new DERSequence(responses.getCaCerts()).getDEREncoded();
		if(responses.getNewSigCert() != null) {
			this.certs.add(responses.getNewSigCert().getDEREncoded());
		}
		if(responses.getKeyPairHist() != null) {
			CertifiedKeyPair[] responseArray = responses.getKeyPairHist();
			for(int i=0; i < responseArray.length; i++) {
				this.certs.add(this.getCertificate(responseArray[i]));
			}
		}
	}
}
