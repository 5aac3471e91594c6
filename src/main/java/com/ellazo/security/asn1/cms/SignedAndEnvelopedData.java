/*
 * Holds the seven fields of the structure and converts them both ways. The sequence constructor
 * parses the fixed positions first and then the optional tagged sets. The field constructor builds
 * a version-1 value, and toASN1Object writes the fields back in the same order. getInstance
 * accepts null, an existing instance, or anything ASN1Sequence.getInstance accepts.
 */
package com.ellazo.security.asn1.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 signed-and-enveloped data (RFC 2315, 11.1).
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version                Version (1),
 *     recipientInfos         RecipientInfos,
 *     digestAlgorithms       DigestAlgorithmIdentifiers,
 *     encryptedContentInfo   EncryptedContentInfo,
 *     certificates           [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls                   [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos            SignerInfos }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Encodable {
    private final DERInteger version;
    private final ASN1Set recipientInfos;
    private final ASN1Set digestAlgorithms;
    private final EncryptedContentInfo encryptedContentInfo;
    private final ASN1Set certificates;
    private final ASN1Set crls;
    private final ASN1Set signerInfos;

    public static SignedAndEnvelopedData getInstance(Object obj) {
        // Returns null for null and the same object for an existing instance, so no copy is made.
        if (obj == null || obj instanceof SignedAndEnvelopedData)
            return (SignedAndEnvelopedData) obj;
        return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
    }

    public SignedAndEnvelopedData(ASN1Sequence seq) {
        // The version is taken as it is found and is not compared with 1.
        version = DERInteger.getInstance(seq.getObjectAt(0));
        recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
        encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
        ASN1Set certs = null;
        ASN1Set cl = null;
        int i = 4;
        // Every tagged element from index 4 on is an optional set: tag 0 gives certificates and
        // any other tag gives crls, both read with implicit tagging, and the first untagged
        // element ends the loop. With [0] at index 4, i becomes 5 and signerInfos is read there;
        // with no tagged elements it is read at index 4.
        while (seq.getObjectAt(i) instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) seq.getObjectAt(i++);
            if (t.getTagNo() == 0)
                certs = ASN1Set.getInstance(t, false);
            else
                cl = ASN1Set.getInstance(t, false);
        }
        certificates = certs;
        crls = cl;
        // signerInfos must be the element directly after the last tagged one.
        signerInfos = ASN1Set.getInstance(seq.getObjectAt(i));
    }

    public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms,
            EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        // Always version 1, whatever the other fields hold.
        this.version = new DERInteger(1);
        this.recipientInfos = recipientInfos;
        this.digestAlgorithms = digestAlgorithms;
        this.encryptedContentInfo = encryptedContentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    public DERInteger getVersion() {
        return version;
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public ASN1Set getCertificates() {
        return certificates;
    }

    public ASN1Set getCRLs() {
        return crls;
    }

    public ASN1Set getSignerInfos() {
        return signerInfos;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(digestAlgorithms);
        v.add(encryptedContentInfo);
        // The optional sets are written with implicit tags 0 and 1 and left out when null, so a
        // parsed crls set is encoded again as [1] whatever tag it had.
        if (certificates != null)
            v.add(new DERTaggedObject(false, 0, certificates));
        if (crls != null)
            v.add(new DERTaggedObject(false, 1, crls));
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
