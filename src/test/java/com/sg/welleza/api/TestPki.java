/*
 * Test fixture for building RSA keys, NPKI-style certificates, VIDs and CRLs with the SG API and
 * Bouncy Castle ASN.1 classes. The CA key pair, the user key pair and the user certificate are
 * made lazily and cached in static fields, so every test in the same JVM shares them. Because
 * userCertificate is signed with ca() and holds user()'s public key, a test can pair it with
 * userKey, which wraps the same private key. The certificate overloads narrow down to
 * IssuingCa.certificate. They differ only in which extension generator they pass and whether they
 * add a VID.
 */
package com.sg.welleza.api;

import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.VID;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.standin.IssuingCa;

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
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Test helper: RSA keys made with the SG API and NPKI-style certificates (policy, key usage,
 * KISA VID in the subjectAltName), made as the stand-in CAs make theirs.
 */
public final class TestPki {
    /**
     * Re-exported from IssuingCa so tests can compare against the policy that the issued
     * certificates carry.
     */
    public static final String POLICY = IssuingCa.POLICY;

    static {
        // Every public method below calls SGAPI.init again as well, so each helper does the same
        // setup whether or not this block has run.
        SGAPI.init();
    }

    /**
     * IDN and RANDOM are the inputs of the VID in userCertificate, and RANDOM is also what userKey
     * stores. A test that reads the random back out of the key can therefore check it against the
     * certificate's VID.
     */
    public static final String IDN = "8001011234567";
    public static final String PASSWORD = "user-pw-1";
    public static final byte[] RANDOM = "0123456789abcdefghij".getBytes();

    /**
     * These are cached after first use and never reset. The synchronized getters ensure only one
     * pair or certificate is ever made per JVM.
     */
    private static SGKeyPair ca;
    private static SGKeyPair user;
    private static byte[] userCert;

    private TestPki() {
    }

    /** The test CA's key pair. */
    public static synchronized SGKeyPair ca() {
        SGAPI.init();
        // The pair is created on the first call only, so the key that signs userCertificate is
        // always the one returned here.
        if (ca == null)
            ca = keyPair();
        return ca;
    }

    /** The user's key pair (RAW private key). */
    public static synchronized SGKeyPair user() {
        SGAPI.init();
        if (user == null)
            user = keyPair();
        return user;
    }

    /** The user's certificate (with a VID of IDN and RANDOM), DER. */
    public static synchronized byte[] userCertificate() throws Exception {
        SGAPI.init();
        // Serial 7, issued by the test CA, carrying a VID of IDN and RANDOM. The same array is
        // returned on every later call.
        if (userCert == null)
            userCert = certificate("CN=hong,OU=personal,O=yessign,C=kr", "CN=Test CA,O=yessign,C=kr",
                    user().getPublic(), ca().getPrivate(), 7, "Hong Gildong", IDN, RANDOM);
        return userCert;
    }

    /** The user's private key in its NPKI form (encrypted with PASSWORD, holding RANDOM), DER. */
    public static byte[] userKey() {
        SGAPI.init();
        // This is not cached: a fresh encrypted key is built on each call. It still wraps user()'s
        // private key, so it matches the public key in userCertificate.
        return new com.sg.welleza.api.key.SGPrivateKeyGenerator(user().getPrivate().getPrivateKey())
                .generate(PASSWORD, RANDOM).getEncoded();
    }

    public static SGKeyPair keyPair() {
        SGAPI.init();
        // Each call returns a new 1024-bit pair from a new SecureRandom. Unlike ca() and user(),
        // nothing is kept.
        return SGKeyPairGenerator.getInstance(0).initialize(0, 1024, new SecureRandom()).generateKeyPair();
    }

