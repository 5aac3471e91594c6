/*
 * Builds a CMP key recovery request. It reuses IR's generation of signature and key-management
 * CertReqMsgs, including the keyBackup archive controls, but places them under PKIBody tag [9] and
 * draws its own random sender nonce. Like IR, it parses the same three parameters and protects the
 * message with a password-based MAC, with the builder constructed from the user's reference number
 * and authorization code.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

public class KRR extends IR {

    public KRR(UserInfo userInfo) {
        super(userInfo);
    }

    /**
     * The body component is tagged [9] (krr).
     */
    @Override
    public PKIMessage getRequest(Map param) throws CMPException {

        SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");
        keyGenPosition = (param.get("keyGenPosition")==null)?0:Integer.parseInt((String)param.get("keyGenPosition"));
        // Assigned before generateCertReqMessages runs, because the inherited key-management path
        // reads keyBackup; the same String-only parameter rules as IR apply.
        keyBackup = (param.get("keyBackup")==null)?false:Boolean.valueOf((String)param.get("keyBackup")).booleanValue();

        // A fresh SecureRandom fills 128 bytes here, instead of the inherited newNonce that IR
        // uses.
        byte[] nonce = new byte[128]; //sender nonce
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(nonce);

        PKIMessageBuilder pkiMessageBuilder = new PKIMessageBuilder(this.userInfo.getReferNumber(), this.userInfo.getAuthCode());
        try {
            pkiMessageBuilder.setSender(" ");
            pkiMessageBuilder.setRecipient(" ");
            pkiMessageBuilder.setMessageTime(new Date());
            pkiMessageBuilder.setSenderKID(this.userInfo.getReferNumber().getBytes());
            pkiMessageBuilder.setSenderNonce(nonce);

            PKIBody body = PKIBody.getInstance(new DERTaggedObject(true, 9, generateCertReqMessages(issuerCert)));
            pkiMessageBuilder.setBody(body);

            return pkiMessageBuilder.generate(CMPObjectIdentifiers.passwordBasedMac);
        } catch(SGException e) {
            throw new CMPException(e);
        } catch(InvalidKeyException e) {
            throw new CMPException(e);
        }
    }
}
