/*
 * Wraps one X.509 certificate and its cached DER encoding, and answers certificate queries mostly
 * by delegating to the wrapped X509Certificate. Extension helpers remove the OCTET STRING layer
 * from raw extension values, then parse the inner ASN.1 for the policy and authority-key checks.
 * getCertVID, getCertVirtualID and validateUser each walk the subject alternative names to find
 * otherName entries carrying KISA identity data. validateUser then double-hashes the user's name
 * and random value and compares the result with the VID's virtualID. The extension view is built
 * on first request and cached.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertParser;
import com.ellazo.security.util.OID;
import org.bouncycastle.x509.util.StreamParsingException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.stream.PEMOutputStream;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.ByteUtils;
import com.sg.welleza.common.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zenvetia.core.crypto.x509.X500Name;
import zenvetia.core.javax.crypto.MessageDigest;

/**
 * NPKI 사용자 인증서
 */
public class NPKICertificate implements SGCertificate {
  /**
   * Set by both constructors and never reassigned here. Every accessor delegates to this object.
   */
  protected X509Certificate x509Cert = null;
  /**
   * Taken from the parsed certificate at construction. getDer and getEncoded return this same
   * array rather than a copy, so a caller that writes into it also changes the PEM produced by
   * toString.
   */
  private byte[] encodedBytes = null;
  /**
   * Created by the first getExtension call and reused on later calls.
   */
  private NPKICertificateExtension sgCertExtension = null;
  protected boolean mpki = false;

  /**
   * Keeps the given certificate and caches its encoding up front. An encoding failure becomes an
   * SGCertificateException with the decoding message key.
   */
  public NPKICertificate(X509Certificate x509Cert) throws SGCertificateException{
    this.x509Cert = x509Cert;
    try {
      encodedBytes = x509Cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new SGCertificateException("sg.certificate.failCertificateDecoding",e);
    }
  }
  
  /**
   * Parses a single certificate from the bytes. The cached encoding is then taken again from the
   * parsed certificate, not from the input array.
   */
  public NPKICertificate(byte[] encoded) throws SGCertificateException {
    X509CertParser certParser = new X509CertParser();
    // The parser must be initialised with its stream before engineRead can return a certificate.
    certParser.engineInit(new ByteArrayInputStream(encoded));
    try {
      x509Cert = (X509Certificate) certParser.engineRead();
      encodedBytes = x509Cert.getEncoded();
    } catch (StreamParsingException e) {
      throw new SGCertificateException("sg.certificate.failCertificateDecoding",e);
    } catch (CertificateEncodingException e) {
      throw new SGCertificateException("sg.certificate.failCertificateDecoding",e);
    }
  }
  
  /**
   * Writes the DER bytes through PEMOutputStream, between BEGIN and END CERTIFICATE markers, into
   * an in-memory buffer. The stream is flushed before the buffer is turned into a string.
   */
  private String generatePEM(byte[] encoded) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		PEMOutputStream pOut = new PEMOutputStream(bOut, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		try {
			pOut.write(encoded);
			pOut.flush();
		} catch (IOException e) {
			// Rethrown unchecked so that toString, which cannot throw checked exceptions, can use
			// this method.
			throw new IllegalStateException(e.getMessage());
		}
		return bOut.toString();
	}
  
  private byte[] getExtensionBytes(DERObjectIdentifier asn1Obj){
    return getExtensionBytes(asn1Obj.getId());
  }
  
  /**
   * getExtensionValue returns the extension wrapped in a DER OCTET STRING. This removes that layer
   * and returns the inner encoding. An absent extension throws IllegalArgumentException instead of
   * returning null, so its callers also fail when the extension is missing.
   */
  private byte[] getExtensionBytes(String asn1Obj){
    byte[] extValue = x509Cert.getExtensionValue(asn1Obj);
    if(extValue == null) throw new IllegalArgumentException("the extension value is not existed in certificate: " + asn1Obj);
    
    try {
      return DEROctetString.getInstance(ASN1Object.fromByteArray(extValue)).getOctets();
    } 
    catch (IOException e) {
      throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
    }
  }
  
  /**
   * Parses the unwrapped extension bytes into an ASN.1 object. A parse failure is reported with
   * the extension's OID in the message.
   */
  private ASN1Encodable getExtensionObject(DERObjectIdentifier asn1Obj){
    try {
      return ASN1Object.fromByteArray(getExtensionBytes(asn1Obj.getId()));
    }
    catch (IOException e) {
      throw new IllegalArgumentException("unknown extension data("+asn1Obj.getId()+") in certificate: " + e.getMessage());
    }
  }
  
