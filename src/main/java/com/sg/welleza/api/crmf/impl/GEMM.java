/*
 * Builds a CMP general-message request carrying a single InfoTypeAndValue whose type is a fixed
 * OID and whose value is absent. The sender and the key identifier depend on whether the user
 * already has a signing certificate. The finished message comes from a PKIMessageBuilder keyed by
 * the user's reference number and auth code.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;

import java.security.InvalidKeyException;
import java.util.Map;

public class GEMM extends  RequestBuilder
{


	public GEMM(UserInfo userInfo) 
	{
		super(userInfo);
	}

	@Override
	public PKIMessage getRequest(Map params) throws CMPException 
	{
		PKIMessageBuilder	 builder = new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());
		
		try 
		{
			GenMsgContent		genMsg = GenMsgContent.getInstance(new DERSequence(new InfoTypeAndValue(new DERObjectIdentifier("1.3.6.1.5.5.7.4.1"), null)));
			
			builder.setSender(" ");
			builder.setRecipient(" ");

			// With a signing certificate, the certificate replaces the blank sender and the bytes
			// of its serial-number string become the sender KID; without one, the reference
			// number's bytes are used instead.
			byte[] senderKID;
			if (userInfo.getSignCert() != null) {
				builder.setSender(userInfo.getSignCert());
				senderKID = userInfo.getSignCert().getSerialNumber().getBytes();
			} else {
				senderKID = userInfo.getReferNumber().getBytes();
			}
			builder.setSenderKID(senderKID);

			builder.setMessageTime(null);
			// Tag 21 selects the general-message choice of PKIBody.
			builder.setBody(PKIBody.getInstance(new DERTaggedObject(true, 21, genMsg)));
			
			return builder.generate(true);
		}
		catch (SGException ex)
		{
		   throw new CMPException(ex);
		}
		catch ( InvalidKeyException ex )
		{
			throw new CMPException(ex);
		}
	}

}
