/*
 * Builds a CMP PKIConfirm message, an empty confirmation body that echoes the nonces the caller
 * passes in. The caller's map decides protection: a session key, or the auth code when both
 * session key and private key are absent, serves as a password-based MAC secret, while a private
 * key without a session key switches to an RSA signature. Sender and recipient are both a single
 * space, so the message is told apart only by its sender key id and nonces.
 */
package com.sg.welleza.api.crmf.impl;

import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.StringUtils;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;

public class PKICONF extends RequestBuilder{
    public PKICONF(UserInfo userInfo) {
        super(userInfo);
    }

    /**
     * @param data
     * Map Data
     * Required
     * Key 			Value (Class)
     * ======================================
     * SessionKey	Binary AccessCode (byte[])
     * SenderNonce	Sender Nonce Data(byte[])
     * RecipNonce	(byte[])
     * ======================================
     */
    @Override
    public PKIMessage getRequest(Map data) throws CMPException{
    	// SessionKey is optional: without it the MAC secret is the user's auth code.
    	if (data == null || data.get("RecipNonce") == null || data.get("SenderNonce") == null) {
    		// A missing map or either missing nonce fails fast with an unchecked exception before
    		// any builder is created; SessionKey and PrivateKey may both be absent.
    		throw new IllegalArgumentException("Illegal Parameter: Parameter is null!");
    	}

    	PKIMessageBuilder pkiMsgBuilder;
        // The second argument is the MAC secret: when SessionKey is present, its bytes go through
        // bin2str and are lowercased.
        pkiMsgBuilder = new PKIMessageBuilder(
          userInfo.getReferNumber(),
          data.get("SessionKey") == null ? userInfo.getAuthCode()
          : StringUtils.bin2str((byte[])data.get("SessionKey")).toLowerCase()
        );
        try {
            pkiMsgBuilder.setSender(" ");
            pkiMsgBuilder.setRecipient(" ");
            pkiMsgBuilder.setMessageTime(new Date());
            // Both nonces are cast to byte[], so a value of any other type throws
            // ClassCastException.
            pkiMsgBuilder.setSenderNonce((byte[])data.get("SenderNonce"));
            pkiMsgBuilder.setRecipientNonce((byte[])data.get("RecipNonce"));

            // tag 19: PKIConfirm body
            PKIBody pkiBody =
                    PKIBody.getInstance(new DERTaggedObject(true,
                                                                 19,
                                                                 new PKIConfirmContent()));	
            pkiMsgBuilder.setBody(pkiBody);

            if (data.get("SessionKey") != null) {
                // With a session key as the MAC secret, the auth code bytes are sent as the sender
                // key id; without one, the refer number bytes are.
                pkiMsgBuilder.setSenderKID(userInfo.getAuthCode().getBytes());
                pkiMsgBuilder.setProtectionAlg(
                        CMPObjectIdentifiers.passwordBasedMac);
                // Both MAC branches end with the same generate(true) call; they differ only in the
                // sender key id.
                return pkiMsgBuilder.generate(true);
            } else if (data.get("PrivateKey") != null) {
            	// A SessionKey takes precedence, so this signing branch runs only when PrivateKey
            	// is given without one, and it signs with SHA1withRSA instead of a MAC.
            	pkiMsgBuilder.setSenderKID("".getBytes());
            	pkiMsgBuilder.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
            	return pkiMsgBuilder.generate((SGPrivateKey)data.get("PrivateKey"));
            } else {
                pkiMsgBuilder.setSenderKID(userInfo.getReferNumber().getBytes());
                pkiMsgBuilder.setProtectionAlg(
                        CMPObjectIdentifiers.passwordBasedMac);
                return pkiMsgBuilder.generate(true);
            }
		} catch (SGException x) {
			// Builder and key failures are rethrown as CMPException.
			throw new CMPException(x);
		} catch(InvalidKeyException x){
			throw new CMPException(x);
		}
	}
}
