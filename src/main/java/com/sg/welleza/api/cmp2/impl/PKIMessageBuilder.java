/*
 * Gathers CMP header fields through setters, then generate builds a PKIHeader from them and wraps
 * it with the body given to setBody in a PKIMessage. The three generate overloads differ only in
 * protection: none, a password-based MAC using the shared pbmParam, or a signature made with a
 * private key. The MAC and signature come from generateMac and generateSign in PKIMessageCommon
 * and cover the same header that is sent. Setters must run before generate, and a protectionAlg
 * set by a protected generate stays on the builder for later calls.
 */
package com.sg.welleza.api.cmp2.impl;

import java.security.InvalidKeyException;
import org.bouncycastle.asn1.cmp.PBMParameter;
import com.sg.welleza.api.cmp.PKIMessageCommon;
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
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.Date;

/**
 * 요청용 PKIMessage 생성기
 */
public class PKIMessageBuilder extends PKIMessageCommon {
	/**
	 * All builders share this one parameter set: the salt bytes, SHA-1 as the one-way function, an
	 * iteration count of 2 and HMAC-SHA1. It goes into the header's protectionAlg so the receiver
	 * can recompute the same MAC.
	 */
	static PBMParameter pbmParam = new PBMParameter("aaaaabbbbb".getBytes()
			, new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)
			, 2
			, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA1));

	private DERInteger pvno = new DERInteger(0);
	private GeneralName sender, recipient;
	private DERGeneralizedTime messageTime;
	private ASN1OctetString senderKID, recipKID, transactionID, senderNonce, recipNonce;
	private PKIFreeText freeText;
	private ASN1Sequence generalInfo;
	private PKIBody body;

	public PKIMessageBuilder() {
		// The cast selects the byte[] constructor, since a bare null would match both the String
		// and the byte[] overloads.
		this(null, (byte[])null);
	}

	/**
	 * @param referenceNumber
	 * @param authCode
	 */
	public PKIMessageBuilder(String referenceNumber, String authCode) {
		super(referenceNumber, authCode == null ? null : authCode.getBytes());
	}

	/**
	 * @param referenceNumber
	 * @param authCode
	 */
	public PKIMessageBuilder(String referenceNumber, byte[] authCode) {
		super(referenceNumber, authCode);
	}

	/**
	 * 값이 있는 선택 필드만 명시적 태그를 붙여 추가
	 */
	private void addOptional(ASN1EncodableVector vector, int tag, ASN1Encodable field) {
		if(field != null) {
			// Explicit tagging wraps the field in context tag [tag]. A null field is left out
			// completely instead of being encoded as empty.
			vector.add(new DERTaggedObject(true, tag, field));
		}
	}

	/**
	 * 설정된 컴포넌트들로 ASN.1 PKIHeader 구성
	 * @return ASN.1 PKIHeader. 제공되지 않은 선택 컴포넌트는 생략됨.
	 */
	private PKIHeader generatePKIHeader() {
		//필수 및 선택 header 필드의 추가
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// pvno, sender and recipient are added without the null check the optional fields get, so
		// sender and recipient must be set before generate.
		vector.add(pvno);
		vector.add(sender);
		vector.add(recipient);
		// A DER SEQUENCE must list fields in definition order, so these calls must stay in
		// ascending tag order, 0 through 8.
		addOptional(vector, 0, messageTime);
		addOptional(vector, 1, protectionAlg);
		addOptional(vector, 2, senderKID);
		addOptional(vector, 3, recipKID);
		addOptional(vector, 4, transactionID);
		addOptional(vector, 5, senderNonce);
		addOptional(vector, 6, recipNonce);
		addOptional(vector, 7, freeText);
		addOptional(vector, 8, generalInfo);

		// The header is built by the library parsing the assembled sequence, not by setting its
		// fields one at a time.
		return PKIHeader.getInstance(new DERSequence(vector));
	}

	/**
	 * @param infoTypeOID
	 * @param infoValue
	 */
	public void addGeneralInfo(String infoTypeOID, String infoValue) {
		// Existing entries are copied into a new vector, one AttributeTypeAndValue is appended and
		// generalInfo is replaced. For example, two calls give a two-entry sequence in call order.
		// infoTypeOID must be a dotted-decimal OID string.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; generalInfo != null && i < generalInfo.size(); i++)
			v.add(generalInfo.getObjectAt(i));
		v.add(new AttributeTypeAndValue(new DERObjectIdentifier(infoTypeOID), new DERUTF8String(infoValue)));
		generalInfo = new DERSequence(v);
	}

	/**
	 * 현재 설정된 값들과 전달된 body를 이용하여 PKImessage 객체를 생성
	 * @return PKImessage 객체
	 */
	public PKIMessage generate() {
		// The header takes whatever protectionAlg currently holds, even one left by an earlier
		// protected generate, but this overload adds no protection value.
		PKIHeader header = generatePKIHeader();

		PKIMessage msg = new PKIMessage(header, body);

		return msg;
	}

	public PKIMessage generate(DERObjectIdentifier protectAlgOid) throws SGCryptoException, InvalidKeyException {
		// Pairing the OID with pbmParam makes the header advertise the same salt, iteration count
		// and algorithms that the MAC is computed with.
		protectionAlg = new AlgorithmIdentifier(protectAlgOid, pbmParam);

		PKIHeader header = generatePKIHeader();

		// The header is built first because the MAC covers it, including the protectionAlg just
		// set.
		PKIMessage msg = new PKIMessage(header, body,
				protectionAlg != null ? new DERBitString(generateMac(header, body)) : null);
		return msg;
	}
	
	public PKIMessage generate(DERObjectIdentifier protectAlgOid, SGPrivateKey privateKey
			) throws SGCryptoException, InvalidKeyException {
		// The signature algorithm OID carries no parameters, unlike the MAC case.
		protectionAlg = new AlgorithmIdentifier(protectAlgOid);

		PKIHeader header = generatePKIHeader();

		PKIMessage msg = new PKIMessage(header, body, new DERBitString(generateSign(header, body
			, privateKey)));
		return msg;
	}	

	/**
	 * 요청정보
	 * @param body
	 */
	public void setBody(PKIBody body) {
		this.body = body;
	}

	/**
	 * @param freeText : PKIFreeText의 String 데이터
	 */
	public void setFreeText(String freeText) {
		// The text becomes a one-element PKIFreeText, and each call replaces the previous text
		// instead of adding to it.
		this.freeText = new PKIFreeText(new DERSequence(new DERUTF8String(freeText)));
	}

	/**
	 * 값이 null인 경우, header에 MESSAGE TIME을 넣지 않는다. 
	 * @param messageTime
	 */
	public void setMessageTime(Date messageTime) {
		this.messageTime = (messageTime == null) ? null : new DERGeneralizedTime(messageTime);
	}

	/**
	 * @param recipient
	 */
	public void setRecipient(String recipient) {
		// GeneralName tag 1 is the rfc822Name choice, so the string is encoded as IA5 text.
		this.recipient = new GeneralName(1, recipient);
	}

	/**
	 * @param recipKID
	 */
	public void setRecipientKID(byte[] recipKID) {
		this.recipKID = new DEROctetString(recipKID);
	}

	/**
	 * recipient nonce
	 * 
	 * @param recipNonce
	 */
	public void setRecipientNonce(byte[] recipNonce) {
		this.recipNonce = new DEROctetString(recipNonce);
	}

	public void setSender(SGCertificate cert) {
		// Tag 4 is the directoryName choice. The subject DN string is parsed with the reverse flag
		// set, so its components are read in reverse order.
		sender = new GeneralName(4, new X509Name(true, cert.getSubjectDN()));
	}

	/**
	 * @param sender
	 */
	public void setSender(String sender) {
		this.sender = new GeneralName(1, sender);
	}

	/**
	 * @param senderKID
	 */
	public void setSenderKID(byte[] senderKID) {
		this.senderKID = new DEROctetString(senderKID);
	}

	/**
	 * sender nonce
	 * 
	 * @param senderNonce
	 */
	public void setSenderNonce(byte[] senderNonce) {
		// This senderNonce is what PKIMessageParser.verifyNonce expects the response to echo back
		// as its recipNonce.
		this.senderNonce = new DEROctetString(senderNonce);
	}

	/**
	 * set protocol version number
	 * 
	 * @param version
	 */
	public void setVersion(int version) {
		// This replaces the default version of 0 that pvno starts with.
		this.pvno = new DERInteger(version);
	}
}
