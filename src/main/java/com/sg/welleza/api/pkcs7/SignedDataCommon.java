/*
 * Finds the certificate behind a CMS/PKCS#7 signer, builds SignerInfo structures and verifies the
 * SignerInfo entries of a signed message. Certificate lookup matches either issuer plus serial
 * number or a subject key identifier. It searches the certificate set carried in the message first
 * and then the customSignerCerts fallback array. getSignerInfo either signs a set of authenticated
 * attributes or wraps a signature value supplied by the caller. verifySign checks each SignerInfo
 * against digests the caller has already fed with the content, and getDigestValues finishes those
 * digests. An optional SGBlockCipher is applied to stored signature values on both the building
 * and the verifying side.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import zenvetia.core.crypto.x509.X500Name;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

public class SignedDataCommon extends SGPKCS7Data {
	private static Logger log = LoggerFactory.getInstance().getLogger(SignedDataCommon.class);

  /**
   * Fallback certificates that both private findCertificate lookups search only after the
   * message's own certificate set gives no match; null means there is no fallback.
   */
  protected SGCertificate[] customSignerCerts = null;

  /**
   * Issuer DNs are compared after both are upper-cased, and serial numbers are compared
   * numerically. Each embedded entry is parsed from DER on every call, so an entry that fails to
   * parse throws SGCryptoException instead of being skipped. Returns null when neither source
   * matches.
   */
  private SGCertificate findCertificate(ASN1Set certificateSet, IssuerAndSerialNumber serno) throws SGCryptoException {
    SGCertificate cert = null;
    String issuerDN = new X500Name(serno.getName().getDEREncoded()).getName().toUpperCase();
    BigInteger serialNumber = serno.getSerialNumber().getValue();

    if ((certificateSet != null) && (certificateSet.getObjects() != null)) {
      Enumeration en = certificateSet.getObjects();
      while (en.hasMoreElements()) {
        cert = SGCertificateFactory.getInstance().generateCertificate((((ASN1Object) en.nextElement())).getDEREncoded());
        String cissuerDN = cert.getIssuerDN().toUpperCase();
        if (cissuerDN.equals(issuerDN) && serialNumber.compareTo(new BigInteger(cert.getSerialNumber())) == 0) {
          return cert;
        }
      }
    }

    // CMS 메시지에 서명용 인증서가 포함되어 있지 않은 경우에는 
    // 외부(로컬 시스템)에서 입력받은 인증서를 이용하여 정보를 가져온다. 
    if (customSignerCerts != null) {
      // serialNumber와 Issuer를 이용하여 검색
      for (int k=0; k < customSignerCerts.length; k++) {
        cert = customSignerCerts[k];
        // For fallback entries, a null issuer DN or serial number just skips that certificate
        // rather than failing the whole search.
        if ((cert.getIssuerDN() != null) &&
            cert.getIssuerDN().toUpperCase().equals(issuerDN)) {
          if ((cert.getSerialNumber() != null) &&
              serialNumber.compareTo(new BigInteger(cert.getSerialNumber())) == 0) {
             return cert;
          }
        }
      }
    }
    return null;
  }

  /**
   * Compares identifiers byte for byte with Arrays.equals; for embedded certificates the value
   * comes from each certificate's subject key identifier extension.
   */
  private SGCertificate findCertificate(ASN1Set certificateSet, SubjectKeyIdentifier skid)
			throws SGCryptoException {
		SGCertificate cert = null;
		byte[] data = skid.getKeyIdentifier();

		if ((certificateSet != null) && (certificateSet.getObjects() != null)) {
			Enumeration en = certificateSet.getObjects();
			while (en.hasMoreElements()) {
				cert = SGCertificateFactory.getInstance().generateCertificate(
						(((ASN1Object) en.nextElement())).getDEREncoded());
				byte[] data1 = cert.getExtension().getSubjectKeyIdentifier();
				if (java.util.Arrays.equals(data, data1))
					return cert;

			}
		}
		// CMS 메시지에 서명용 인증서가 포함되어 있지 않은 경우에는 
		// 외부(로컬 시스템)에서 입력받은 인증서를 이용하여 정보를 가져온다. 
		if (customSignerCerts != null) {
			// Subject Key Identifier 검색
			for (int k = 0; k < customSignerCerts.length; k++) {
				cert = customSignerCerts[k];
				try {
					byte[] data2;
					// A RAW entry holds a SubjectPublicKeyInfo rather than a certificate. Its
					// identifier is recomputed as the SHA-1 of the public key bit string, which is
					// the same derivation getSignerInfo uses to build the SID of a RAW signer, so
					// such signatures can be matched back to their key.
					if (cert.getType().equals("RAW") == true)
						data2 = new SGMessageDigest("SHA1")
								.digest(SubjectPublicKeyInfo.getInstance(
								ASN1Object.fromByteArray(cert.getEncoded()))
								.getPublicKeyData().getBytes());
					else
						data2 = cert.getExtension()
								.getSubjectKeyIdentifier();

					if (java.util.Arrays.equals(data, data2))
						return cert;
				} catch (IOException e) {
					// Only parsing failures are wrapped here; an SGCryptoException from the digest
					// passes through unchanged.
					throw new SGCryptoException(
							"Failed to parse the certificate", e);
				}

			}
		}

		return null;
	}

  /**
   * 주어진 바이트 배열을 복사한다.
   */
  public byte[] copyBytes(byte[] src, int off, int len) {
    // For example, copyBytes({1,2,3,4}, 1, 2) returns {2,3}; a range that runs past src makes
    // System.arraycopy throw.
    byte[] ret = new byte[len];
    System.arraycopy(src, off, ret, 0, len);
    return ret;
  }
  
  // Signer 정보로부터 해당 인증서를 검색한다.
  protected SGCertificate findCertificate(ASN1Set certificateSet, SignerInfo sinfo) throws SGCryptoException {
    // a tagged SID holds a subject key identifier
    if(sinfo.getSID().isTagged()) 
    { 
    	// A tagged SignerIdentifier is the subjectKeyIdentifier choice, and an untagged one is
    	// IssuerAndSerialNumber.
    	return findCertificate(certificateSet, SubjectKeyIdentifier.getInstance(sinfo.getSID().getId()));

    } 
    
    return findCertificate(certificateSet, IssuerAndSerialNumber.getInstance(sinfo.getSID().getId()));
  }

  /**
   * Unlike findCertificate, this lookup uses no fallback array and no case folding: it compares
   * whole IssuerAndSerialNumber structures built from the parsed X509Certificate. certSet must not
   * be null, because getObjects is called on it directly.
   */
  protected SGCertificate getCertificate(ASN1Set certSet, IssuerAndSerialNumber sid)
      throws SGPkcs7Exception {
    SGCertificate certificate = null;

    Enumeration en = certSet.getObjects();
    while (en.hasMoreElements()) {
      try {
        certificate = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object) en.nextElement()).getDEREncoded());

        if (sid.equals(new IssuerAndSerialNumber((X509Name)certificate.getX509Certificate().getIssuerDN(), certificate.getX509Certificate().getSerialNumber()))) 
          return certificate;
      } catch (SGCryptoException ce) { 
        throw new SGPkcs7Exception(ce); 
      }

    }

    return null;
  }

  /**
   * Calling digest() finishes each digest, so this must run once, after all content has been fed.
   * The keys are algorithm names, and verifySign looks them up with OID.getAlgName of each
   * SignerInfo's digest OID, so callers must use that same naming.
   */
  protected Map getDigestValues(Map messageDigests) {
    Map digestValues = new HashMap();
    String digestAlgName;
    SGMessageDigest digest;
    Iterator itr = messageDigests.keySet().iterator();
    while (itr.hasNext()) {
      digestAlgName = (String)itr.next();
      digest = (SGMessageDigest)messageDigests.get(digestAlgName);
      digestValues.put(digestAlgName, digest.digest());
    }
    return digestValues;
  }

  /**
   * SignerInfo generation 
   */
  protected SignerInfo getSignerInfo(
      SGBlockCipher blockCipher, SGCertificate signerCert, SGPrivateKey signerKey,
      String digestAlg, 
      byte[] digestValue, byte[] encryptedDigestInfo)
  throws SGPkcs7Exception {
    
    SignerIdentifier SID;
    // A RAW signer is identified by the SHA-1 of its public key bits in the subject key identifier
    // form; any other signer is identified by issuer and serial number.
    if (signerCert.getType().equalsIgnoreCase("RAW")) {
      SGMessageDigest crypto = null;
      try {
        byte[] data = SubjectPublicKeyInfo.getInstance(
          ASN1Object.fromByteArray(signerCert.getEncoded()))
          .getPublicKeyData().getBytes();
        crypto = new SGMessageDigest("SHA1");
        SID = new SignerIdentifier(new DEROctetString(crypto.digest(data)));
      } catch (SGCryptoException e) {
        throw new SGPkcs7Exception(e);
      } catch (IOException e) {
        throw new SGPkcs7Exception("ASN1Object Memory Error", e);
      } 
    } else {
      SID = new SignerIdentifier(P7Utillities.getIssuerAndSerialNumber(signerCert));
    }
    String signerKeyAlg = signerCert.getKeyAlgorithm();

    SignerInfo       sInfo;
    AlgorithmIdentifier digestAlgID =
      new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(digestAlg)), new DERNull());

    // With no supplied signature, the method signs authenticated attributes here. Otherwise it
    // stores the given value with no attributes, and verifySign then handles that SignerInfo
    // through its pre-fed verifier branch.
    if (encryptedDigestInfo == null) {

      // generate the signature 
      SGSigner signer;
      DERSet signerAA;
      byte[] encryptedDigestValue;
      
      //  * content type,[project specific]
      //  * messageDigestValue this is a MUST IF message digest is included
      //  * signing Time is Recommended,
      //  * generate CMS signature value
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(new AttributeTypeAndValue(
          PKCSObjectIdentifiers.pkcs_9_at_contentType,
          new DERSet(CMSObjectIdentifiers.data)));
      v.add(new AttributeTypeAndValue(
          PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
          new DERSet(new DEROctetString(digestValue))));
      v.add(new AttributeTypeAndValue(
          PKCSObjectIdentifiers.pkcs_9_at_signingTime,
          new DERSet(new DERUTCTime(new Date()))));
      // verifySign feeds the DER encoding of the received attribute set to the verifier, so the
      // bytes signed below are exactly this set's encoding, including the messageDigest value.
      signerAA = new DERSet(v);

      try {
        // Builds the algorithm name from the digest and key algorithms; for example, digestAlg
        // "SHA256" and key algorithm "RSA" give "SHA256withRSA".
        signer = new SGSigner(
            digestAlg + "with" + signerKeyAlg);
        signer.init(signerKey, signerCert);
        signer.update(signerAA.getDEREncoded());
        encryptedDigestValue = signer.sign();
      } catch (Exception e) {
        Object[] args = {"SGSignedData"};
        throw new SGPkcs7Exception("sg.pkcs7.signatureFail", args, e);
      }

      try {
        sInfo = new SignerInfo(SID, digestAlgID, 
            signerAA, 
            new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signerKeyAlg)), new DERNull()), 
            new DEROctetString(((blockCipher != null) ? blockCipher.doFinal(encryptedDigestValue) : encryptedDigestValue)), null);
      } catch (SGCryptoException e) {
        throw new SGPkcs7Exception(e);
      }
      
    } else {
      try {
        sInfo = new SignerInfo(SID, digestAlgID, 
            null, 
            new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(signerKeyAlg)), new DERNull()), 
            new DEROctetString(((blockCipher != null) ? blockCipher.doFinal(encryptedDigestInfo) : encryptedDigestInfo)), null);
      } catch (SGCryptoException e) {
        throw new SGPkcs7Exception(e);
      }
    }
    return sInfo;
  }

  /**
   * Stops with SGPkcs7Exception at the first SignerInfo that fails, so returning normally means
   * every entry verified. An empty signerInfos set returns without checking anything.
   */
  @SneakyThrows
  protected void verifySign(SGBlockCipher blockCipher, Map messageDigests, Map signers, ASN1Set certSet, ASN1Set signerInfos) {
    byte[] messageDigestValue;
    SignerInfo sInfo;
    SGSignVerifier sig;

    // 서명검증용 메시지다이제스트를 구한다.
    Map digestValues = getDigestValues(messageDigests);
    
    Enumeration sinfos = signerInfos.getObjects();
    while (sinfos.hasMoreElements()) {
      sInfo = SignerInfo.getInstance(sinfos.nextElement());

      try {
        //AA가 포함 되어있는 경우 다이제스트를 분석하여 올바른 서명인지 확인한다.
        if (sInfo.getAuthenticatedAttributes() != null) {
          AttributeTypeAndValue atv;
          messageDigestValue = null;

          Enumeration attrs = sInfo.getAuthenticatedAttributes().getObjects();
          while (attrs.hasMoreElements()) {
            atv = AttributeTypeAndValue.getInstance(attrs.nextElement());
            if (atv.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
              // If several messageDigest attributes are present, the last one read is the one
              // compared.
              messageDigestValue = DEROctetString.getInstance(DERSet.getInstance(atv.getValue()).getObjectAt(0)).getOctets();
            }
          }

          // Fails when the signed attributes carry no messageDigest or when it differs from the
          // locally computed digest for the SignerInfo's digest algorithm. A missing map entry
          // yields null, which never equals the attribute bytes.
          if (messageDigestValue == null || !Arrays.equals((byte[])digestValues.get(OID.getAlgName(sInfo.getDigestAlgorithm().getObjectId().getId())), messageDigestValue)) {
            throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
          }

          String digestEncAlg = OID.getAlgName(sInfo.getDigestEncryptionAlgorithm().getObjectId().getId());
          // A bare key algorithm name is combined with the digest name; for example, "RSA" with
          // digest "SHA256" becomes "SHA256withRSA". A name that already contains "with" in any
          // letter case is used unchanged.
          if (!(digestEncAlg.toUpperCase().indexOf("WITH") >= 0)) {
            digestEncAlg = OID.getAlgName(sInfo.getDigestAlgorithm().getObjectId().getId())+"with"+digestEncAlg;
          }
          sig = new SGSignVerifier(digestEncAlg);
          sig.init(findCertificate(certSet, sInfo));
          sig.update(sInfo.getAuthenticatedAttributes().getDEREncoded());

          // if decrypting the signature fails or it doesn't verify, try the raw signature value
          boolean isVerified = false;
          boolean isRetried = true;
          try {
          	isVerified = sig.verify(((blockCipher == null) ? sInfo.getEncryptedDigest().getOctets() : blockCipher.doFinal(sInfo.getEncryptedDigest().getOctets())));
          	isRetried = false;
          } catch (Exception e) {
          	if (blockCipher != null) {
          		isVerified = sig.verify(sInfo.getEncryptedDigest().getOctets());
          		isRetried = true;
          	}
          }
          
          if ((blockCipher != null) && !isVerified && isRetried == false) {
          	isVerified = sig.verify(sInfo.getEncryptedDigest().getOctets());
          }
          if (!isVerified) {
          	throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
          }

        } else { //일반 서명인 경우
          // Without authenticated attributes, the verifier must arrive from the signers map
          // already initialised and fed with the content. It is keyed by the IssuerAndSerialNumber
          // taken from the SID, and a missing entry counts as a failed verification.
          sig = (SGSignVerifier)signers.get(IssuerAndSerialNumber.getInstance(sInfo.getSID().getId()));
                  
          if ((sig == null) || !sig.verify(((blockCipher == null) ? sInfo.getEncryptedDigest().getOctets() : blockCipher.doFinal(sInfo.getEncryptedDigest().getOctets())))) {
            throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
          }
        }
      } catch (SGPkcs7Exception e) {
      		throw e;
      } catch (Exception e) {
        throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
      }
    }

    if (log.isDebugEnabled())
      log.debug("signature verification successful!");


  }

}
