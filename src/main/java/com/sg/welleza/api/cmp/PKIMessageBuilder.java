/*
 * Assembles a CMP PKIMessage: callers fill header fields and the body through the setters, then
 * call one of the generate methods, which builds the PKIHeader from those fields and protects
 * header plus body with a signature or a MAC from PKIMessageCommon. protectionAlg and the MAC
 * secret, which is the reference number and auth code passed to the constructors, live in that
 * superclass, so the same state feeds both the header and the protection. Optional fields left
 * null are omitted from the header, while pvno, sender and recipient are always added.
 */
package com.sg.welleza.api.cmp;

import java.security.InvalidKeyException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.Date;

public class PKIMessageBuilder extends PKIMessageCommon {
	
	/** PKIHeader client PKI Data */	
	private DERInteger			pvno = new DERInteger(0);								// 1. 버젼
	private GeneralName			sender;													// 2. 보내는 사람
	private GeneralName 		recipient;												// 3. 받는 사람
													
	private DERGeneralizedTime 	messageTime;											// 4. 메시지 타임
	private ASN1OctetString		senderNonce;											// 6. 보내는 사람 Nonce
	private ASN1OctetString		recipKID;												// 7. 받는 사람 KeyIdentifier					
	private ASN1OctetString		transactionID;
	private ASN1OctetString		senderKID;
	
	
	private ASN1OctetString 	recipNonce;	
	private PKIFreeText         freeText;
	
	private ASN1Sequence   		generalInfo;
	
	
	/** PKI Body */
	private PKIBody 			body;
	
	
	public PKIMessageBuilder() {
		super(null, (byte[]) null);
	}

	/**
	 * The String auth code is turned into bytes with the platform default charset, so for
	 * non-ASCII codes the MAC secret depends on that charset.
	 */
	public PKIMessageBuilder(String referNumber, String authCode) {
		super(referNumber, authCode == null ? null : authCode.getBytes());
	}
	
	public PKIMessageBuilder(String referNumber, byte[] authCode) {
		super(referNumber, authCode);
	}
	
	
	/**
	 * Wraps obj in an explicit context tag so header fields can be told apart by tag number; a
	 * null field adds nothing, which is how unset optional fields are left out.
	 */
	private void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj)
    {
        if (obj != null)
        {
            v.add(new DERTaggedObject(true, tagNo, obj));
        }
    }	
	
	
	
	/**
	 * pvno, sender and recipient go in untagged and in that order, then the optional fields with
	 * tags 0 to 8; e.g. with only messageTime and transactionID set, the sequence is pvno, sender,
	 * recipient, [0] time, [4] transactionID.
	 */
	private PKIHeader generatePKIHeader() {
		ASN1EncodableVector pvnoVec = new ASN1EncodableVector();
		pvnoVec.add(this.pvno);
		pvnoVec.add(this.sender);
		pvnoVec.add(this.recipient);
		
		addOptional(pvnoVec, 0, this.messageTime);
		addOptional(pvnoVec, 1, this.protectionAlg);
		addOptional(pvnoVec, 2, this.senderKID);
		addOptional(pvnoVec, 3, this.recipKID);
		addOptional(pvnoVec, 4, this.transactionID);
		addOptional(pvnoVec, 5, this.senderNonce);
		addOptional(pvnoVec, 6, this.recipNonce);
		addOptional(pvnoVec, 7, this.freeText);
		addOptional(pvnoVec, 8, this.generalInfo);
		
		return PKIHeader.getInstance(new DERSequence(pvnoVec));
	}
	
	/**
	 * The sequence is rebuilt rather than appended to: existing entries are copied in order and
	 * the new OID/UTF-8 pair goes last, so calling twice with the same OID keeps both entries.
	 */
	public void addGeneralInfo(String oid, String value) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; generalInfo != null && i < generalInfo.size(); i++)
			v.add(generalInfo.getObjectAt(i));
		AttributeTypeAndValue tmp = 
			new AttributeTypeAndValue(
					new DERObjectIdentifier(oid),
					new DERUTF8String(value));
		v.add(tmp);
		generalInfo = new DERSequence(v);
	}
	
	/**
	 * PKIMessage를 생성한다. 
	 */
	public PKIMessage generate(SGPrivateKey privKey) throws SGCryptoException, InvalidKeyException {
		// The header is built from the current protectionAlg before signing; generateSign picks
		// its default algorithm only afterwards, so that default is not named in this header.
		PKIHeader header = generatePKIHeader();
		PKIMessage message = new PKIMessage(header, body, new DERBitString(generateSign(header, body, privKey)));
		return message;
	}
	
	/**
	 * With isMacCheck false the message carries no protection bits at all; with true the MAC comes
	 * from generateMac, keyed by the constructor's auth code.
	 */
	public PKIMessage generate(boolean isMacCheck) throws SGCryptoException, InvalidKeyException {
		PKIHeader header = generatePKIHeader();
		PKIMessage message = new PKIMessage(header, body,
				isMacCheck ? new DERBitString(generateMac(header, body)) : null);
		return message;
	}
	
	public void setBody(PKIBody body) {
		this.body = body;
	}
	
	public void setFreeText (String freeText){
		PKIFreeText pftN = new PKIFreeText(new DERSequence(new DERUTF8String(freeText)));
		this.freeText = pftN;
	}
	
	/**
	 * A null date clears the field so the header omits messageTime.
	 */
	public void setMessageTime(Date messageTime) {
		if(messageTime == null) {
			this.messageTime = null; 
		} else {
			this.messageTime = new DERGeneralizedTime(messageTime);
		}
	}
	
	public void setProtectionAlg(DERObjectIdentifier protectionAlg) {
		this.protectionAlg = new AlgorithmIdentifier(protectionAlg);
	}
	
	public void setProtectionAlg(String protectionAlg) {
		this.protectionAlg = new AlgorithmIdentifier(protectionAlg);
	}
	
	/**
	 * Tag 1 makes GeneralName treat the string as an rfc822Name, so the DN text is carried as-is
	 * rather than parsed into name components.
	 */
	public void setRecipient(String recipDN) {
		recipient = new GeneralName(1, recipDN);
	}
	
	public void setRecipientKID(byte[] recipKID) {
		this.recipKID = new DEROctetString(recipKID);
	}
	
	public void setRecipientNonce(byte[] recipNonce) {
		this.recipNonce = new DEROctetString(recipNonce);
	}
	
	/**
	 * Tag 4 is a directoryName holding the certificate's subject DN; X509Name is built with its
	 * reverse flag set, which flips the RDN order of the parsed string.
	 */
	public void setSender(SGCertificate cert) {
		this.sender = 
			new GeneralName(
					4, 
					new X509Name(true, 
							cert.getSubjectDN()));
	}
	
	public void setSender(String senderDN) {
		sender = new GeneralName(1, senderDN);
	}
	
	public void setSenderKID(byte[] senderKID) {
		this.senderKID = new DEROctetString(senderKID);
	}
	
	public void setSenderNonce(byte[] senderNonce) {
		this.senderNonce = new DEROctetString(senderNonce);
	}
	  
	public void setVersion(int version) {
		this.pvno = new DERInteger(version);
	}
	
}
