/*
 * Accumulates attribute type-and-value pairs for the regInfo field of a CertReqMsg. Callers add
 * entries with addAttribute, addHSM or addVID, check size to skip an empty result, and take the
 * sequence that generate builds from everything added so far; reset starts a new list. addVID
 * derives an identifier from a string and 20 random bytes by two SHA-256 passes, then RSA-encrypts
 * it together with those bytes under the given certificate.
 */
package com.sg.welleza.api.cmp2.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.asn1.vid.EncryptContent;
import com.ellazo.security.asn1.vid.EncryptedVID;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.SecureRandom;

public class RegInfoBuilder {

    /**
     * This is the pkip arc; id_regInfo extends it with .2, and the asciiPairs and certReq types
     * extend that with .1 and .2.
     */
    static final String id_pkip = "1.3.6.1.5.5.7.5";
    static final String id_pkix = "1.3.6.1.5.5.7";
    static final String id_regInfo = id_pkip+".2";
    static final DERObjectIdentifier id_asciiPairs = new DERObjectIdentifier(id_regInfo+".1");
    static final DERObjectIdentifier id_certReq = new DERObjectIdentifier(id_regInfo+".2");
    static final DERObjectIdentifier id_EncryptedVID = new DERObjectIdentifier("1.2.410.200004.10.1.1.2");
    static final DERObjectIdentifier id_kisa_HSM = new DERObjectIdentifier("1.2.410.200004.10.1.2");

    /**
     * Holds entries in the order they were added; generate and size both read it.
     */
    private ASN1EncodableVector v = new ASN1EncodableVector();

    public void addAttribute(DERObjectIdentifier attrType, ASN1Encodable attrValue) {
        v.add ( new AttributeTypeAndValue(attrType, attrValue) );
    }

    /**
     * The attribute value is DER NULL, so only the type is meaningful.
     */
    public void addHSM() {
        addAttribute(id_kisa_HSM, new DERNull());
    }

    public void addVID(UserInfo userInfo, SGCertificate encCert, String RRN) throws SGCryptoException {

        // Each call draws 20 new random bytes and hands them to userInfo.setRandom, so h1, the VID
        // and the ciphertext differ between calls for the same identifier.
        byte[] u = new byte[20];
        new SecureRandom().nextBytes(u);
        userInfo.setRandom(u);

        //RPA 1. HashContent 의 DER-encoding 에 SHA-256 적용하여 h1 값 계산
        //h1 = SHA-256(DER encoding of HashContent)
        HashContent hashContent =  new HashContent(new DERPrintableString(RRN), new DERBitString(u));
        SGMessageDigest digest = new SGMessageDigest("SHA-256");
        digest.update(hashContent.getDEREncoded());
        byte[] h1 = digest.digest();

        //RPA 2. h1에 SHA-256 적용하여 VID 값 계산
        //VID = SHA-256(h1)
        digest.reset();
        digest.update(h1);
        byte[] vid = digest.digest();

        //RPA 3. EncryptContent 를 DER 인코딩한 값을 encCert 에 들어있는 사용자 공개키로 암호화하여 C 생성
        VID vidItem = new VID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid));
        EncryptContent  encryptContent  = new EncryptContent(vidItem, new DERBitString(u));
        SGRsaCipher  cipher = null;
        cipher = new SGRsaCipher();
        cipher.init(encCert);
        byte[] ciphered = cipher.doFinal(encryptContent.getDEREncoded());

        EncryptedVID encVID = null;
        // The EncryptedVID records SHA-256 as the hash and rsaEncryption as the cipher, and names
        // the encrypting certificate by an IssuerAndSerialNumber built from its subject DN and
        // serial number; the first field is null.
        encVID = new EncryptedVID(null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
            new IssuerAndSerialNumber(new X509Name(true, encCert.getSubjectDN()),encCert.getX509Certificate().getSerialNumber()), new DEROctetString(ciphered));

        // Each addVID call adds another entry, so calling it twice yields two EncryptedVID
        // attributes.
        addAttribute(id_EncryptedVID, encVID);
    }

    /**
     * An empty builder gives an empty sequence, which IR and KUR avoid by checking size first.
     */
    public DERSequence generate() {
        return new DERSequence(v);
    }

    public void reset() {
        v = new ASN1EncodableVector();
    }

    public int size() {
        return v.size();
    }
}
