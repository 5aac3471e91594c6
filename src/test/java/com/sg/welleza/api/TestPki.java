package com.sg.welleza.api;

import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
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
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Test helper: RSA keys made with the SG API and NPKI-style certificates (policy, key usage,
 * KISA VID in the subjectAltName) signed with the SG API's signer.
 */
public final class TestPki {
    public static final String POLICY = "1.2.410.200004.5.2.1.2";

    static {
        SGAPI.init();
    }

    private TestPki() {
    }

    public static SGKeyPair keyPair() {
        return SGKeyPairGenerator.getInstance(0).initialize(0, 1024, new SecureRandom()).generateKeyPair();
    }

    /** The double SHA-256 VID of idn and random. */
    public static byte[] vid(String idn, byte[] random) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(new HashContent(new DERPrintableString(idn), new DERBitString(random)).getDEREncoded());
        return md.digest(h);
    }

    /**
     * A certificate of subject for pub, issued by issuer and signed with issuerKey; with a VID
     * when idn is given.
     */
    public static byte[] certificate(String subject, String issuer, PublicKey pub, SGPrivateKey issuerKey,
            long serial, String realName, String idn, byte[] random) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
        tbs.setIssuer(new X509Name(issuer));
        tbs.setSubject(new X509Name(subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86400000L)));
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        tbs.setSignature(sigAlg);
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pub.getEncoded()));
        tbs.setSubjectPublicKeyInfo(spki);
        X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
        ext.addExtension(X509Extensions.KeyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        ext.addExtension(X509Extensions.CertificatePolicies, false,
                new DERSequence(new PolicyInformation(new org.bouncycastle.asn1.DERObjectIdentifier(POLICY))));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ext.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new SubjectKeyIdentifier(sha1.digest(spki.getPublicKeyData().getBytes())));
        if (idn != null) {
            VID v = new VID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid(idn, random)));
            IdentityData data = new IdentityData(new DERUTF8String(realName),
                    new AttributeTypeAndValue[] { new AttributeTypeAndValue(KISAObjectIdentifiers.id_VID, v) });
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
