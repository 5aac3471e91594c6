/*
 * Builds a CMP PKI confirmation message with an empty PKIConfirmContent under PKIBody tag [19],
 * echoing sender and recipient nonces supplied by the caller. The MAC secret is the authorization
 * code unless a "SessionKey" byte array is given; in that case it is the key converted by
 * StringUtils.bin2str and lowercased. A "PrivateKey" parameter switches protection from the
 * password-based MAC to a SHA-1 with RSA signature.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.StringUtils;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;

public class PKICONF extends RequestBuilder {

    public PKICONF(UserInfo userInfo) {
        super(userInfo);
    }

    @Override
    public PKIMessage getRequest(Map param) throws CMPException {

        // Both nonces are required; a null map or a missing nonce throws IllegalArgumentException
        // before anything is built.
        if(param == null || param.get("RecipNonce") == null || param.get("SenderNonce") == null)  {
            throw new IllegalArgumentException("Illegal Parameter: Parameter is null!");
        }

        String sessionKey = (param.get("SessionKey") == null)?this.userInfo.getAuthCode():StringUtils.bin2str((byte[])param.get("SessionKey")).toLowerCase();
        PKIMessageBuilder pkiMessageBuilder = new PKIMessageBuilder(this.userInfo.getReferNumber(), sessionKey);
        try {

            pkiMessageBuilder.setSender(" ");
            pkiMessageBuilder.setRecipient(" ");
            pkiMessageBuilder.setMessageTime(new Date());

            // Nonces are taken from the parameters unchanged; a value that is not a byte array
            // throws ClassCastException.
            pkiMessageBuilder.setSenderNonce((byte[])param.get("SenderNonce"));
            pkiMessageBuilder.setRecipientNonce((byte[])param.get("RecipNonce"));

            //PKIBody
            PKIBody body = PKIBody.getInstance(new DERTaggedObject(true, 19, new PKIConfirmContent()));
            pkiMessageBuilder.setBody(body);

            //Signature protection if a private key is given, otherwise password-based MAC
            if(param.get("PrivateKey") != null) {
                // With signature protection, senderKID is set to empty bytes.
                pkiMessageBuilder.setSenderKID("".getBytes());
                return pkiMessageBuilder.generate(PKCSObjectIdentifiers.sha1WithRSAEncryption, (SGPrivateKey)param.get("PrivateKey"));
            } else {
                // Without a session key the KID is the reference number; with one it is the
                // authorization code, while the MAC secret is the session key.
                pkiMessageBuilder.setSenderKID((param.get("SessionKey") == null)?this.userInfo.getReferNumber().getBytes():this.userInfo.getAuthCode().getBytes());
                return pkiMessageBuilder.generate(CMPObjectIdentifiers.passwordBasedMac);
            }

        } catch(SGException e) {
            throw new CMPException(e);
        } catch(InvalidKeyException e) {
            throw new CMPException(e);
        }
    }
}
