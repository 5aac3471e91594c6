/*
 * Builds an initialization request: one CertReqMsg for the signing key pair and, when one exists,
 * a second for the key-management pair, wrapped in a PKIMessage protected by a password-based MAC.
 * getRequest first copies issuerCert, keyGenPosition and keyBackup from params into protected
 * fields, and the message-building methods read those fields. If those methods are called before
 * getRequest, they see the constructor defaults (null, 0, false). KRR reuses all of this and
 * changes only the body tag.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.CertTemplateBuilder;
import com.sg.welleza.api.crmf.ControlsBuilder;
import com.sg.welleza.api.crmf.RegInfoBuilder;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class IR extends RequestBuilder 
{
	/**
	 * This certificate is used to encrypt the VID and, when keyBackup is on, to encrypt the
	 * archived key-management private key.
	 */
	protected SGCertificate	issuerCert;
	
	protected int			keyGenPosition;
	protected boolean		keyBackup;
	
	/**
	 * Only the public key is set in the template; every other field stays unset.
	 */
	CertTemplate generateCertTemplate(PublicKey publicKey)
	{
		 CertTemplateBuilder certTemplate = new CertTemplateBuilder();
		// set public key
		certTemplate.setPublicKey(publicKey);
		
		return certTemplate.generate();
	}

	public CertReqMessages generateCertReqMessages() throws SGCryptoException
	{
		SGKeyPair sigKeyPair = userInfo.getSignKeyPair();
		
		// A request with no signing pair is rejected before anything is built. The signing message
		// is always added first, with certReqId 0.
		if (sigKeyPair == null)
			throw new IllegalArgumentException("Signature Key Pair is NULL.");
		
		ASN1EncodableVector certReqMsgVector = new ASN1EncodableVector();
		
		certReqMsgVector.add(generateSignCertReqMsg(sigKeyPair, userInfo.getIdn()));
		
		SGKeyPair kmKeyPair = userInfo.getKmKeyPair();
		
		// The key-management message is optional and gets certReqId 1.
		if (kmKeyPair != null)
			certReqMsgVector.add(generateKmCertReqMsg(kmKeyPair, null));
		
		return CertReqMessages.getInstance(new DERSequence(certReqMsgVector));
	}

	CertReqMsg generateKmCertReqMsg(SGKeyPair kmKeyPair, SGCertificate oldKmCert) throws SGCryptoException 
	{
		Controls controls = null;

		// The private key is archived in the controls only when keyBackup is on; otherwise null is
		// passed as the controls.
		if (keyBackup) 
		{
			ControlsBuilder builder = new ControlsBuilder();
			
			builder.addPkiArchiveOptions(issuerCert, kmKeyPair.getPrivate());
			controls = builder.generate();
		}
		CertRequest certReq = new CertRequest(new DERInteger(1), generateCertTemplate(kmKeyPair.getPublic()), controls);
		
		ASN1EncodableVector certReqMsgVector = new ASN1EncodableVector();
		
		certReqMsgVector.add(certReq);
		// RequestFactoryUtils produces the proof of possession from the key pair, and it is
		// appended after the request.
		certReqMsgVector.add(RequestFactoryUtils.generateProofOfPossession(kmKeyPair).getDERObject());

		return CertReqMsg.getInstance(new DERSequence(certReqMsgVector));
	}

	CertReqMsg generateSignCertReqMsg(SGKeyPair sgKeyPair, String idn) throws SGCryptoException
	{
		CertRequest certReq = new CertRequest(new DERInteger(0), generateCertTemplate(sgKeyPair.getPublic()), null);

		ASN1EncodableVector certReqMsgVector = new ASN1EncodableVector();
		
		certReqMsgVector.add(certReq);
		certReqMsgVector.add(RequestFactoryUtils.generateProofOfPossession(sgKeyPair).getDERObject());

		RegInfoBuilder		regInfo = new RegInfoBuilder();
		
		// The VID attribute is added only when an identity number is given, and it is encrypted to
		// issuerCert.
		if (idn != null)
			regInfo.addVID(userInfo, issuerCert, idn);
		
		// 보안 저장소 키 유형이면 HSM 속성 추가
		if (sgKeyPair.getPrivate().getKeyType().equals("HSM") 	|| 
			sgKeyPair.getPrivate().getKeyType().equals("TZ") 	|| 
			sgKeyPair.getPrivate().getKeyType().equals("NFC") 	|| 
			sgKeyPair.getPrivate().getKeyType().equals("SS_TEE")|| 
			sgKeyPair.getPrivate().getKeyType().equals("LUNA_HSM"))
		{
			regInfo.addHSM();
		}

		// The optional regInfo element is appended only when at least one attribute exists, so an
		// empty sequence is never added.
		if (regInfo.size() > 0)
			certReqMsgVector.add(regInfo.generate());
		
		return CertReqMsg.getInstance(new DERSequence(certReqMsgVector));
	}
	
	public IR(UserInfo userInfo) 
	{
		super(userInfo);
		
		keyGenPosition = 0;
		keyBackup = false;
	}

	@Override
	public PKIMessage getRequest(Map params) throws CMPException 
	{
		issuerCert = (SGCertificate )params.get("issuerCert");
		// Both values must be Strings when present, or the casts throw ClassCastException.
		// Boolean.valueOf returns true only for "true" in any letter case, so "yes" means false.
		keyGenPosition = (params.get("keyGenPosition") == null) ? 0 : Integer.parseInt((String )params.get("keyGenPosition"));
		keyBackup = (params.get("keyBackup") == null) ? false : Boolean.valueOf((String )params.get("keyBackup"));
		
		// A fresh 128-byte random sender nonce is made for each request.
		byte[]	sendNonce = new byte[128];
		Random rand= new SecureRandom();
		
		rand.nextBytes(sendNonce);
		
		PKIMessageBuilder builder = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try 
		{
			builder.setSender(" ");
			builder.setRecipient(" ");
			builder.setMessageTime(new Date());
			builder.setProtectionAlg(CMPObjectIdentifiers.passwordBasedMac);
			builder.setSenderKID(userInfo.getReferNumber().getBytes());
			builder.setSenderNonce(sendNonce);
			// Tag 0 selects the initialization-request choice of PKIBody. generateCertReqMessages
			// runs here, after the fields above have been set.
			builder.setBody(PKIBody.getInstance(new DERTaggedObject(true, 0, generateCertReqMessages())));
			
			return builder.generate(true);
		}
		catch (SGException e) 
		{
			throw new CMPException(e);
		}
		catch (InvalidKeyException e) 
		{
			throw new CMPException(e);
		}
	}
}
