/*
 * Builds a CMP key update request signed with the current signature key. generateCertReqMessages
 * always makes a signature CertReqMsg with certReqId 0, and adds a key-management one with id 1
 * only when both the KM certificate and the KM key pair exist. Each CertRequest names the
 * certificate being replaced through an oldCertId control, carries the new public key in its
 * template and is followed by a proof of possession; registration info goes only into request 0.
 * getRequest wraps the messages under PKIBody tag [7] and, unlike IR, names the signature
 * certificate as sender and protects the message with SHA-1 with RSA instead of a MAC.
 */
package com.sg.welleza.api.cmp2.crmf;

import com.sg.welleza.api.crmf.impl.RequestFactoryUtils;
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
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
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

public class KUR extends RequestBuilder {

    public KUR(UserInfo userInfo) {
        super(userInfo);
    }

    public CertReqMessages generateCertReqMessages(SGCertificate issuerCert) throws SGCryptoException {

        // Unlike IR, a KM pair alone is not accepted: the signature request is mandatory.
        if(userInfo.getSignKeyPair() == null) {
            throw new IllegalArgumentException("Signature Key Pair is NULL.");
        }

        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(generateCertReqMsg(0, userInfo.getSignKeyPair(), userInfo.getSignCert(), userInfo.getIdn(), issuerCert));
        // Both the old KM certificate and the new KM pair are needed, since each request's
        // controls name the certificate it replaces.
        if(userInfo.getKmCert() != null && userInfo.getKmKeyPair() != null) v.add(generateCertReqMsg(1, userInfo.getKmKeyPair(), userInfo.getKmCert(), null, issuerCert));

        return CertReqMessages.getInstance(new DERSequence(v));
    }

    CertReqMsg generateCertReqMsg(int certReqId, SGKeyPair keyPair, SGCertificate oldCert, String idn, SGCertificate issuerCert) throws SGCryptoException {

        /**
         * The controls of CertReqMsg carry the old certificate's id
         */
        CertRequest certReq = new CertRequest(new DERInteger(certReqId), generateCertTemplate(keyPair.getPublic()),
                generateControls(oldCert));

        //CertRequest[SIGN or KM] + ProofOfPossession[SIGN or KM]
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certReq);
        v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());

        //Registration Information for only Siganture Certificate or VID+KISAHSM
        if(certReqId == 0) {
            // Only request 0, the signature request, gets VID and HSM attributes; the KM request
            // is built with id 1 and a null idn, so it skips this block.
            RegInfoBuilder regInfoBuilder = new RegInfoBuilder();
            if(idn != null) regInfoBuilder.addVID(this.userInfo, issuerCert, idn);
            // This is the same key-type list as in IR; any other type adds no HSM attribute.
            if(keyPair.getPrivate().getKeyType().equals("HSM") || keyPair.getPrivate().getKeyType().equals("TZ") || keyPair.getPrivate().getKeyType().equals("NFC") || keyPair.getPrivate().getKeyType().equals("SS_TEE") || keyPair.getPrivate().getKeyType().equals("LUNA_HSM")) regInfoBuilder.addHSM();

            if(regInfoBuilder.size() > 0) {
                v.add(regInfoBuilder.generate());
            }
        }

        return CertReqMsg.getInstance((new DERSequence(v)));
    }

    CertTemplate generateCertTemplate(PublicKey publicKey) {

        CertTemplateBuilder builder = new CertTemplateBuilder();

        builder.setPublicKey(publicKey);

        return builder.generate();
    }

    Controls generateControls(SGCertificate oldCert) {

        ControlsBuilder controlsBuilder = new ControlsBuilder();

        // The only control added is the old certificate's identity, taken from oldCert.
        controlsBuilder.addOldCertId(oldCert);

        return controlsBuilder.generate();
    }

    @Override
    public PKIMessage getRequest(Map param) throws CMPException {

        SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");

        // A fresh SecureRandom fills 128 bytes for the sender nonce.
        byte[] nonce = new byte[128]; //sender nonce
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(nonce);

        PKIMessageBuilder pkiMessageBuilder = new PKIMessageBuilder(this.userInfo.getReferNumber(), this.userInfo.getAuthCode());
        try {
            pkiMessageBuilder.setRecipient(" ");
            pkiMessageBuilder.setMessageTime(new Date());
            // The signature certificate identifies the sender, and no senderKID is set because
            // protection is by signature rather than MAC.
            pkiMessageBuilder.setSender(userInfo.getSignCert());
            pkiMessageBuilder.setSenderNonce(nonce);

            // The two-argument DERTaggedObject constructor gives an explicit tag, the same form as
            // the explicit [0] and [9] in IR and KRR.
            PKIBody body = PKIBody.getInstance(new DERTaggedObject(7, generateCertReqMessages(issuerCert)));
            pkiMessageBuilder.setBody(body);

            // The message is signed with userInfo's signature private key, which pairs with the
            // certificate set as sender above.
            return pkiMessageBuilder.generate(PKCSObjectIdentifiers.sha1WithRSAEncryption, userInfo.getSignPriKey());
        } catch(SGException e) {
            throw new CMPException(e);
        } catch(InvalidKeyException e) {
            throw new CMPException(e);
        }
    }
}
