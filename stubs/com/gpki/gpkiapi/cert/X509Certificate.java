/*
 * Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): an X.509
 * certificate read with BouncyCastle; verifyVID checks the KISA VID (double hash of the
 * identification number and the key's random) of the subjectAltName.
 */
package com.gpki.gpkiapi.cert;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class X509Certificate {
    private static final String[] USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    private final X509CertificateStructure cert;

    public X509Certificate(byte[] encoded) throws GpkiApiException {
        try {
            cert = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(encoded));
        } catch (Exception e) {
            throw new GpkiApiException("bad certificate", e);
        }
    }

    public String getSubjectDN() throws GpkiApiException {
        return cert.getSubject().toString();
    }

    public String getIssuerDN() throws GpkiApiException {
        return cert.getIssuer().toString();
    }

    public BigInteger getSerialNumber() throws GpkiApiException {
        return cert.getSerialNumber().getValue();
    }

    public Date getNotBefore() throws GpkiApiException {
        return cert.getStartDate().getDate();
    }

    public Date getNotAfter() throws GpkiApiException {
        return cert.getEndDate().getDate();
    }

    private X509Extension extension(DERObjectIdentifier oid) {
        X509Extensions exts = cert.getTBSCertificate().getExtensions();
        return exts == null ? null : exts.getExtension(oid);
    }

    /** The key usages set, comma separated ("digitalSignature,nonRepudiation"). */
    public String getKeyUsage() throws GpkiApiException {
        X509Extension ext = extension(X509Extensions.KeyUsage);
        if (ext == null)
            throw new GpkiApiException("no key usage");
        try {
            int bits = new KeyUsage(DERBitString.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets()))).intValue();
            StringBuffer sb = new StringBuffer();
            int[] masks = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
                    KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign,
                    KeyUsage.encipherOnly, KeyUsage.decipherOnly };
            for (int i = 0; i < masks.length; i++)
                if ((bits & masks[i]) != 0)
                    sb.append(sb.length() > 0 ? "," : "").append(USAGES[i]);
            return sb.toString();
        } catch (Exception e) {
            throw new GpkiApiException("bad key usage", e);
        }
    }

    /** The first certificate policy OID. */
    public String getCertPolicy() throws GpkiApiException {
        X509Extension ext = extension(X509Extensions.CertificatePolicies);
        if (ext == null)
            throw new GpkiApiException("no certificate policy");
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets()));
            return PolicyInformation.getInstance(seq.getObjectAt(0)).getPolicyIdentifier().getId();
        } catch (Exception e) {
            throw new GpkiApiException("bad certificate policy", e);
        }
    }

    public PublicKey getSubjectPublicKeyInfo() throws GpkiApiException {
        String oid = cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId();
        return new PublicKey(cert.getSubjectPublicKeyInfo().getDEREncoded(),
                "1.2.410.200004.1.21".equals(oid) ? "KCDSA" : "RSA");
    }

    /**
     * Checks that the VID in the subjectAltName is the double hash of
     * SEQUENCE { PrintableString idn, BIT STRING random }.
     */
    public void verifyVID(String idn, byte[] random) throws GpkiApiException {
        X509Extension ext = extension(X509Extensions.SubjectAlternativeName);
        if (ext == null)
            throw new GpkiApiException("no VID in the certificate");
        try {
            GeneralName[] names = GeneralNames.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets())).getNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].getTagNo() != GeneralName.otherName)
                    continue;
                ASN1Sequence other = ASN1Sequence.getInstance(names[i].getName());
                if (!"1.2.410.200004.10.1.1".equals(DERObjectIdentifier.getInstance(other.getObjectAt(0)).getId()))
                    continue;
                ASN1Sequence data = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(other.getObjectAt(1)).getObject());
                ASN1Sequence infos = ASN1Sequence.getInstance(data.getObjectAt(1));
                for (int j = 0; j < infos.size(); j++) {
                    ASN1Sequence info = ASN1Sequence.getInstance(infos.getObjectAt(j));
                    if (!"1.2.410.200004.10.1.1.1".equals(DERObjectIdentifier.getInstance(info.getObjectAt(0)).getId()))
                        continue;
                    ASN1Sequence vid = ASN1Sequence.getInstance(info.getObjectAt(1));
                    String hashOid = AlgorithmIdentifier.getInstance(vid.getObjectAt(0)).getObjectId().getId();
                    Digest d = "1.3.14.3.2.26".equals(hashOid) ? (Digest) new SHA1Digest() : new SHA256Digest();
                    ASN1EncodableVector v = new ASN1EncodableVector();
                    v.add(new DERPrintableString(idn));
                    v.add(new DERBitString(random));
                    byte[] h = hash(d, hash(d, new DERSequence(v).getDEREncoded()));
                    if (Arrays.equals(h, ASN1OctetString.getInstance(vid.getObjectAt(1)).getOctets()))
                        return;
                    throw new GpkiApiException("VID does not match");
                }
            }
        } catch (GpkiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new GpkiApiException("bad subjectAltName", e);
        }
        throw new GpkiApiException("no VID in the certificate");
    }

    private static byte[] hash(Digest d, byte[] in) {
        d.reset();
        d.update(in, 0, in.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }
}
