/*
 * Decodes a CMP PKIMessage from DER bytes and checks a received response before its header and
 * body are used. parse must run first, since every other method reads the decoded message. verify
 * picks MAC or RSA signature checking from the header's protection algorithm, then matches nonces
 * against the request given to setRequestMessage, then inspects an error body. The signature path
 * needs setIssuerCert called beforehand.
 */
package com.sg.welleza.api.cmp;

import java.io.IOException;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.ByteUtils;

public class PKIMessageParser extends PKIMessageCommon implements PKIMessageType {
	private PKIMessage 							pkiMsg;
	
	private PKIMessage 							requestMessage = null;
	private SGCertificate						issuerCert = null;
	
	public PKIMessageParser(UserInfo user) {
		this(user.getReferNumber(), user.getAuthCode());
	}

	/**
	 * The code string becomes bytes in the platform default charset; a null code stays null.
	 */
	public PKIMessageParser(String referenceNumber, String assocNumber) {
		this(referenceNumber, assocNumber == null ? null : assocNumber.getBytes()); 
	}
	
	public PKIMessageParser(String referenceNumber, byte[] assocNumber) {
		super(referenceNumber, assocNumber);
	}
	
	/**
	 * Any body other than the error type returns at once; for an error, the outcome rests with
	 * PKIStatusInfoParser.verity on its status info.
	 */
	private void checkError() {
		if (pkiMsg.getBody().getType() != 23) { // error message body
			return; 
		}
		ErrorMsgContent errorContent = ErrorMsgContent.getInstance(pkiMsg.getBody().getContent());	
		// Status
		new PKIStatusInfoParser(errorContent.getPKIStatusInfo()).verity();  
	}
	
	/**
	 * generateMac recomputes the MAC over the received header and body, and the result must equal
	 * the protection bytes exactly.
	 */
	private void verifyMac() throws SGCryptoException {
		if (ByteUtils.equals(this.generateMac(pkiMsg.getHeader(), pkiMsg.getBody()), pkiMsg.getProtection().getBytes())) {
			System.out.println("Mac Verify Success!");
		} else {
			throw new IllegalStateException("protection verify failure!");
		}
	}
	
	/**
	 * The request's sender nonce must equal this response's recipient nonce, tying the response to
	 * that request; without a stored request or sender nonce the check is skipped.
	 */
	private void verifyNonce() {
		if (requestMessage == null || requestMessage.getHeader().getSenderNonce() == null) {
			return; // No need
		}				
		if (!ByteUtils.equals(requestMessage.getHeader().getSenderNonce().getOctets(), pkiMsg.getHeader().getRecipNonce().getOctets())) {
			throw new IllegalStateException("Nonce Verify Failure!");			
		}
		System.out.println("Nonce Verify Success!");
	}
	
	/**
	 * The signed bytes come from getProtectedPart over this message's header and body, checked
	 * with issuerCert, which must be set first. SHA-1 with RSA is fixed because it is the only
	 * algorithm that leads here from verify.
	 */
	private void verifySign() throws SGException {
		SGSignVerifier	verifier = new SGSignVerifier(OID.getAlgName(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()));
		verifier.init(issuerCert);
		verifier.update(getProtectedPart(getHeader(), getBody()));
		if (!verifier.verify(pkiMsg.getProtection().getBytes())) { // false on a signature mismatch; other errors throw
			throw new IllegalStateException("protection verify failure!");
		}
		System.out.println("Signature Verify Success!");
	}
	
	
	public PKIBody getBody() {
		return pkiMsg.getBody();
	}
	
	public PKIHeader getHeader() {
		return pkiMsg.getHeader();
	}
	
	public void parse(byte[] data) throws IOException {
		pkiMsg = PKIMessage.getInstance(new ASN1InputStream(data).readObject());
	}
	
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	public void setRequestMessage(PKIMessage requestMessage) {
		this.requestMessage = requestMessage;
	}
	
	
	/**
	 * Protection is checked before nonces and error content, so an error body is read only after
	 * the message passes. Protection bytes with no algorithm are checked as a MAC.
	 */
	public void verify() throws SGException {
		if (pkiMsg.getHeader().getProtectionAlg() == null) {
			// Only the CA certificate answer (genp) and an error may come unprotected.
			if (pkiMsg.getProtection() != null) {
				verifyMac();
			} else if (pkiMsg.getBody().getType() != 22 && pkiMsg.getBody().getType() != 23) {
				throw new IllegalStateException("protection verify failure!");
			}
		} else if (pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(CMPObjectIdentifiers.passwordBasedMac)) {
			verifyMac();
		} else if (pkiMsg.getHeader().getProtectionAlg().getObjectId().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
			verifySign();
		} else {
			throw new IllegalArgumentException("cannot supported protection algorithm. oid=" + pkiMsg.getHeader().getProtectionAlg().getObjectId().getId());
		}
		
		verifyNonce();
		checkError();
	}

}
