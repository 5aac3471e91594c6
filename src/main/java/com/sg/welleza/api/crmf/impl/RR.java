/*
 * Builds a CMP revocation request for the user's signing certificate and, if one is set, the key
 * management certificate, with the same reason for both. getRequest takes the reason from the map,
 * generateRevReqContent collects one RevDetails per certificate, and the message is signed with
 * the signing private key under SHA1withRSA. Each RevDetails names its certificate only by serial
 * number inside a certificate template.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ReasonFlags;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.CertTemplateBuilder;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Map;

public class RR extends RequestBuilder{
    public RR(UserInfo userInfo) {
        super(userInfo);
    }

    //RevDetails 생성
    DERSequence generateRevDetails(int certReqId,
    							  SGCertificate cert, int reason) {
		CertTemplateBuilder certTempBuilder = new CertTemplateBuilder();
		// The serial number string is parsed as a decimal int, so a non-numeric serial or one
		// beyond int range throws NumberFormatException.
		certTempBuilder.setSerialNumber(
				Integer.parseInt(cert.getSerialNumber()));
		certTempBuilder.generate();

		// The certReqId parameter is not used; entries are told apart only by their order in the
		// sequence.
		// RevDetails with its revocationReason (RFC 2510)
		return new DERSequence(new ASN1Encodable[] {certTempBuilder.generate(),
				new ReasonFlags(reason)});
	}
    
    //RevReqContent 생성
    public RevReqContent generateRevReqContent(int reason) {
    	// The signing certificate is required and always comes first; the key management
    	// certificate is optional, so the sequence has one or two entries.
    	if(userInfo.getSignCert() == null) {
    		throw new IllegalArgumentException("Signature Certificate is not setted.");
    	}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.generateRevDetails(0, userInfo.getSignCert(), reason));
		if(userInfo.getKmCert() != null) {
			v.add(this.generateRevDetails(1, userInfo.getKmCert(), reason));
		}
		
		return RevReqContent.getInstance(new DERSequence(v));
	}
    
	@Override
	public PKIMessage getRequest(Map data) throws CMPException {
		PKIMessageBuilder pkiMsgBuilder;
		byte[] senderNonce = new byte[128];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(senderNonce);
		
		// With no "ReasonFlag" entry the value 64 is used and passed to ReasonFlags unchanged; a
		// null map throws NullPointerException here, and a non-Integer value throws
		// ClassCastException.
		Integer reason = (Integer)data.get("ReasonFlag");
		if(reason == null) {
			reason = new Integer(64);
		}
		// This builder gets no refer number or auth code, because protection is a signature with
		// the signing private key.
		pkiMsgBuilder = new PKIMessageBuilder();
		
		try {
			pkiMsgBuilder.setSender(userInfo.getSignCert());
			pkiMsgBuilder.setRecipient(" ");
			pkiMsgBuilder.setProtectionAlg(
					PKCSObjectIdentifiers.sha1WithRSAEncryption);
			pkiMsgBuilder.setSenderNonce(senderNonce);
			
			//PKIBody 생성 (tag 11: revocation request)
			PKIBody pkiBody = PKIBody.getInstance(
					new DERTaggedObject(true, 11,
							generateRevReqContent(reason.intValue())));
			pkiMsgBuilder.setBody(pkiBody);
			
			return pkiMsgBuilder.generate(userInfo.getSignPriKey());
		} catch(SGException x) {
			throw new CMPException(x);
		} catch(InvalidKeyException x) {
			throw new CMPException(x);
		}
	}
}
