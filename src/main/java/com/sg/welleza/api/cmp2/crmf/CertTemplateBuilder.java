/*
 * Adapts the Bouncy Castle CRMF template builder to plain Java inputs. DN strings, byte arrays,
 * ints, Dates and a PublicKey are each converted to ASN.1 as they are set. generate builds a
 * template from whatever fields have been set so far. Each setter overwrites only its own field,
 * and the instance keeps its fields across generate calls.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

public class CertTemplateBuilder {
  private org.bouncycastle.asn1.crmf.CertTemplateBuilder certTemp = new org.bouncycastle.asn1.crmf.CertTemplateBuilder();
  
  public CertTemplate generate() {
    return certTemp.build();
  }
  
  public void setIssuer(String issuer) {
    // The DN string is parsed by X509Name and then re-read as X500Name; a malformed string fails
    // in that parser.
    certTemp.setIssuer(X500Name.getInstance(new X509Name(issuer).getDERObject()));
  }
  
  public void setIssuerUID(byte[] issuerUid) {
    // The whole array becomes a DER bit string with zero unused bits.
    certTemp.setIssuerUID(new DERBitString(issuerUid));
  }
  
  public void setPublicKey(PublicKey key) {
    try {
      // The key's standard encoding is parsed as SubjectPublicKeyInfo; an unreadable encoding is
      // rethrown as IllegalArgumentException carrying only the message.
      certTemp.setPublicKey(SubjectPublicKeyInfo.getInstance(
          new ASN1InputStream(key.getEncoded()).readObject()));
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
  
  public void setSerialNumber(int serialNumber) {
    certTemp.setSerialNumber(new DERInteger(serialNumber));
  }
  
  public void setSigningAlg(String signingAlg) {
    // The string is used as an object identifier in dotted form, not as an algorithm name.
    certTemp.setSigningAlg(new AlgorithmIdentifier(signingAlg));
  }
  
  public void setSubject(String subject) {
    certTemp.setSubject(X500Name.getInstance(new X509Name(subject).getDERObject()));
  }
  
  public void setSubjectUID(byte[] subjectUid) {
    certTemp.setSubjectUID(new DERBitString(subjectUid));
  }
  
  public void setValidity(Date notBefore, Date notAfter) {
    // Both dates are always present, wrapped in explicit tags 0 and 1, the notBefore and notAfter
    // positions of OptionalValidity.
    certTemp.setValidity(OptionalValidity.getInstance(new DERSequence(new ASN1Encodable[] {
        new DERTaggedObject(true, 0, new Time(notBefore)), new DERTaggedObject(true, 1, new Time(notAfter)) })));
  }
  
  public void setVersion(int version) {
    certTemp.setVersion(version);
  }
}
