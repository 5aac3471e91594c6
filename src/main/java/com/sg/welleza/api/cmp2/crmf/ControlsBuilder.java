/*
 * Collects CRMF registration controls as type/value pairs in one growing vector and turns them
 * into a Controls structure. Each add method appends one entry, in call order, and repeated calls
 * add duplicates. generate wraps every entry added so far without clearing them. reset is the only
 * way to start a new, empty list.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.crmf.EncryptedKey;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKIArchiveOptions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp2.impl.CipherFuncs;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;

public class ControlsBuilder {
  /**
   * OID arcs are built by string concatenation: id_pkip is 1.3.6.1.5.5.7.5, id_regCtrl
   * 1.3.6.1.5.5.7.5.1, and id_oldCertID therefore 1.3.6.1.5.5.7.5.1.5.
   */
  static final String id_pkix = "1.3.6.1.5.5.7";
  static final String id_pkip = id_pkix + ".5";
  static final String id_regCtrl = id_pkip + ".1";
  static final String id_regInfo = id_pkip + ".2";
  
  static final DERObjectIdentifier id_regToken = 
    new DERObjectIdentifier(id_regCtrl + ".1");
  static final DERObjectIdentifier id_authenticator = 
    new DERObjectIdentifier(id_regCtrl + ".2");
  static final DERObjectIdentifier id_pkiPublicationInfo = 
    new DERObjectIdentifier(id_regCtrl + ".3");
  static final DERObjectIdentifier id_pkiArchiveOptions = 
    new DERObjectIdentifier(id_regCtrl + ".4");
  static final DERObjectIdentifier id_oldCertID = 
    new DERObjectIdentifier(id_regCtrl + ".5");
  static final DERObjectIdentifier id_protocolEncrKey = 
    new DERObjectIdentifier(id_regCtrl + ".6");
  
  /**
   * These use the id_regInfo arc, so id_certReq is 1.3.6.1.5.5.7.5.2.2.
   */
  static final DERObjectIdentifier id_asciiPairs = 
    new DERObjectIdentifier(id_regInfo + ".1");
  static final DERObjectIdentifier id_certReq = 
    new DERObjectIdentifier(id_regInfo + ".2");
  
  private ASN1EncodableVector v = new ASN1EncodableVector();
  
  public void addOldCertId(SGCertificate oldCert) {
    // The old certificate is named by its issuer DN as a directory name (GeneralName tag 4) plus
    // serial number. The serial string must parse as a decimal int, or NumberFormatException is
    // thrown.
    v.add(new AttributeTypeAndValue(id_oldCertID, 
        CertId.getInstance(new DERSequence(new ASN1Encodable[] {new GeneralName(4, new X509Name(true, oldCert.getIssuerDN())), 
            new DERInteger(Integer.parseInt(oldCert.getSerialNumber()))}))));
  }
  
  public void addPkiArchiveOptions(SGCertificate cert, SGPrivateKey key) 
      throws SGCryptoException {
    // Each call draws a fresh random 8-byte key from SecureRandom.
    byte[] desKey = new byte[8];
    SecureRandom rand = new SecureRandom();
    rand.nextBytes(desKey);
    
    // The private key's encoding is encrypted with DES in OFB mode, and that result is then
    // RSA-encrypted under the certificate's public key.
    byte[] encKey = CipherFuncs.encryptDES_OFB(desKey, key.getEncoded());
    byte[] encVal = CipherFuncs.encryptRSA(cert.getX509Certificate().getPublicKey(), encKey);
    
    // The RSA output goes into the encSymmKey position of EncryptedValue and the DES output into
    // encValue; the algorithms and value hint stay null.
    v.add(new AttributeTypeAndValue(id_pkiArchiveOptions, 
        new PKIArchiveOptions(
            new EncryptedKey(
                new EncryptedValue(null, null, new DERBitString(encVal), null, null, new DERBitString(encKey))))));
  }
  
  public void addProtocolEncrKey(PublicKey key) {
    try {
      // The key's encoding is parsed back into an ASN.1 object; a parse failure becomes
      // IllegalStateException holding the exception text.
      v.add(new AttributeTypeAndValue(id_protocolEncrKey, 
          ASN1Object.fromByteArray(key.getEncoded())));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }
  
  public Controls generate() {
    // The vector is not cleared here, so later adds also appear in the next generated Controls.
    return Controls.getInstance(new DERSequence(v));
  }
  
  public void reset() {
    v = new ASN1EncodableVector();
  }
}