  /**
   * Maps both expired and not-yet-valid certificates to false instead of letting the exceptions
   * escape.
   */
  public boolean checkValidity() {
    boolean valid = false;
    try {
      x509Cert.checkValidity();
      valid = true;
    } catch (CertificateExpiredException e) {
    } catch (CertificateNotYetValidException e) {
    }
    return valid;
  }
  
  /**
   * Each subject alternative name is a list of [Integer type, value]. Only type 0 (otherName) is
   * examined, and its value is treated as a sequence of an OID at index 0 and a tagged object at
   * index 1.
   */
  public byte[] getCertVID() throws SGCertificateException {
    try {
      Collection c = X509ExtensionUtil.getSubjectAlternativeNames(x509Cert);
      List<List<?>> subjectNames = new ArrayList<List<?>>(c);
      
      IdentityData identityData = null;
      
      for(int i=0;i<subjectNames.size();i++) {
        List<?> list = subjectNames.get(i);
        int type = ((Integer) list.get(0)).intValue();
        
        if(type != 0) continue;
        
        ASN1Sequence sq = (ASN1Sequence) list.get(1);
        DERObjectIdentifier oid = DERObjectIdentifier.getInstance(sq.getObjectAt(0));
        // otherName entries with other OIDs are skipped. If several matching entries carry tag 0,
        // the last one found is used.
        if(!oid.equals(KISAObjectIdentifiers.id_kisa_identifyData)) continue;
        
        ASN1TaggedObject obj = ASN1TaggedObject.getInstance(sq.getObjectAt(1));
        if(obj.getTagNo()==0) {
          identityData = IdentityData.getInstance(obj.getObject());
        }
      }
      // A missing identity-data entry and missing userInfo both produce the same Error_0033
      // message.
      if(identityData==null) {
        throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
      }
      
      AttributeTypeAndValue[] values = identityData.getUserInfo();
      if(values==null) {
        throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
      }
      
      VID vid = null;
      
      // If the VID attribute appears more than once, the last occurrence is used.
      for (int i = 0; i < values.length; i++) {
        if(values[i].getType().equals(KISAObjectIdentifiers.id_VID)){
          vid = VID.getInstance(values[i].getValue());
        }
      }
      
      // When userInfo holds no VID attribute, execution falls through to return null rather than
      // throwing, unlike validateUser.
      if(vid!=null) {
        return vid.getEncoded();
      }
    } 
    catch (CertificateParsingException e) {
      throw new SGCertificateException(e);
    }
    
    return null;
  }
  
  /**
   * Repeats the subject-alternative-name walk of getCertVID but returns the DER encoding of the
   * VID's virtualID. It throws Error_0034 when the VID has no virtualID, and still returns null
   * when userInfo has no VID attribute.
   */
  public byte[] getCertVirtualID() throws SGCertificateException {
    try {
      Collection c = X509ExtensionUtil.getSubjectAlternativeNames(x509Cert);
      List<List<?>> subjectNames = new ArrayList<List<?>>(c);
      
      IdentityData identityData = null;
      
      for(int i=0;i<subjectNames.size();i++) {
        List<?> list = subjectNames.get(i);
        int type = ((Integer) list.get(0)).intValue();
        
        if(type != 0) continue;
        
        ASN1Sequence sq = (ASN1Sequence) list.get(1);
        DERObjectIdentifier oid = DERObjectIdentifier.getInstance(sq.getObjectAt(0));
        if(!oid.equals(KISAObjectIdentifiers.id_kisa_identifyData)) continue;
        
        ASN1TaggedObject obj = ASN1TaggedObject.getInstance(sq.getObjectAt(1));
        if(obj.getTagNo()==0) {
          identityData = IdentityData.getInstance(obj.getObject());
        }
      }
      if(identityData==null) {
        throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
      }
      
      AttributeTypeAndValue[] values = identityData.getUserInfo();
      if(values==null) {
        throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다.");
      }
      
      VID vid = null;
      
      for (int i = 0; i < values.length; i++) {
        if(values[i].getType().equals(KISAObjectIdentifiers.id_VID)){
          vid = VID.getInstance(values[i].getValue());
        }
      }
      
      if(vid!=null) {
        if(vid.getVirtualID()==null) {
          throw new SGCertificateException("Error_0034: 인증서에 VID 내 VirtualID 가 없습니다.");
        }
        return vid.getVirtualID().getDEREncoded();
      }
    } 
    catch (CertificateParsingException e) {
      throw new SGCertificateException(e);
    }
    
    return null;
  }

  /**
   * getDer and getEncoded return the same cached array.
   */
  public byte[] getDer() {
    return encodedBytes;
  }

  public byte[] getEncoded() {
    return encodedBytes;
  }
  
  /**
   * Formats notAfter with TimeUtil, so the output format is decided by that class.
   */
  public String getEndDate() {
    return TimeUtil.getTime(x509Cert.getNotAfter());
  }

