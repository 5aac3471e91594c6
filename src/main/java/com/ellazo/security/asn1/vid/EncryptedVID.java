/*
 * Carries the hash and encryption algorithm identifiers, the recipient's issuer and serial number,
 * and the encrypted bytes, with an optional leading version. getInstance detects the version by
 * its type and shifts the other positions to match. toASN1Object writes the version only when it
 * is present, so a parsed value is encoded again with the same shape.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A VID encrypted for the CA (sent in the regInfo of a certificate request).
 * <pre>
 * EncryptedVID ::= SEQUENCE {
 *     version          INTEGER OPTIONAL,
 *     vidHashAlg       AlgorithmIdentifier,
 *     vidEncAlg        AlgorithmIdentifier,
 *     recipient        IssuerAndSerialNumber,
 *     encryptedVID     OCTET STRING }   -- encrypted DER EncryptContent
 * </pre>
 */
public class EncryptedVID extends ASN1Encodable {
    /**
     * Null when the encoding had no version or the caller passed none.
     */
    private final DERInteger version;
    private final AlgorithmIdentifier vidHashAlg;
    private final AlgorithmIdentifier vidEncAlg;
    private final IssuerAndSerialNumber recipient;
    private final ASN1OctetString encryptedVID;

    public static EncryptedVID getInstance(Object obj) {
        if (obj == null || obj instanceof EncryptedVID)
            return (EncryptedVID) obj;
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        int i = 0;
        DERInteger version = null;
        // A DERInteger in first place means a version is present: with five elements i becomes 1
        // and the rest are read at positions 1 to 4; with four elements vidHashAlg is at 0 and
        // encryptedVID at 3.
        if (seq.getObjectAt(0) instanceof DERInteger)
            version = DERInteger.getInstance(seq.getObjectAt(i++));
        return new EncryptedVID(version, AlgorithmIdentifier.getInstance(seq.getObjectAt(i)),
                AlgorithmIdentifier.getInstance(seq.getObjectAt(i + 1)),
                IssuerAndSerialNumber.getInstance(seq.getObjectAt(i + 2)),
                ASN1OctetString.getInstance(seq.getObjectAt(i + 3)));
    }

    /**
     * Arguments are stored as given; pass a null version to leave it out of the encoding.
     */
    public EncryptedVID(DERInteger version, AlgorithmIdentifier vidHashAlg, AlgorithmIdentifier vidEncAlg,
            IssuerAndSerialNumber recipient, ASN1OctetString encryptedVID) {
        this.version = version;
        this.vidHashAlg = vidHashAlg;
        this.vidEncAlg = vidEncAlg;
        this.recipient = recipient;
        this.encryptedVID = encryptedVID;
    }

    public DERInteger getVersion() {
        return version;
    }

    public AlgorithmIdentifier getVidHashAlg() {
        return vidHashAlg;
    }

    public AlgorithmIdentifier getVidEncAlg() {
        return vidEncAlg;
    }

    public IssuerAndSerialNumber getRecipient() {
        return recipient;
    }

    public ASN1OctetString getEncryptedVID() {
        return encryptedVID;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Leaving out a null version keeps the encoding parseable, because getInstance looks for
        // the version only by its type at index 0.
        if (version != null)
            v.add(version);
        v.add(vidHashAlg);
        v.add(vidEncAlg);
        v.add(recipient);
        v.add(encryptedVID);
        return new DERSequence(v);
    }
}
