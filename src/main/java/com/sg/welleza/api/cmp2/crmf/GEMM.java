/*
 * Builds a CMP general message that asks the CA for four pieces of information: its protection
 * encryption certificate, its signing and encryption key pair types, and its preferred symmetric
 * algorithm. The message is protected with passwordBasedMac, using a builder created from the
 * user's reference number and authorization code. The config map is not read.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;

import java.security.InvalidKeyException;
import java.util.Map;
import java.util.Random;

public class GEMM extends RequestBuilder {
  public GEMM(UserInfo userInfo) {
    super(userInfo);
  }

  GenMsgContent getMsgContent() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    // Each entry carries only its type with a null value, so the message requests these values
    // rather than supplying them.
    v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, null));
    v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_signKeyPairTypes, null));
    v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_encKeyPairTypes, null));
    v.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_preferredSymAlg, null));
    return GenMsgContent.getInstance(new DERSequence(v));
  }

  public PKIMessage getRequest(Map config) throws CMPException {
    PKIMessageBuilder builder = 
      new PKIMessageBuilder(userInfo.getReferNumber(), userInfo.getAuthCode());

    try {
      byte[] senderNonce = new byte[20];
      new Random().nextBytes(senderNonce);
      
      // Single-space names are placeholders; the sender is replaced by the signing certificate
      // when one exists, while the recipient stays a space.
      builder.setSender(" ");
      builder.setRecipient(" ");
      builder.setSenderNonce(newNonce());
      byte[] senderKID;
      // senderKID holds the bytes of the signing certificate's serial-number string when a
      // certificate exists, and otherwise the bytes of the reference number. This lets a user
      // without a certificate still be identified.
      if(userInfo.getSignCert() != null) {
        builder.setSender(userInfo.getSignCert());
        senderKID = 
          userInfo.getSignCert().getSerialNumber().getBytes();
      } else {
        senderKID = userInfo.getReferNumber().getBytes();
      }
      builder.setSenderKID(senderKID);
      builder.setMessageTime(null);

      // 21: general message body
      builder.setBody(PKIBody.getInstance(
          new DERTaggedObject(true, 21, getMsgContent())));
      // Signing exceptions from MAC generation surface as CMPException.
      return builder.generate(CMPObjectIdentifiers.passwordBasedMac);
    } catch (SGException e) {
      throw new CMPException(e);
    } catch (InvalidKeyException e) {
      throw new CMPException(e);
    }
  }
}