  /**
   * Built lazily on the first call and then reused.
   */
  public SGCertificateExtension getExtension() {
    if(sgCertExtension == null){
      sgCertExtension = new NPKICertificateExtension(x509Cert);
    }
    return sgCertExtension;
  }

  /**
   * Rebuilds the name with X500Name from the principal's DER encoding, so the string layout
   * follows X500Name rather than X500Principal.getName.
   */
  public String getIssuerDN() {
    return new X500Name(x509Cert.getIssuerX500Principal().getEncoded()).getName();
  }

  public String getKeyAlgorithm() {
    return getPublicKey().getAlgorithm();
  }

  public boolean[] getKeyUsage() {
    return x509Cert.getKeyUsage();
  }
  
  /**
   * Reads certificatePolicies as a sequence of PolicyInformation and returns each policy OID in
   * certificate order. If the extension is absent, this throws IllegalArgumentException.
   */
  public String[] getPolicyIdentifier(){
    ASN1Sequence oidSeq = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
    String[] policyIdentifiers = new String[oidSeq.size()];
    
    for(int i=0; i < oidSeq.size(); i++){
      policyIdentifiers[i] = PolicyInformation.getInstance(oidSeq.getObjectAt(i)).getPolicyIdentifier().getId();
    }
    
    return policyIdentifiers;
  }
  
  /**
   * Returns only the first listed policy. An empty policy sequence makes this index out of bounds.
   */
  public String getPolicyOid(){
    return getPolicyIdentifier()[0];
  }

  public PublicKey getPublicKey() {
    return x509Cert.getPublicKey();
  }

  public String getSerialNumber() {
    return x509Cert.getSerialNumber().toString();
  }

  public String getSigAlgName() {
    return x509Cert.getSigAlgName();
  }
  
  public String getStartDate() {
    return TimeUtil.getTime(x509Cert.getNotBefore());
  }

  public String getSubjectDN() {
    return new X500Name(x509Cert.getSubjectX500Principal().getEncoded()).getName();
  }

  public String getType() {
    return "NPKI";
  }

  public int getVersion() {
    return x509Cert.getVersion();
  }
  
  public X509Certificate getX509Cert() {
    return x509Cert;
  }
  
  public X509Certificate getX509Certificate() {
    return x509Cert;
  }

