/*
 * Builds a CMP initialization request. getRequest reads the issuer certificate and two string
 * options from the parameter map, then calls generateCertReqMessages. That method makes one
 * CertReqMsg for the signature key pair (certReqId 0) and one for the key-management pair
 * (certReqId 1), for whichever pairs exist in userInfo. Each message holds a CertRequest whose
 * template carries only the public key, then a proof of possession, then registration info for the
 * signature request only. The body goes under tag [0] and is protected with a password-based MAC,
 * with the builder constructed from the reference number and authorization code. getRequest must
 * set keyBackup before generating the messages, because the key-management path reads it.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.crmf.Controls;
import com.sg.welleza.api.crmf.impl.RequestFactoryUtils;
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
import java.util.Date;
import java.util.Map;

public class IR extends RequestBuilder {

    /**
     * Set from the "keyGenPosition" string parameter on each getRequest call; 0 when the parameter
     * is absent.
     */
    protected int keyGenPosition = 0;
    /**
     * When true, the key-management CertRequest carries PKIArchiveOptions controls built from the
     * issuer certificate and the private key; reset on every getRequest call.
     */
    protected boolean keyBackup = false;

    public IR(UserInfo userInfo) {
        super(userInfo);
    }

    public CertReqMessages generateCertReqMessages(SGCertificate issuerCert) throws SGCryptoException {

        // At least one key pair is required; the exception is unchecked, so getRequest passes it
        // through without wrapping it in CMPException.
        if(userInfo.getSignKeyPair() == null && userInfo.getKmKeyPair() == null) {
            throw new IllegalArgumentException("Signature and Encrytpion Key Pair is NULL.");
        }

        ASN1EncodableVector v = new ASN1EncodableVector();

        // The signature request goes first, so ids appear as 0 then 1; with only a KM pair the
        // sequence holds a single element whose id is 1.
        if(userInfo.getSignKeyPair() != null) v.add(generateSignCertReqMsg(userInfo.getSignKeyPair(), userInfo.getIdn(), issuerCert));
        if(userInfo.getKmKeyPair() != null) v.add(generateKmCertReqMsg(userInfo.getKmKeyPair(), issuerCert));

        return CertReqMessages.getInstance(new DERSequence(v));
    }

    CertTemplate generateCertTemplate(PublicKey publicKey) {

        CertTemplateBuilder builder = new CertTemplateBuilder();

        builder.setPublicKey(publicKey);

        return builder.generate();
    }

    CertReqMsg generateKmCertReqMsg(SGKeyPair keyPair, SGCertificate issuerCert) throws SGCryptoException {

        // Controls stays null when keyBackup is false, so the CertRequest then has no controls
        // field.
        Controls controls = null;
        if(keyBackup) {
            ControlsBuilder controlsBuilder = new ControlsBuilder();
            controlsBuilder.addPkiArchiveOptions(issuerCert, keyPair.getPrivate());
            controls = controlsBuilder.generate();
        }
        CertRequest certReq = new CertRequest(new DERInteger(1), generateCertTemplate(keyPair.getPublic()), controls);

        //CertRequest[KM] + ProofOfPossession[KM]
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certReq);
        v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());

        return CertReqMsg.getInstance(new DERSequence(v));
    }

    CertReqMsg generateSignCertReqMsg(SGKeyPair keyPair, String idn, SGCertificate issuerCert) throws SGCryptoException {

        CertRequest certReq = new CertRequest(new DERInteger(0), generateCertTemplate(keyPair.getPublic()), null);

        //CertRequest[SIGN] + ProofOfPossession[SIGN]
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certReq);
        v.add(RequestFactoryUtils.generateProofOfPossession(keyPair).getDERObject());

        //Registration Information for Signature Certificate or VID+ KISAHSM
        RegInfoBuilder regInfoBuilder = new RegInfoBuilder();
        // The VID attribute is encrypted under issuerCert, which is passed as addVID's encryption
        // certificate; a null idn skips it.
        if(idn != null) regInfoBuilder.addVID(this.userInfo, issuerCert, idn);
        // Key types HSM, TZ, NFC, SS_TEE and LUNA_HSM add the HSM attribute; any other type adds
        // nothing.
        if(keyPair.getPrivate().getKeyType().equals("HSM") || keyPair.getPrivate().getKeyType().equals("TZ") || keyPair.getPrivate().getKeyType().equals("NFC") || keyPair.getPrivate().getKeyType().equals("SS_TEE") || keyPair.getPrivate().getKeyType().equals("LUNA_HSM")) regInfoBuilder.addHSM();

        // regInfo is optional in CertReqMsg, so an empty builder adds no third element rather than
        // an empty sequence.
        if(regInfoBuilder.size() > 0) {
            v.add(regInfoBuilder.generate());
        }

        return CertReqMsg.getInstance((new DERSequence(v)));
    }

    /**
     * The body component is tagged [0] (ir).
     */
    @Override
    public PKIMessage getRequest(Map param) throws CMPException {

        SGCertificate issuerCert = (SGCertificate)param.get("issuerCert");
        // Parameter values must be Strings: a non-String value throws ClassCastException and a
        // non-numeric one throws NumberFormatException, neither wrapped in CMPException.
        keyGenPosition = (param.get("keyGenPosition")==null)?0:Integer.parseInt((String)param.get("keyGenPosition"));
        // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" leaves
        // keyBackup false.
        keyBackup = (param.get("keyBackup")==null)?false:Boolean.valueOf((String)param.get("keyBackup")).booleanValue();

        PKIMessageBuilder pkiMessageBuilder = new PKIMessageBuilder(this.userInfo.getReferNumber(), this.userInfo.getAuthCode());
        try {
            pkiMessageBuilder.setSender(" ");
            pkiMessageBuilder.setRecipient(" ");
            pkiMessageBuilder.setMessageTime(new Date());
            // senderKID is the reference number, the same value given to the builder's constructor
            // together with the authorization code.
            pkiMessageBuilder.setSenderKID(this.userInfo.getReferNumber().getBytes());
            pkiMessageBuilder.setSenderNonce(newNonce());

            // The true argument makes the [0] tag explicit, so the whole CertReqMessages sequence
            // sits inside the ir choice of PKIBody.
            PKIBody body = PKIBody.getInstance(new DERTaggedObject(true, 0, generateCertReqMessages(issuerCert)));
            pkiMessageBuilder.setBody(body);

            return pkiMessageBuilder.generate(CMPObjectIdentifiers.passwordBasedMac);
        } catch(SGException e) {
            throw new CMPException(e);
        } catch(InvalidKeyException e) {
            throw new CMPException(e);
        }
    }

}
