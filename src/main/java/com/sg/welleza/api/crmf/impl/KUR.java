/*
 * Builds a CMP key update request. getRequest stores the issuer certificate from the input map,
 * then assembles a PKIMessage whose body wraps the CertReqMessages from generateCertReqMessages.
 * Each CertReqMsg pairs a CertRequest with a signature proof of possession; the CertRequest holds
 * a template with the key's public key and controls naming the old certificate. Only the signing
 * request can carry registration info. The issuerCert field is shared state, so getRequest must
 * set it before the messages are built.
 */
package com.sg.welleza.api.crmf.impl;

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

public class KUR extends RequestBuilder{
	/**
	 * Set only by getRequest from the "issuerCert" map entry and read when a VID is added, so
	 * calling generateCertReqMessages directly first leaves it null.
	 */
	SGCertificate issuerCert;

	public KUR(UserInfo userInfo) {
		super(userInfo);
	}

	public CertReqMessages generateCertReqMessages() throws SGCryptoException{
		
		// Request 0 and the message signature both depend on the signing pair; this unchecked
		// exception escapes getRequest without being wrapped in CMPException.
		if(userInfo.getSignKeyPair() == null)
		{
			throw new IllegalArgumentException("Signature Key Pair is NULL.");
		}
		
		//CertReqMessages 생성
		ASN1EncodableVector v = new ASN1EncodableVector();
        
		// Request id 0 always covers the signing key and is the only one given the identification
		// value, so only it can carry a VID.
		v.add(this.generateCertReqMsg(0,
        		                      userInfo.getSignKeyPair(),
        		                      userInfo.getSignCert(),
        		                      userInfo.getIdn()));

		// The key management pair is optional; when present it becomes request id 1 with a null
		// VID, so the sequence holds one or two messages.
		if(userInfo.getKmKeyPair() != null)
		{		
			v.add(this.generateCertReqMsg(1, 
    		                              userInfo.getKmKeyPair(), 
		    		                      userInfo.getKmCert(), 
		    		                      null));
		}
		
		return CertReqMessages.getInstance(new DERSequence(v));
	}
	
	//CertReqMsg 생성
	CertReqMsg generateCertReqMsg(int certReqId,
						          SGKeyPair keyPair, 
						          SGCertificate cert,
						          String vid) throws SGCryptoException {
		//CertRequest 생성
		CertRequest cr = new CertRequest(new DERInteger(certReqId),
				this.generateCertTemplate(keyPair.getPublic()), this.generateControls(cert));
		
		//CertReqMsg 생성
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(cr);
		// The proof of possession is signed with this request's own key pair, so each entry proves
		// control of the key it asks to certify.
		v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());
		
		// Only request 0 enters this block, so a key management request never carries a VID or HSM
		// marker.
		if (certReqId == 0) { //RegistrationInfo 전달 여부
			RegInfoBuilder regInfoBuilder = new RegInfoBuilder();
			if (vid != null) {
			    regInfoBuilder.addVID(this.userInfo, this.issuerCert, vid);
			}

			// A private key whose type is one of these five labels gets an HSM marker; any other
			// type adds nothing.
			if (keyPair.getPrivate().getKeyType().equals("HSM") ||
				keyPair.getPrivate().getKeyType().equals("TZ")||
				keyPair.getPrivate().getKeyType().equals("NFC")||
				keyPair.getPrivate().getKeyType().equals("SS_TEE")||
			    keyPair.getPrivate().getKeyType().equals("LUNA_HSM")) {
				regInfoBuilder.addHSM();
			}
			// An empty RegInfo is left out rather than encoded; for example, a key of another type
			// with a null VID yields a two-element CertReqMsg.
			if (regInfoBuilder.size() > 0) {
			    v.add(regInfoBuilder.generate());
			}
		}
        
		return CertReqMsg.getInstance(new DERSequence(v));
	}
	
	//CertTemplate 생성
	CertTemplate generateCertTemplate(PublicKey publickey){		
		CertTemplateBuilder templateBuilder = new CertTemplateBuilder();
		templateBuilder.setPublicKey(publickey);		
		return templateBuilder.generate();
	}
	
	//Controls 생성
	Controls generateControls(SGCertificate cert){
		ControlsBuilder controlBuilder = new ControlsBuilder();
		// The old certificate identifies which certificate the new key replaces; for request 1
		// this is the key management certificate.
		controlBuilder.addOldCertId(cert);			
		return controlBuilder.generate();
	}
	
	@Override
	public PKIMessage getRequest(Map data) throws CMPException {
		this.issuerCert = (SGCertificate)data.get("issuerCert");
		
		PKIMessageBuilder pkiMsgBuilder;
		// Each call draws a new 128-byte random nonce for the message header.
		byte[] senderNonce = new byte[128];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(senderNonce);

		// The builder receives the refer number and auth code, but the message is protected by an
		// RSA signature made with the signing private key at the end of the try block.
		pkiMsgBuilder = new PKIMessageBuilder(
				userInfo.getReferNumber(),
				userInfo.getAuthCode()
		);
		
		try {
			pkiMsgBuilder.setRecipient(" ");
			pkiMsgBuilder.setMessageTime(new Date());
			pkiMsgBuilder.setSender(userInfo.getSignCert());
			pkiMsgBuilder.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			pkiMsgBuilder.setSenderNonce(senderNonce);
			
			//PKIBody 생성
			PKIBody pkiBody = PKIBody.getInstance(
					new DERTaggedObject(7, generateCertReqMessages())
			);
			pkiMsgBuilder.setBody(pkiBody);
			
			return pkiMsgBuilder.generate(userInfo.getSignPriKey());
		} catch (SGException x) {
			throw new CMPException(x);
		} catch (InvalidKeyException x) {
			throw new CMPException(x);
		}
	}
}