    /** The double SHA-256 VID of idn and random. */
    public static byte[] vid(String idn, byte[] random) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // First hash: SHA-256 over the DER of HashContent(idn as PrintableString, random as BIT
        // STRING).
        byte[] h = md.digest(new HashContent(new DERPrintableString(idn), new DERBitString(random)).getDEREncoded());
        // Second hash: digest() has already reset md, so this hashes the 32-byte first result on
        // its own, giving the double hash.
        return md.digest(h);
    }

    /**
     * A certificate of subject for pub, issued by issuer and signed with issuerKey; with a VID
     * when idn is given. Names are written "cn=...,c=..." and encoded from c= down, as CAs do.
     */
    public static byte[] certificate(String subject, String issuer, PublicKey pub, SGPrivateKey issuerKey,
            long serial, String realName, String idn, byte[] random) throws Exception {
        // A null idn means no VID; random is then never read. Otherwise the VID names SHA-256 and
        // holds the double hash from vid().
        return certificate(subject, issuer, pub, issuerKey, serial, realName,
                idn == null ? null : new VID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                        new DEROctetString(vid(idn, random))));
    }

    /** A certificate as above, holding the given VID (none when null). */
    public static byte[] certificate(String subject, String issuer, PublicKey pub, SGPrivateKey issuerKey,
            long serial, String realName, VID vidValue) throws Exception {
        return IssuingCa.certificate(subject, issuer, pub, issuerKey, serial, realName, vidValue, IssuingCa.keyUsage());
    }

    /**
     * A certificate as above; with the issuer's public key it names it (authorityKeyIdentifier);
     * a CA certificate may sign certificates and CRLs; extKeyUsage (such as OCSP signing) is added
     * when given.
     */
    public static byte[] certificate(String subject, String issuer, PublicKey pub, SGPrivateKey issuerKey,
            PublicKey issuerPub, long serial, String realName, VID vidValue, boolean ca, String extKeyUsage)
            throws Exception {
        // A CA certificate starts from an empty generator so that its own key usage replaces the
        // end-entity one. A non-CA certificate starts from IssuingCa's defaults.
        X509ExtensionsGenerator ext = ca ? new X509ExtensionsGenerator() : IssuingCa.keyUsage();
        if (ca) {
            // Both CA extensions are critical: key usage limited to certificate and CRL signing,
            // and basicConstraints with cA true.
            ext.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            ext.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        }
        if (extKeyUsage != null)
            ext.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId(extKeyUsage)));
        // The keyIdentifier is SHA-1 over the subjectPublicKey bit-string contents of the issuer
        // key's SubjectPublicKeyInfo, not over the whole SPKI encoding.
        ext.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(
                MessageDigest.getInstance("SHA-1").digest(SubjectPublicKeyInfo.getInstance(
                        ASN1Object.fromByteArray(issuerPub.getEncoded())).getPublicKeyData().getBytes())));
        return IssuingCa.certificate(subject, issuer, pub, issuerKey, serial, realName, vidValue, ext);
    }

    /** A CRL of the issuer listing the revoked serial numbers, signed with issuerKey. */
    public static byte[] crl(String issuer, SGPrivateKey issuerKey, java.util.List revoked) throws Exception {
        org.bouncycastle.asn1.x509.V2TBSCertListGenerator tbs = new org.bouncycastle.asn1.x509.V2TBSCertListGenerator();
        // The one AlgorithmIdentifier goes both into the TBS and into the outer CertificateList,
        // so the two always match.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        tbs.setSignature(sigAlg);
        // The true flag reverses the name order, so "cn=...,c=kr" is encoded from c= down, as in
        // the certificates.
        tbs.setIssuer(new X509Name(true, issuer));
        // thisUpdate is an hour ago and nextUpdate a day ahead, so the CRL counts as current when
        // the tests check it right away.
        tbs.setThisUpdate(new org.bouncycastle.asn1.DERUTCTime(new Date(System.currentTimeMillis() - 3600000L)));
        tbs.setNextUpdate(new org.bouncycastle.asn1.DERUTCTime(new Date(System.currentTimeMillis() + 86400000L)));
        // Every element must be a BigInteger, or the cast throws. Each entry is dated one minute
        // ago with reason code 1, which is keyCompromise in the X.509 CRLReason list. An empty
        // list gives a CRL with no entries.
        for (int i = 0; i < revoked.size(); i++)
            tbs.addCRLEntry(new DERInteger((BigInteger) revoked.get(i)),
                    new org.bouncycastle.asn1.DERUTCTime(new Date(System.currentTimeMillis() - 60000L)), 1);
        // The TBS is encoded once. The same bytes are both signed and parsed back into the
        // sequence, so the signature covers exactly what is sent.
        byte[] tbsDer = tbs.generateTBSCertList().getDEREncoded();
        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(issuerKey);
        // Builds CertificateList ::= SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue
        // BIT STRING }.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(ASN1Object.fromByteArray(tbsDer));
        v.add(sigAlg);
        v.add(new DERBitString(signer.sign(tbsDer)));
        return new DERSequence(v).getDEREncoded();
    }
}