  /**
   * Returns true only when the authorityKeyIdentifier has both authorityCertIssuer and
   * authorityCertSerialNumber; a key identifier alone gives false. A missing extension throws
   * IllegalArgumentException.
   */
  public boolean isRFC3280Cert(){
    AuthorityKeyIdentifier akeyId = AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier));
    
    return (akeyId.getAuthorityCertIssuer() != null &&
            akeyId.getAuthorityCertSerialNumber() != null) ? 
            true : false;
  }
  
  /**
   * Returns the PEM text of the cached encoding.
   */
  public String toString() {
    return generatePEM(encodedBytes);
  }
  
  /**
   * Returns true if any certificate policy equals the argument exactly. A null argument yields
   * false, because String.equals(null) is false.
   */
  public boolean validatePolicy(String policyOid){
    String[] policyIds = getPolicyIdentifier();
    
    boolean valid = false;
    for(int i=0; i < policyIds.length; i++){
      if(policyIds[i].equals(policyOid)){
        valid = true;
        break;
      }
    }
    
    return valid;
  }
  
  /**
   * Unlike the single-OID overload, this compares only the certificate's first policy against the
   * list. For example, policies [A, B] checked against {B} give false.
   */
  public boolean validatePolicy(String[] policyOids){
    String policyId = getPolicyOid();
    
    boolean valid = false;
    for(int i=0; i < policyOids.length; i++){
      if(policyId.equals(policyOids[i])){
        valid = true;
        break;
      }
    }
    
    return valid;
  }

  /**
   * Decodes the Base64 random value and delegates with realName null, which skips the real-name
   * check. Any decoding exception becomes invalidBase64, carrying the exception's simple class
   * name.
   */
  public void validateUser(String name, String base64Random) throws SGCertificateException {
	  byte[] rand;

	  try {
		  rand = Base64.decode(base64Random);
	  } catch (Exception e) {
		  Object[] args = {e.getClass().getSimpleName()};
		  throw new SGCertificateException("sg.common.invalidBase64", args, e);
	  }

	  validateUser(name, rand, null);
  }
  
  /**
   * Locates IdentityData the same way as getCertVID, optionally checks the real name, and builds
   * HashContent from the name and rand. It then requires that hashing that content twice with the
   * VID's algorithm equals the virtualID octets. Returning normally means the check passed.
   */
  public void validateUser(String name, byte[] rand, String realName) throws SGCertificateException{
    if(rand == null){
      throw new SGCertificateException("sg.certificate.invalidRandom");
    }
    
    IdentityData identityData = null;
    VID vid = null;
    
    try {
      Collection c = X509ExtensionUtil.getSubjectAlternativeNames(x509Cert);
      List<List<?>> subjectNames = new ArrayList<List<?>>(c);
      
      for(int i=0; i < subjectNames.size(); i++){
        List<?> list = subjectNames.get(i);
        int type = ((Integer)list.get(0)).intValue();
        
        if(type != 0) continue;
        
        ASN1Sequence sq = (ASN1Sequence) list.get(1);
        DERObjectIdentifier oid = DERObjectIdentifier.getInstance(sq.getObjectAt(0));
        if(!oid.equals(KISAObjectIdentifiers.id_kisa_identifyData)) continue;
        
        ASN1TaggedObject obj = ASN1TaggedObject.getInstance(sq.getObjectAt(1));
        if(obj.getTagNo() == 0){
          identityData = IdentityData.getInstance(obj.getObject());
        }
      }
    }catch (CertificateParsingException e) {
      throw new SGCertificateException(e);
    }
    
    if(identityData == null){
      throw new SGCertificateException("sg.certificate.noVid");
    }
    
    // The real-name check runs only for a non-null, non-empty realName, and uses an exact,
    // case-sensitive String.equals.
    if(realName != null && realName.length() != 0 && !realName.equals(identityData.getRealName().getString())){
      throw new SGCertificateException("sg.certificate.invalidName");
    }
    
    AttributeTypeAndValue[] userInfo = identityData.getUserInfo();
    if(userInfo == null){
      throw new SGCertificateException("sg.certificate.noVid");
    }

    for(int i=0; i < userInfo.length; i++){
      if(userInfo[i].getType().equals(KISAObjectIdentifiers.id_VID)){
        vid = VID.getInstance(userInfo[i].getValue());
      }
    }
      
    if(vid == null){
      throw new SGCertificateException("sg.certificate.noVid");
    }

    // The name is encoded as a PrintableString and the random value as a BIT STRING. The DER
    // encoding of this pair is what gets hashed, so any change to either encoding changes the
    // digest.
    HashContent uprsData = new HashContent(new DERPrintableString(name), new DERBitString(rand));
    byte[] hashMessage = uprsData.getDEREncoded();

    try {
      // The digest algorithm name is derived from the VID's hash-algorithm OID through
      // OID.getAlgName and requested from the named provider.
      MessageDigest md = MessageDigest.getInstance(OID.getAlgName(vid.getHashAlg().getObjectId().getId()), "ZenveTia_advance");
      md.update(hashMessage);
      byte[] oneShotHash = md.digest();
      // The reset ensures the second digest covers only the first hash, giving virtualID =
      // H(H(DER(HashContent))).
      md.reset();
      md.update(oneShotHash);
      byte[] twoShotHash = md.digest();

      // A digest mismatch throws failVerifyHash. There is no boolean result.
      if(!ByteUtils.equals(twoShotHash, vid.getVirtualID().getOctets())){
        throw new SGCertificateException("sg.certificate.failVerifyHash");
      }
    }catch (NoSuchAlgorithmException e) {
      Object[] args = {OID.getAlgName(vid.getHashAlg().getObjectId().getId())};
      throw new SGCertificateException("sg.certificate.invalidHashAlg", args,e);
    }catch (NoSuchProviderException e) {
      throw new SGCertificateException("sg.common.noSuchProvider",e);
    }
  }
  
  /**
   * Either returns true or throws; it never returns false. Each checked exception from
   * X509Certificate.verify becomes verifyFail, with the exception's simple name as the message
   * argument.
   */
  public boolean verify(PublicKey publicKey) throws SGCertificateException{
    try {
      x509Cert.verify(publicKey);
    
      return true;
    } catch (NoSuchAlgorithmException e) {
      Object[] args = {"NoSuchAlgorithmException"};
      throw new SGCertificateException("sg.certificate.verifyFail",args,e);
    } catch (InvalidKeyException e) {
      Object[] args = {"InvalidKeyException"};
      throw new SGCertificateException("sg.certificate.verifyFail",args,e);
    } catch (NoSuchProviderException e) {
      Object[] args = {"NoSuchProviderException"};
      throw new SGCertificateException("sg.certificate.verifyFail",args,e);
    } catch (SignatureException e) {
      Object[] args = {"SignatureException"};
      throw new SGCertificateException("sg.certificate.verifyFail",args,e);
    } catch (CertificateException e) {
      Object[] args = {"CertificateException"};
      throw new SGCertificateException("sg.certificate.verifyFail",args,e);
    }
  }
}
