/*
 * Reads extensions out of a wrapped X509Certificate and turns them into strings, byte arrays or a
 * Hashtable for the SGCertificateExtension interface. Most getters go through getExtensionObject,
 * which calls getExtensionBytes to fetch the raw value, strip its OCTET STRING wrapper and parse
 * the inner DER; a Bouncy Castle type then reads the structure. An absent or unparsable extension
 * surfaces as IllegalArgumentException rather than null. CRL location and issuer lookup are handed
 * to CRLDistPointUtillities and CertPathCollector, and the issuer certificate is rebuilt through
 * SGCertificateFactory.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.ellazo.security.certpath.CRLDistPointUtillities;
import com.ellazo.security.certpath.CertPathCollector;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GPKICertificateExtension implements SGCertificateExtension {
    /**
     * Certificate that every getter reads; it is set by the constructor and no method here changes
     * it, so a null here makes each getter fail on first use.
     */
    protected X509Certificate x509Cert = null;
    
    public GPKICertificateExtension(X509Certificate x509Cert) {
        super();
        this.x509Cert = x509Cert;
    }

    @Override
    public String getAuthorityInfoAccess() {
        // Returns the location of the first access description only, whatever its access method,
        // in the GeneralName's string form; an empty description list gives null.
        ASN1Encodable obj = getExtensionObject(X509Extensions.AuthorityInfoAccess);
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(obj);
        AccessDescription[] ads = aia.getAccessDescriptions();
        if (ads.length > 0)
            return ads[0].getAccessLocation().getName().toString();
        else 
            return null;
    }

    @Override
    public byte[] getAuthorityKeyIdentifier() {
        ASN1Encodable obj = getExtensionObject(X509Extensions.AuthorityKeyIdentifier);
        // Only the keyIdentifier field is returned; the issuer name and serial parts of the
        // extension are not read.
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(obj);
        return aki.getKeyIdentifier();
    }

    @Override
    public String[] getCPS() {
        // CPS pointers are IA5String qualifiers, so getQualifier takes its non-sequence branch and
        // returns one URI string per matching qualifier across all policies.
        return getQualifier(PolicyQualifierId.id_qt_cps);
    }

    @Override
    public String getCrlDP() {
        CRLDistPointUtillities crlUtil;
        try {
            // The constructor's CertPathBuilderException is rethrown unchecked with only its
            // message, so the cause chain is dropped.
            crlUtil = new CRLDistPointUtillities(this.x509Cert);
        } catch (CertPathBuilderException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return crlUtil.getLdapLocation();
    }

    @Override
    public String getExtKeyUsage() {
        ASN1Encodable obj = getExtensionObject(X509Extensions.ExtendedKeyUsage);
        
        ExtendedKeyUsage ext = ExtendedKeyUsage.getInstance(obj);
        Vector v = ext.getUsages();
        // Only the first purpose OID in the extension is reported, as a dotted string; an empty
        // usage list yields null.
        if (v.size() > 0)
            return ((DERObjectIdentifier)v.get(0)).getId();
        else 
            return null;
    }

    /**
     * The DERObjectIdentifier overloads only convert the OID to its dotted string and defer to the
     * String forms.
     */
    byte[] getExtensionBytes(DERObjectIdentifier ber) {
        return getExtensionBytes(ber.getId());
    }
    
    byte[] getExtensionBytes(String extensionOid) {
        // X509Certificate.getExtensionValue returns the DER OCTET STRING that wraps the
        // extension's value, not the value itself; the lines below unwrap it so callers get the
        // inner DER bytes. A missing extension is reported by exception instead of null.
        byte[] retBytes = this.x509Cert.getExtensionValue(extensionOid);
        if (retBytes == null)
            throw new IllegalArgumentException(
                    "the extension value is not existed in certificate: " + extensionOid);
        try {
            DEROctetString ostr = (DEROctetString) DEROctetString.getInstance(ASN1Object.fromByteArray(retBytes));
            return ostr.getOctets();
        } catch (IOException e) {
            throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
        }
    }

    ASN1Encodable getExtensionObject(DERObjectIdentifier ber) {
        return getExtensionObject(ber.getId());
    }
    
    ASN1Encodable getExtensionObject(String extensionOid) {
        try {
            // Parses the unwrapped bytes into an ASN.1 object; this IOException covers malformed
            // inner content, while wrapper errors come from getExtensionBytes.
            return ASN1Object.fromByteArray(getExtensionBytes(extensionOid));
        } catch (IOException e) {
            throw new IllegalArgumentException("unknown extension data(" + extensionOid + ") in certificate: " + e.getMessage());
        }
    }
    
    @Override
    public byte[] getExtensionValue(String oid) {
        // Returns the inner extension bytes, already stripped of the OCTET STRING wrapper, unlike
        // X509Certificate.getExtensionValue.
        return getExtensionBytes(oid);
    }
    
    @Override
    public SGCertificate getIssuerCert() throws SGCertificateException {
        try {
            CertPathCollector collector = new CertPathCollector();
            // Fetches the issuer certificate through CertPathCollector and re-parses its encoding
            // with the factory registered as "NPKI"; any failure along the way, download or parse,
            // is wrapped in SGCertificateException naming the attribute IssuerCert.
            X509Certificate icert = collector.downloadIssuerCert(this.x509Cert);
            SGCertificateFactory ft = SGCertificateFactory.getInstance("NPKI");
            return ft.generateCertificate(icert.getEncoded());
        } catch (Exception e) {
            throw new SGCertificateException("sg.certificate.attrGetting", new Object[]{"IssuerCert"}, e);
        }
    }

    @Override
    public String[] getNotice() {
        // User notices are read through the sequence branch of getQualifier, where each element of
        // the qualifier is taken as a BMPString.
        return getQualifier(PolicyQualifierId.id_qt_unotice);
    }

    public String[] getPolicyIdentifier(){
        ASN1Encodable encodable = getExtensionObject(X509Extensions.CertificatePolicies);
        ASN1Sequence sequence = DERSequence.getInstance(encodable);
        // Returns one policy OID per PolicyInformation, in the order they appear in the
        // certificatePolicies sequence; qualifiers are not read.
        String[] policyOids = new String[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            PolicyInformation information = PolicyInformation.getInstance(sequence.getObjectAt(i));
            DERObjectIdentifier oid = information.getPolicyIdentifier();
            policyOids[i] = oid.getId();
        }
        return policyOids;
    }
   
    @Override
    public String getPolicyOid() {
        // Takes the first policy OID; an extension with an empty policy sequence makes this throw
        // ArrayIndexOutOfBoundsException.
        return getPolicyIdentifier()[0];
    }
    
    /**
     * Collects every qualifier whose id equals qtId, over all policies in order; the result is an
     * empty array when none match, while an absent certificatePolicies extension throws
     * IllegalArgumentException.
     */
    String[] getQualifier(DERObjectIdentifier qtId) {
        ASN1Encodable encodable = getExtensionObject(X509Extensions.CertificatePolicies);
        ASN1Sequence sequence = DERSequence.getInstance(encodable);
        ArrayList<String> notices = new ArrayList<String>();
        for (int i = 0; i < sequence.size(); i++) {
            PolicyInformation information = PolicyInformation.getInstance(sequence.getObjectAt(i));
            ASN1Sequence ps = information.getPolicyQualifiers();
            if (ps != null) {
                for (int j = 0; j < ps.size(); j++) {
                    ASN1Sequence qs = ASN1Sequence.getInstance(ps.getObjectAt(j));
                    PolicyQualifierInfo qInfo = PolicyQualifierInfo.getInstance(qs);
                    if (qInfo.getPolicyQualifierId().equals(qtId)) {
                        // A sequence qualifier is read element by element as BMPString, anything
                        // else as a single IA5String; getInstance throws if an element has another
                        // string type.
                        if (qInfo.getQualifier() instanceof ASN1Sequence) {
                            ASN1Sequence mSeq = ASN1Sequence.getInstance(qInfo.getQualifier());
                            for (Enumeration e2 = mSeq.getObjects(); e2.hasMoreElements(); ) {
                                DERBMPString bmpStr = DERBMPString.getInstance(e2.nextElement());
                                notices.add(bmpStr.getString());
                            }
                        } else {
                            DERIA5String ia5Str = DERIA5String.getInstance(qInfo.getQualifier());
                            notices.add(ia5Str.getString());
                        }
                    }
                }
            }
        }
        String[] retValues = new String[notices.size()];
        notices.toArray(retValues);
        return retValues;
    }

    @Override
    public Hashtable getSubjectAltName() {
        // Keys put here are "name", "hashAlgo", "VID" (a byte array), "email" and "rname"; a later
        // name with the same key overwrites an earlier one, and keys with no matching name are
        // simply absent.
        Hashtable exts = new Hashtable();
        
        ASN1Encodable obj = getExtensionObject(X509Extensions.SubjectAlternativeName);
        GeneralNames   names    = GeneralNames.getInstance(obj);
        GeneralName[]  gnames     = names.getNames();
        for (int jj=0;jj<gnames.length;jj++){
            GeneralName gn = gnames[jj];
            // Tags follow the GeneralName choice: 0 otherName, 1 rfc822Name, 4 directoryName; any
            // other tag, such as a DNS name or URI, is skipped.
            switch(gn.getTagNo()) {
              case 0 : {
                  AttributeTypeAndValue aType = AttributeTypeAndValue.getInstance(gn.getName());
                  // check oid, is it id-kisa-identifyData
                  if (aType.getType().equals(KISAObjectIdentifiers.id_kisa_identifyData)) {
                      // IdentifyData
                      ASN1TaggedObject taggedObj = DERTaggedObject.getInstance(aType.getValue());
                      // Only an explicit [0] wrapper is unpacked; any other tag leaves name and
                      // VID out of the table.
                      if (taggedObj.getTagNo() == 0) {
                          // get name, VID
                          IdentityData identityData = IdentityData.getInstance(taggedObj.getObject());
                          exts.put("name", identityData.getRealName().getString());
                          // userInfo is optional, so without it only "name" is stored.
                          if (identityData.getUserInfo() != null) {
                              AttributeTypeAndValue[] infos = identityData.getUserInfo();
                              for (int j = 0; j < infos.length; j++) {
                                  // get VID & hashAlgo.
                                  if (infos[j].getType().equals(KISAObjectIdentifiers.id_VID)) {
                                      VID vid = VID.getInstance(infos[j].getValue());
                                      // Stores the hash algorithm OID as a dotted string and the
                                      // virtual ID as raw octets, so callers must cast "VID" to
                                      // byte[] rather than String.
                                      exts.put("hashAlgo", vid.getHashAlg().getObjectId().getId());
                                      exts.put("VID",vid.getVirtualID().getOctets());
                                  }
                              }
                          }
                      }
                  }
                  break;
              }
              case 1 : {
                  exts.put("email",gn.getName().toString());
                  break;
              }
              case 4 : {
                  exts.put("rname",gn.getName().toString());
                  break;
              }
            }
        }
        return exts;
    }

    @Override
    public byte[] getSubjectKeyIdentifier() {
        // Returns the raw key identifier octets held in the extension.
        ASN1Encodable obj = getExtensionObject(X509Extensions.SubjectKeyIdentifier);
        SubjectKeyIdentifier identifier = SubjectKeyIdentifier.getInstance(obj);
        return identifier.getKeyIdentifier();
    }
}
