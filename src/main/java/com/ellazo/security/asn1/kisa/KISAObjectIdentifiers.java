/*
 * Adds OID constants to the BouncyCastle KISA identifiers by extending that interface, so one name
 * reaches both sets. Each constant is built once from its dotted string when the interface is
 * initialised.
 */
package com.ellazo.security.asn1.kisa;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * KISA object identifiers: those of BouncyCastle (id_seedCBC) plus the identification data, VID
 * and randomNum of the NPKI certificate and key profiles, and the key types of the biometric key
 * protection (the arc 1.2.410.200004.1.101 that PKCS8Util decrypts as PBEwithSHA1andSEED-CBC).
 */
public interface KISAObjectIdentifiers extends org.bouncycastle.asn1.kisa.KISAObjectIdentifiers {
    /** identifyData, the otherName of the subjectAltName */
    static final ASN1ObjectIdentifier id_kisa_identifyData = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    /**
     * The type of the userInfo entry in IdentityData that holds the VID; it sits one arc below
     * id_kisa_identifyData.
     */
    static final ASN1ObjectIdentifier id_VID = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1");
    /** the VID random kept as an attribute of the private key */
    static final ASN1ObjectIdentifier id_randomNum = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    /** key protection types: password and biometrics */
    static final ASN1ObjectIdentifier id_PIN = new ASN1ObjectIdentifier("1.2.410.200004.1.101.1");
    /**
     * The biometric types follow id_PIN in the same arc, numbered 2 to 8; as interface fields they
     * are all implicitly public, static and final.
     */
    static final ASN1ObjectIdentifier id_FingerPrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.2");
    static final ASN1ObjectIdentifier id_FacePrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.3");
    static final ASN1ObjectIdentifier id_VoicePrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.4");
    static final ASN1ObjectIdentifier id_EyePrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.5");
    static final ASN1ObjectIdentifier id_IrisPrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.6");
    static final ASN1ObjectIdentifier id_HandPrint = new ASN1ObjectIdentifier("1.2.410.200004.1.101.7");
    static final ASN1ObjectIdentifier id_ActofSign = new ASN1ObjectIdentifier("1.2.410.200004.1.101.8");
}
