/*
 * Builds a CMP revocation request for the user's signature certificate and, if present, the
 * key-management certificate. For each certificate, generateRevDetails builds a RevDetails
 * sequence from a template holding the serial number, the reason flag, and critical CRL entry
 * extensions. Those extensions hold the reason code from toReasonCode and an invalidity date of
 * now. getRequest puts the RevReqContent under PKIBody tag [11], names the signature certificate
 * as sender and signs with SHA-1 with RSA using the signature private key. The reason flag
 * defaults to 64 when the "ReasonFlag" parameter is absent.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class RR extends RequestBuilder {

    public RR(UserInfo userInfo) {
        super(userInfo);
    }

    DERSequence generateRevDetails(int certReqId, SGCertificate cert, int reasonFlag) {

        CertTemplateBuilder builder = new CertTemplateBuilder();
        // The serial number string is parsed as a decimal int, so a non-decimal serial or one
        // beyond the int range throws NumberFormatException.
        builder.setSerialNumber(Integer.parseInt(cert.getSerialNumber()));
        builder.generate();

        // For example, the default flag 64 becomes reason code 1; an unmapped flag throws
        // IllegalStateException here.
        int reasonCode = toReasonCode(reasonFlag);

        Hashtable extensions = new Hashtable();
        extensions.put(X509Extensions.ReasonCode, new X509Extension(true, new DEROctetString(new DEREnumerated(reasonCode))));
        // The invalidity date is the moment the details are built, not a value supplied by the
        // caller.
        extensions.put(X509Extensions.InvalidityDate, new X509Extension(true, new DEROctetString(new DERGeneralizedTime(new java.util.Date()))));

        // RevDetails with its revocationReason and crlEntryDetails (RFC 2510)
        DERSequence revDetails = new DERSequence(new ASN1Encodable[] {builder.generate(), new ReasonFlags(reasonFlag),
                new X509Extensions(extensions)});
        return revDetails;
    }

    public RevReqContent generateRevReqContent(int reasonFlag) {

        // Revocation needs the signature certificate; the KM certificate is optional and is added
        // second.
        if(userInfo.getSignCert() == null) {
            throw new IllegalArgumentException("Signature Certificate is not setted.");
        }

        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(generateRevDetails(0, userInfo.getSignCert(), reasonFlag));

        if(userInfo.getKmCert() != null) {
            v.add(generateRevDetails(1, userInfo.getKmCert(), reasonFlag));
        }

        return RevReqContent.getInstance(new DERSequence(v));
    }

    @Override
    public PKIMessage getRequest(Map param) throws CMPException {

        byte[] nonce = new byte[128];  //sender nonce
        SecureRandom rnd   = new SecureRandom();
        rnd.nextBytes(nonce);

        Integer reasonFlag = (Integer)param.get("ReasonFlag");
        // 64 is the ReasonFlags keyCompromise bit, which toReasonCode turns into reason code 1; a
        // non-Integer parameter throws ClassCastException.
        if(reasonFlag == null) reasonFlag = new Integer(64);

        // The no-argument builder gets no reference number or authorization code, since protection
        // is by signature; no message time is set either.
        PKIMessageBuilder pkiMessageBuilder = new PKIMessageBuilder();
        try {
            //Set Signature Cetificate is Sender
            pkiMessageBuilder.setSender(this.userInfo.getSignCert());
            pkiMessageBuilder.setRecipient(" ");
            pkiMessageBuilder.setSenderNonce(nonce);

            //PKIBody
            PKIBody body = PKIBody.getInstance(new DERTaggedObject(true, 11, generateRevReqContent(reasonFlag.intValue())));
            pkiMessageBuilder.setBody(body);

            //Signature Private Key
            return pkiMessageBuilder.generate(PKCSObjectIdentifiers.sha1WithRSAEncryption, userInfo.getSignPriKey());
        } catch(SGException e) {
            throw new CMPException(e);
        } catch(InvalidKeyException e) {
            throw new CMPException(e);
        }
    }

    // Maps a ReasonFlags bit value to a CRL reason code
    int toReasonCode(int reasonFlag) {
        // Inputs are single ReasonFlags bit values, not combined masks: 8 (superseded) gives 4 and
        // 32768 (aACompromise) gives 10, while 64|8 = 72 matches no case and throws.
        switch(reasonFlag) {
            case 4: {
                return 5;
            }
            case 8: {
                return 4;
            }
            case 16: {
                return 3;
            }
            case 32: {
                return 2;
            }
            case 64: {
                return 1;
            }
            case 128: {
                return 5;
            }
            case 32768: {
                return 10;
            }
            case 1: {
                return 9;
            }
            case 2: {
                return 6;
            }
        }

        // The exception is unchecked, so getRequest does not wrap it in CMPException.
        throw new IllegalStateException("Invalid reasonFlags value[" + reasonFlag + "].");
    }


}
