/*
 * Builds a key-recovery request that is IR's initialization request with a different body tag; the
 * params handling, nonce, password-based MAC protection and certificate request messages are all
 * the same. Only generateCertReqMessages and its helpers are inherited from IR; getRequest itself
 * is written out again in full here.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class KRR extends IR 
{

	public KRR(UserInfo userInfo) 
	{
		super(userInfo);
	}

	@Override
	public PKIMessage getRequest(Map params) throws CMPException 
	{
		// Reads issuerCert, keyGenPosition and keyBackup the same way IR does, so a keyBackup of
		// "true" puts the key-management private key into an archive control.
		issuerCert = (SGCertificate )params.get("issuerCert");
		keyGenPosition = (params.get("keyGenPosition") == null) ? 0 : Integer.parseInt((String )params.get("keyGenPosition"));
		keyBackup = (params.get("keyBackup") == null) ? false : Boolean.valueOf((String )params.get("keyBackup"));
		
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
			// Tag 9 selects the key-recovery-request choice of PKIBody; its content is the same
			// CertReqMessages that IR builds.
			builder.setBody(PKIBody.getInstance(new DERTaggedObject(true, 9, generateCertReqMessages())));
			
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
