/*
 * The CA key and certificate of the stand-in CAs (CmpCa, CgiGateway), made at start, and the
 * NPKI-style certificates they issue (policy, key usage, KISA VID in the subjectAltName), signed
 * with the SG API's signer.
 */
package com.sg.welleza.standin;

import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.key.SGPrivateKey;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;

public class IssuingCa {
    /** The certificate policy of the certificates issued (personal, yessign). */
    public static final String POLICY = "1.2.410.200004.5.2.1.2";

    public final String dn;
    public final SGKeyPair keys;
    /** The CA's own certificate, DER. */
    public final byte[] certificate;
    private long serial = 100;

    /** A CA of the given name with a new RSA key and its self-signed certificate. */
    public IssuingCa(String dn) throws Exception {
        SGAPI.init();
        this.dn = dn;
        keys = SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(0, 1024, new SecureRandom()).generateKeyPair();
        certificate = certificate(dn, dn, keys.getPublic(), keys.getPrivate(), 1, null, null, keyUsage());
    }

    /** A certificate of subject for pub, under the next serial number; with the VID when given. */
    public synchronized byte[] issue(String subject, PublicKey pub, String realName, VID vid) throws Exception {
        return certificate(subject, dn, pub, keys.getPrivate(), serial++, realName, vid, keyUsage());
    }

    /** The key usage of the certificates issued: signing and key encipherment. */
    public static X509ExtensionsGenerator keyUsage() {
        X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
        ext.addExtension(X509Extensions.KeyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        return ext;
    }

    /**
     * A certificate of subject for pub, issued by issuer and signed with issuerKey: with the
     * extensions of ext (the key usage), then the policy, the subject key identifier, and the VID
     * (with the real name) when given.
     */
    public static byte[] certificate(String subject, String issuer, PublicKey pub, SGPrivateKey issuerKey,
            long serial, String realName, VID vidValue, X509ExtensionsGenerator ext) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
        tbs.setIssuer(new X509Name(true, issuer));
        tbs.setSubject(new X509Name(true, subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86400000L)));
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        tbs.setSignature(sigAlg);
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pub.getEncoded()));
        tbs.setSubjectPublicKeyInfo(spki);
        ext.addExtension(X509Extensions.CertificatePolicies, false,
                new DERSequence(new PolicyInformation(new DERObjectIdentifier(POLICY))));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ext.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new SubjectKeyIdentifier(sha1.digest(spki.getPublicKeyData().getBytes())));
        if (vidValue != null) {
            IdentityData data = new IdentityData(new DERUTF8String(realName),
                    new AttributeTypeAndValue[] { new AttributeTypeAndValue(KISAObjectIdentifiers.id_VID, vidValue) });
            ASN1EncodableVector other = new ASN1EncodableVector();
            other.add(KISAObjectIdentifiers.id_kisa_identifyData);
            other.add(new DERTaggedObject(true, 0, data));
            ext.addExtension(X509Extensions.SubjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(other))));
        }
        tbs.setExtensions(ext.generate());
        byte[] tbsDer = tbs.generateTBSCertificate().getDEREncoded();
        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(issuerKey);
        byte[] sig = signer.sign(tbsDer);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(ASN1Object.fromByteArray(tbsDer));
        v.add(sigAlg);
        v.add(new DERBitString(sig));
        return new DERSequence(v).getDEREncoded();
    }
}
