/*
 * Builds and parses PKCS#7 messages as DER byte arrays: SignedData, EnvelopedData and
 * SignedAndEnvelopedData, using KSPkcs1 for RSA signing and key transport and KSSeed for CBC
 * content encryption. Each encoding method builds one ASN.1 element by concatenating its children
 * with System.arraycopy and wrapping the result with KSDer SEQUENCE, SET or context-specific
 * helpers; the public Encode* methods put a content-type OID in front. The instance fields
 * contentKey and IV carry state between steps: RecipientInfo creates the key,
 * ContentEncryptionAlgorithmIdentifier creates the IV, and EncryptedContent and EncryptedDigestEx
 * read both, so the call order inside each builder matters. The static digestVariant is shared by
 * every instance. The d* methods walk an encoded message by offset, return how many bytes they
 * consumed, need setPrivateKey to have been called, and leave the recovered plaintext in
 * mDecrypted.
 */
package com.selvetra.ks;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class KSPkcs7 implements Serializable {
    private byte[] rawData;

    /**
     * Holder for DER helpers; some builders call the wrapping operations through this instance,
     * others through the KSDer class name.
     */
    public KSDer der;

    /**
     * Values of digestVariant; they choose which digest OID DigestAlgorithmIdentifiers and
     * SignerInfo write.
     */
    static final int SHA1_VARIANT = 0x1;
    static final int SHA2_VARIANT = 0x2;

    public KSPkcs7() {
        der = new KSDer();
    }

    /**
     * Filled from KSPkcs8Util by the password-taking encoders after they decrypt the key;
     * GetPrivateKeyInfo throws until one of them has run.
     */
    KSPrivateKeyInfo privateKeyInfo;
    /**
     * Used only on the decoding path: set by setPrivateKey and read by dEncryptedKey, which throws
     * while it is still null.
     */
    private KSPkcs1PrivateKey privateKey = null;
    /**
     * Symmetric key shared between steps: EncryptedKey or dEncryptedKey sets it, and
     * EncryptedContent, EncryptedDigestEx and dEncryptedContent use it together with IV.
     */
    private byte[] contentKey = null;
    private byte[] IV = null;

    /**
     * Static, so it is one value for all instances: a variant set through one object decides the
     * digest OIDs in the next SignedData built by any other object.
     */
    static int digestVariant = SHA2_VARIANT;
    /**
     * Any nonzero value makes SignedData embed the signer certificate; OmitCert and AddCert toggle
     * it.
     */
    int includeCert = 1;

    public void AddCert() {
        includeCert = 1;
    }

    /**
     * Draws a fresh IR-byte IV, keeps it in the IV field, and returns SEQUENCE { algorithm OID,
     * OCTET STRING IV }. Each call replaces IV, so it must run before the EncryptedContent call of
     * the same message, as EncryptedContentInfo does.
     */
    public byte[] ContentEncryptionAlgorithmIdentifier() {
        byte[] pbeWithSHA1AndSEEDOid = KSOid.pbeWithSHA1AndSEED;

        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(KSX501Name.decodeString(""));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        IV = random.generateSeed(IR);

        byte[] paramOctets = KSDer.OCTETSTRING(IV);

        //--- total
        byte[] data = new byte[pbeWithSHA1AndSEEDOid.length + paramOctets.length];
        int p = 0;
        System.arraycopy(pbeWithSHA1AndSEEDOid, 0, data, p, pbeWithSHA1AndSEEDOid.length);
        p += pbeWithSHA1AndSEEDOid.length;
        System.arraycopy(paramOctets, 0, data, p, paramOctets.length);
        p += paramOctets.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Returns SEQUENCE { data OID, [0] OCTET STRING Content }, the inner content of a SignedData.
     */
    public byte[] ContentInfo(byte[] Content) {
        byte[] pkcs7DataOid = KSOid.pkcs7Data;
        byte[] content = KSDer.CONTEXTSPECIFIC(KSDer.OCTETSTRING(Content),
                (byte) 0);

        //--- total
        byte[] data = new byte[pkcs7DataOid.length + content.length];
        int p = 0;
        System.arraycopy(pkcs7DataOid, 0, data, p, pkcs7DataOid.length);
        p += pkcs7DataOid.length;
        System.arraycopy(content, 0, data, p, content.length);
        p += content.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Builds the SET by hand: tag 0x31 followed by a single length byte, so it holds only while
     * the OID encoding is shorter than 128 bytes. For an identifier of 15 bytes the result is 17
     * bytes, beginning 0x31 0x0f.
     */
    public byte[] DigestAlgorithmIdentifiers() {
        byte[] shaNS;

        if (digestVariant == SHA2_VARIANT) {
            shaNS = KSOid.digestAlgorithmSha2;
        } else { // SHA1_VARIANT
            shaNS = KSOid.digestAlgorithmSha1;
        }

        byte[] data = new byte[shaNS.length + 2];
        data[0] = 0x31;
        data[1] = (byte) shaNS.length;
        System.arraycopy(shaNS, 0, data, 2, shaNS.length);
        return data;
    }

    /**
     * Checks both inputs for null, then returns SEQUENCE { envelopedData OID, [0] EnvelopedData },
     * encrypting signedData under a new content key for the holder of certificate.
     */
    public byte[] EncodeEnvelopedData(byte[] signedData, byte[] certificate)
            throws KSException {
        if (signedData == null)
            throw new KSException(KSTdes.decodeString(""));
        if (certificate == null)
            throw new KSException(KSX501Name.decodeString(""));

        //--- Content
        byte[] pkcs7EnvelopedDataOid = KSOid.pkcs7EnvelopedData;
        byte[] content = KSDer.CONTEXTSPECIFIC(EnvelopedData(signedData,
                certificate), (byte) 0);

        //--- total
        byte[] data = new byte[pkcs7EnvelopedDataOid.length + content.length];
        int p = 0;
        System.arraycopy(pkcs7EnvelopedDataOid, 0, data, p,
                pkcs7EnvelopedDataOid.length);
        p += pkcs7EnvelopedDataOid.length;
        System.arraycopy(content, 0, data, p, content.length);
        p += content.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Checks all four inputs for null, then wraps SignedAndEnvelopedData in SEQUENCE {
     * signedAndEnvelopedData OID, [0] ... }. The privateKey parameter is raw key bytes and shadows
     * the field of the same name.
     */
    public byte[] EncodeSignedAndEnvelopedData(byte[] signedData,
            byte[] certificate, byte[] privateKey, byte[] EnvelopedCertificate)
            throws KSException {
        if (signedData == null)
            throw new KSException(KSTdes.decodeString(""));
        if (certificate == null)
            throw new KSException(KSX501Name.decodeString(""));
        if (privateKey == null)
            throw new KSException(KSTdes.decodeString(""));
        if (EnvelopedCertificate == null)
            throw new KSException(KSX501Name.decodeString(""));

        //--- Content
        byte[] pkcs7SignedAndEnvelopedDataOid = KSOid.pkcs7SignedAndEnvelopedData;
        byte[] data = SignedAndEnvelopedData(signedData, certificate,
                privateKey, EnvelopedCertificate);
        byte[] content = der.CONTEXTSPECIFIC(data, (byte) 0);

        //--- total
        data = new byte[pkcs7SignedAndEnvelopedDataOid.length + content.length];
        int p = 0;
        System.arraycopy(pkcs7SignedAndEnvelopedDataOid, 0, data, p,
                pkcs7SignedAndEnvelopedDataOid.length);
        p += pkcs7SignedAndEnvelopedDataOid.length;
        System.arraycopy(content, 0, data, p, content.length);
        p += content.length;

        return der.SEQUENCE(data);
    }

    /**
     * Decrypts EncryptedKey with password p, appends the Base64 form of the key info's random
     * value to signedData, and signs and envelopes the combined bytes.
     */
    public byte[] EncodeSignedAndEnvelopedDataForKCP(byte[] signedData,
            byte[] certificate, byte[] EncryptedKey, String p,
            byte[] EnvelopedCertificate) throws KSException {
        if (signedData == null)
            throw new KSException(KSX501Name.decodeString(""));
        if (certificate == null)
            throw new KSException(KSTdes.decodeString(""));
        if (EncryptedKey == null)
            throw new KSException(KSX501Name.decodeString(""));
        if (p == null)
            throw new KSException(KSTdes.decodeString(""));
        if (EnvelopedCertificate == null)
            throw new KSException(KSX501Name.decodeString(""));

        // SignedAndEnvelopedData always writes SHA2 OIDs, but this static assignment persists and
        // also affects later SignedData calls on any instance.
        digestVariant = SHA2_VARIANT;

        KSPkcs8Util pu = new KSPkcs8Util();
        byte[] privKey = pu.getDecryptedPrivateKey(EncryptedKey, p);

        privateKeyInfo = pu.getPrivateKeyInfo();
        // The Base64 bytes are appended after the caller's data; for example 100 bytes of
        // signedData and 24 Base64 bytes give a 124-byte signData.
        byte[] random = KSBase64.encode(privateKeyInfo.getRandom());

        byte[] signData = new byte[signedData.length + random.length];

        //--- signed data
        System.arraycopy(signedData, 0, signData, 0, signedData.length);
        //--- random
        System.arraycopy(random, 0, signData, signedData.length, random.length);

        //--- Content
        byte[] data = SignedAndEnvelopedData(signData, certificate, privKey,
                EnvelopedCertificate);

        // Returns the bare SignedAndEnvelopedData SEQUENCE, without the outer content-type wrapper
        // that EncodeSignedAndEnvelopedData adds.
        return data;
    }

    /**
     * Expects privateKey to hold already-decrypted key bytes for KSPkcs1PrivateKey; returns
     * SEQUENCE { signedData OID, [0] SignedData }.
     */
    public byte[] EncodeSingedData(byte[] plainText, byte[] certificate,
            byte[] privateKey) throws KSException {
        //--- Content
        byte[] sigDataOid = KSOid.pkcs7SignedData;
        byte[] content = KSDer.CONTEXTSPECIFIC(SignedData(plainText,
                certificate, privateKey), (byte) 0);

        //--- total
        byte[] data = new byte[sigDataOid.length + content.length];
        int p = 0;
        System.arraycopy(sigDataOid, 0, data, p, sigDataOid.length);
        p += sigDataOid.length;
        System.arraycopy(content, 0, data, p, content.length);
        p += content.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Password overload: checks inputs, decrypts the PKCS#8 key, keeps its info for
     * GetPrivateKeyInfo, picks the digest variant from the certificate, then delegates to the
     * three-argument form.
     */
    public byte[] EncodeSingedData(byte[] plainText, byte[] certificate,
            byte[] privateKey, String password) throws KSException {
        byte[] p = password.getBytes();

        if (plainText == null)
            throw new KSException(KSTdes.decodeString(""));
        if (certificate == null)
            throw new KSException(KSX501Name.decodeString(""));
        if (privateKey == null)
            throw new KSException(KSTdes.decodeString(""));

        KSPkcs8Util pu = new KSPkcs8Util();
        byte[] DecrPrivateKey = pu.getDecryptedPrivateKey(privateKey, p);

        privateKeyInfo = pu.getPrivateKeyInfo();

        //--- Certificate
        KSX509 x509 = new KSX509();
        x509.CerificateStructure(certificate);
        // The choice depends only on the length of the parsed public key array: a 270-byte key
        // selects SHA2_VARIANT, while a 140-byte key does not exceed the bound and selects
        // SHA1_VARIANT.
        digestVariant = x509.publicKey.length > 140 ? SHA2_VARIANT : SHA1_VARIANT;

        return EncodeSingedData(plainText, certificate, DecrPrivateKey);
    }

    /**
     * Pads to a multiple of IR by adding n bytes of value n, where n is 1 to 16 and a full block
     * is added when the input is already aligned. For example, 20 bytes get 12 bytes of 0x0c (32
     * total), and 32 bytes get 16 bytes of 0x10 (48 total). IV and contentKey must already be set.
     */
    public byte[] EncryptedContent(byte[] Content) throws KSException {
        //--- padding
        int nPaddingLength = IR - (Content.length % IR);
        byte[] Padded = new byte[Content.length + nPaddingLength];
        byte uPaddingLength = (byte) nPaddingLength;

        System.arraycopy(Content, 0, Padded, 0, Content.length);
        for (int i = Content.length; i < Padded.length; i++)
            Padded[i] = (byte) uPaddingLength;

        //--- encryption
        KSSeed seed = new KSSeed();
        byte[] EncryptedContent = seed.CBCEncrypt(Padded, IV, contentKey);

        //--- cleansing
        KSUtil.removeBytes(Padded);
        // The ciphertext is returned inside a context-specific [0] wrapper, which is the
        // EncryptedContent field of EncryptedContentInfo.
        return KSDer.CONTEXTSPECIFIC0(EncryptedContent, (byte) 0);
    }

    /**
     * Calls ContentEncryptionAlgorithmIdentifier before EncryptedContent so that the fresh IV it
     * stores is the one used to encrypt. Returns SEQUENCE { data OID, algorithm, [0] ciphertext }.
     */
    public byte[] EncryptedContentInfo(byte[] Content) throws KSException {
        byte[] dataOid = KSOid.pkcs7Data;
        byte[] alg = ContentEncryptionAlgorithmIdentifier();
        byte[] content = EncryptedContent(Content);

        //--- total
        byte[] data = new byte[dataOid.length + alg.length + content.length];
        int p = 0;
        System.arraycopy(dataOid, 0, data, p, dataOid.length);
        p += dataOid.length;
        System.arraycopy(alg, 0, data, p, alg.length);
        p += alg.length;
        System.arraycopy(content, 0, data, p, content.length);
        p += content.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Signs the given bytes with RSASSA-PKCS1-v1_5 under the parsed key and returns the signature
     * as an OCTET STRING; SignerInfo passes the content itself here.
     */
    public byte[] EncryptedDigest(byte[] Digest, byte[] PrivateKey)
            throws KSException {
        KSPkcs1PrivateKey pk = new KSPkcs1PrivateKey(PrivateKey);
        return KSDer.OCTETSTRING(new KSPkcs1().RsassaPkcs1V15Sign(pk, Digest));
    }

    /**
     * Signs the bytes, then encrypts the signature with the current contentKey and IV, so
     * RecipientInfos and EncryptedContentInfo must have run first, as they do in
     * SignedAndEnvelopedData.
     */
    public byte[] EncryptedDigestEx(byte[] Digest, byte[] PrivateKey)
            throws KSException {
        KSPkcs1PrivateKey pk = new KSPkcs1PrivateKey(PrivateKey);
        byte[] sig = new KSPkcs1().RsassaPkcs1V15Sign(pk, Digest);
        byte[] data = EncryptedContent(sig);
        // Only the tag byte is replaced; the length bytes written by the context-specific wrapper
        // are kept.
        data[0] = 0x04; // retag as OCTET STRING

        return data;
    }

    /**
     * Creates a new 16-byte content key, stores it in contentKey, and returns it RSA-encrypted
     * with the certificate's public key as an OCTET STRING. Each call replaces the key, so it must
     * come before any content is encrypted for the same message.
     */
    public byte[] EncryptedKey(byte[] Certificate) {
        //--- contentKey
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(KSX501Name.decodeString(""));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        contentKey = random.generateSeed(16);

        // --- Public Key
        KSPkcs1PublicKey pubKey = new KSX509Util(Certificate).getPkcs1PublicKey();

        // --- encryption
        byte[] enc = new KSPkcs1().RsaesPkcs1V15Encrypt(pubKey, contentKey);
        return KSDer.OCTETSTRING(enc);
    }

    /**
     * Builds SEQUENCE { version 0, RecipientInfos, EncryptedContentInfo }. RecipientInfos comes
     * first because it creates the contentKey that EncryptedContentInfo encrypts with.
     */
    public byte[] EnvelopedData(byte[] Content, byte[] Certificate)
            throws KSException {
        byte[] version = Version(0);
        byte[] recipientInfos = RecipientInfos(Certificate);
        byte[] encryptedContentInfo = EncryptedContentInfo(Content);

        //--- total
        byte[] data = new byte[version.length + recipientInfos.length +
                encryptedContentInfo.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(recipientInfos, 0, data, p, recipientInfos.length);
        p += recipientInfos.length;
        System.arraycopy(encryptedContentInfo, 0, data, p, encryptedContentInfo.length);
        p += encryptedContentInfo.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Available only after a password-taking encoder has decrypted a key on this instance;
     * otherwise it throws.
     */
    public KSPrivateKeyInfo GetPrivateKeyInfo() throws KSException {
        if (privateKeyInfo == null)
            throw new KSException(KSX501Name.decodeString(""));

        return privateKeyInfo;
    }

    /**
     * Takes the issuer name and serial number DER from the certificate and returns them as one
     * SEQUENCE that identifies the certificate in recipient and signer infos.
     */
    public byte[] IssuerAndSerialNumber(byte[] Certificate) {
        KSX509Util cert = new KSX509Util(Certificate);
        byte[] issuer = cert.getIssuerDer();
        byte[] serialNo = cert.getSerialNumberDer();

        //--- total
        byte[] data = new byte[issuer.length + serialNo.length];
        int p = 0;
        System.arraycopy(issuer, 0, data, p, issuer.length);
        p += issuer.length;
        System.arraycopy(serialNo, 0, data, p, serialNo.length);
        p += serialNo.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Makes later SignedData calls leave out the certificates [0] field; SignedAndEnvelopedData
     * ignores this flag.
     */
    public void OmitCert() {
        includeCert = 0;
    }

    /**
     * Returns SEQUENCE { version 0, issuerAndSerialNumber, RSA OID, encryptedKey }; as a side
     * effect it generates and stores a new contentKey.
     */
    public byte[] RecipientInfo(byte[] Certificate) {
        byte[] version = Version(0);
        byte[] issuerAndSerialNumber = IssuerAndSerialNumber(Certificate);
        byte[] pkcs1EncryptionOid = KSOid.RSAEncryption;
        byte[] encryptedKey = EncryptedKey(Certificate);

        //--- total
        byte[] data = new byte[version.length + issuerAndSerialNumber.length
                + pkcs1EncryptionOid.length + encryptedKey.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(issuerAndSerialNumber, 0, data, p, issuerAndSerialNumber.length);
        p += issuerAndSerialNumber.length;
        System.arraycopy(pkcs1EncryptionOid, 0, data, p, pkcs1EncryptionOid.length);
        p += pkcs1EncryptionOid.length;
        System.arraycopy(encryptedKey, 0, data, p, encryptedKey.length);
        p += encryptedKey.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Wraps a single RecipientInfo in a SET; only one recipient is supported.
     */
    public byte[] RecipientInfos(byte[] Certificate) {
        byte[] recipientInfo = RecipientInfo(Certificate);
        return KSDer.SET(recipientInfo);
    }


    /**
     * Builds SEQUENCE { version 1, RecipientInfos, SHA2 digest set, EncryptedContentInfo, [0]
     * certificate, SignerInfos }. EnvelopedCertificate is the recipient's certificate used for key
     * transport, and Certificate is the signer's. The certificate is always included.
     */
    public byte[] SignedAndEnvelopedData(byte[] Content, byte[] Certificate,
            byte[] privateKey, byte[] EnvelopedCertificate)
            throws KSException {
        //--- data
        byte[] version = Version();
        byte[] recipientInfos = RecipientInfos(EnvelopedCertificate);
        byte[] digestAlgorithms = der.SET(KSOid.digestAlgorithmSha2);
        byte[] encryptedContentInfo = EncryptedContentInfo(Content);
        byte[] certificates = der.CONTEXTSPECIFIC(Certificate, (byte) 0);
        // Must follow RecipientInfos and EncryptedContentInfo, because the encrypted digest reuses
        // the contentKey and IV they just set.
        byte[] signerInfos = SignerInfosEx(Content, Certificate, privateKey);

        //--- total
        byte[] data = new byte[version.length + recipientInfos.length
                + digestAlgorithms.length + encryptedContentInfo.length
                + certificates.length + signerInfos.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(recipientInfos, 0, data, p, recipientInfos.length);
        p += recipientInfos.length;
        System.arraycopy(digestAlgorithms, 0, data, p, digestAlgorithms.length);
        p += digestAlgorithms.length;
        System.arraycopy(encryptedContentInfo, 0, data, p, encryptedContentInfo.length);
        p += encryptedContentInfo.length;
        System.arraycopy(certificates, 0, data, p, certificates.length);
        p += certificates.length;
        System.arraycopy(signerInfos, 0, data, p, signerInfos.length);
        p += signerInfos.length;

        return der.SEQUENCE(data);
    }

    /**
     * Builds SEQUENCE { version 1, digest algorithms, ContentInfo, optional [0] certificate,
     * SignerInfos }.
     */
    public byte[] SignedData(byte[] Content, byte[] Certificate, byte[] privateKey)
            throws KSException {
        //--- data
        byte[] version = Version();
        byte[] digestAlgorithms = DigestAlgorithmIdentifiers();
        byte[] contentInfo = ContentInfo(Content);
        byte[] certificates = null;
        // v is both the length of the certificates element and the flag for whether it is present;
        // 0 means omitted.
        int v = 0;

        if (includeCert != 0) {
            certificates = der.CONTEXTSPECIFIC(Certificate, (byte) 0);
            v = certificates.length;
        }

        byte[] signerInfos = SignerInfos(Content, Certificate, privateKey);

        //--- total
        byte[] data = new byte[version.length + digestAlgorithms.length + contentInfo.length
                + v + signerInfos.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(digestAlgorithms, 0, data, p, digestAlgorithms.length);
        p += digestAlgorithms.length;
        System.arraycopy(contentInfo, 0, data, p, contentInfo.length);
        p += contentInfo.length;

        //--- certificates
        if (v != 0) {
            System.arraycopy(certificates, 0, data, p, certificates.length);
            p += v;
        }

        System.arraycopy(signerInfos, 0, data, p, signerInfos.length);
        p += signerInfos.length;

        return der.SEQUENCE(data);
    }

    /**
     * Builds SEQUENCE { version 1, issuerAndSerialNumber, digest OID chosen by digestVariant, RSA
     * OID, signature over plainText }, with no authenticated attributes.
     */
    public byte[] SignerInfo(byte[] plainText, byte[] certificate,
            byte[] privateKey) throws KSException {
        //--- data
        byte[] version = Version();
        byte[] issuerAndSerialNumber = IssuerAndSerialNumber(certificate);
        byte[] digest;
        if (digestVariant == SHA2_VARIANT)
            digest = KSOid.digestAlgorithmSha2;
        else // SHA1_VARIANT
            digest = KSOid.digestAlgorithmSha1;
        byte[] encryption = KSOid.RSAEncryption;
        byte[] encryptedDigest = EncryptedDigest(plainText, privateKey);

        //--- total
        byte[] data = new byte[version.length + issuerAndSerialNumber.length
                + digest.length + encryption.length + encryptedDigest.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(issuerAndSerialNumber, 0, data, p, issuerAndSerialNumber.length);
        p += issuerAndSerialNumber.length;
        System.arraycopy(digest, 0, data, p, digest.length);
        p += digest.length;
        System.arraycopy(encryption, 0, data, p, encryption.length);
        p += encryption.length;
        System.arraycopy(encryptedDigest, 0, data, p, encryptedDigest.length);
        p += encryptedDigest.length;

        return KSDer.SEQUENCE(data);
    }

    /**
     * Variant for SignedAndEnvelopedData: signs the authenticated attributes (content type,
     * signing time, content digest) rather than the content, and encrypts the signature with the
     * content key.
     */
    public byte[] SignerInfoEx(byte[] plainText, byte[] certificate,
            byte[] privateKey) throws KSException {
        //--- data
        byte[] version = Version();
        byte[] issuerAndSerialNumber = IssuerAndSerialNumber(certificate);
        byte[] digest = KSOid.digestAlgorithmSha2;
        byte[] attributes = getAttributes(plainText);
        byte[] encryption = KSOid.RSAEncryption;
        byte[] encryptedDigest = EncryptedDigestEx(attributes, privateKey);
        // The signature is computed over the attributes while they still carry the SET tag 0x31;
        // only afterwards is the tag changed to the implicit [0] 0xa0 used inside SignerInfo, so
        // these two lines must stay in this order.
        attributes[0] = (byte) (0xa0);

        //--- total
        byte[] data = new byte[version.length + issuerAndSerialNumber.length
                + digest.length + attributes.length + encryption.length
                + encryptedDigest.length];
        int p = 0;
        System.arraycopy(version, 0, data, p, version.length);
        p += version.length;
        System.arraycopy(issuerAndSerialNumber, 0, data, p, issuerAndSerialNumber.length);
        p += issuerAndSerialNumber.length;
        System.arraycopy(digest, 0, data, p, digest.length);
        p += digest.length;
        System.arraycopy(attributes, 0, data, p, attributes.length);
        p += attributes.length;
        System.arraycopy(encryption, 0, data, p, encryption.length);
        p += encryption.length;
        System.arraycopy(encryptedDigest, 0, data, p, encryptedDigest.length);
        p += encryptedDigest.length;

        return der.SEQUENCE(data);
    }

    /**
     * Wraps a single SignerInfo in a SET; there is exactly one signer.
     */
    public byte[] SignerInfos(byte[] plainText, byte[] certificate,
            byte[] privateKey) throws KSException {
        //--- total
        byte[] signerInfo = SignerInfo(plainText, certificate, privateKey);
        return KSDer.SET(signerInfo);
    }

    /**
     * Same as SignerInfos, but with the attribute-signing, encrypted-digest SignerInfoEx.
     */
    public byte[] SignerInfosEx(byte[] plainText, byte[] certificate,
            byte[] privateKey) throws KSException {
        //--- total
        byte[] signerInfo = SignerInfoEx(plainText, certificate, privateKey);
        return der.SET(signerInfo);
    }

    /**
     * Default version 1, used by SignedData, SignerInfo and SignedAndEnvelopedData.
     */
    public byte[] Version() {
        return Version(1);
    }

    /**
     * Encodes a one-byte DER INTEGER; i is cut to its low 8 bits. For example, Version(1) gives
     * {0x02, 0x01, 0x01}.
     */
    public byte[] Version(int i) {
        //--- total
        byte[] data = new byte[3];
        int p = 0;
        data[p] = (byte) 0x02; // ASN type (integer)
        p++;
        data[p] = (byte) 0x01; // size of values
        p++;
        data[p] = (byte) i; // values
        p++;

        return data;
    }


    /**
     * Reads the algorithm SEQUENCE, requires the exact expected OID bytes, and copies the OCTET
     * STRING value into IV for dEncryptedContent. Returns the number of bytes consumed from off.
     */
    public int dContentEncryptionAlgorithmIdentifier(byte[] enc, int off)
            throws KSException {
        int p = off;

        //--- algorithm
        KSDerType dt = KSDer.dSEQUENCE(enc, p);
        // Advances only past the SEQUENCE header, so the OID comparison below looks at the first
        // byte of its contents.
        p += dt.ret;

        //--- algorithm
        if (KSDer.byteCompare(enc, p, KSOid.pbeWithSHA1AndSEED, 0,
                KSOid.pbeWithSHA1AndSEED.length) != 0)
            throw new KSException(KSTdes.decodeString(""));
        p += KSOid.pbeWithSHA1AndSEED.length;

        //--- value
        dt = KSDer.dOCTETSTRING(enc, p);
        p += dt.ret;
        IV = new byte[dt.len];
        System.arraycopy(dt.dest, 0, IV, 0, dt.len);

        return p - off;
    }

    /**
     * Requires the envelopedData OID at off and returns its length as the number of bytes
     * consumed; any other content type throws.
     */
    public int dContentType(byte[] Content, int off) throws KSException {
        if (KSDer.byteCompare(Content, off, KSOid.pkcs7EnvelopedData, 0,
                KSOid.pkcs7EnvelopedData.length) != 0)
            throw new KSException(KSX501Name.decodeString(""));
        int p = off + KSOid.pkcs7EnvelopedData.length;

        return p - off;
    }

    /**
     * Plaintext recovered by dEncryptedContent with the padding removed; dEncodeEnvelopedData
     * returns it.
     */
    public byte[] mDecrypted;

    /**
     * Reverses EncodeEnvelopedData: checks the outer SEQUENCE, the content type and the [0] tag,
     * then decodes the EnvelopedData. setPrivateKey must be called first so the content key can be
     * unwrapped.
     */
    public byte[] dEncodeEnvelopedData(byte[] encData) throws KSException {
        int p = 0;

        //--- ContentInfo (SEQUENCE)
        KSDerType dt = KSDer.dSEQUENCE(encData, p);
        p += dt.ret;

        //--- Content Type (EnvelopedData)
        p += dContentType(encData, p);

        //--- EnvelopedData
        dt = KSDer.dCONTEXTSPECIFIC(encData, p);
        // Only context tag [0] is accepted, matching the wrapper written by EncodeEnvelopedData.
        if (dt.spec != 0x00)
            throw new KSException(KSX501Name.decodeString(""));
        p += dt.ret;
        dEnvelopedData(encData, p);

        return mDecrypted;
    }

    /**
     * Decrypts the [0] ciphertext with contentKey and IV, which the earlier decoding steps must
     * have set, then checks and strips the padding that EncryptedContent added.
     */
    public int dEncryptedContent(byte[] enc, int off) throws KSException {
        int p = off;

        //--- EncryptedContent
        KSDerType dt = KSDer.dCONTEXTSPECIFIC(enc, p);
        p += dt.ret;
        KSSeed seed = new KSSeed();
        byte[] param = new byte[dt.len];
        System.arraycopy(enc, p, param, 0, dt.len);
        byte[] decrypted = seed.CBCDecrypt(param, IV, contentKey);

        //--- remove padding
        if (decrypted == null || decrypted.length == 0)
            throw new KSException(KSTdes.decodeString(""));

        // The last byte gives the pad count; for example, a 32-byte result ending in twelve 0x0c
        // bytes yields 20 bytes of plaintext.
        int nPadded = decrypted[decrypted.length - 1] & 0xff;

        if (nPadded == 0 || nPadded > 16 || nPadded > decrypted.length)
            throw new KSException(KSTdes.decodeString("") + nPadded);

        // Every pad byte must equal the count. Differences are ORed together over the whole pad,
        // and the check is made once at the end.
        int mismatch = 0;
        for (int i = decrypted.length - nPadded; i < decrypted.length; i++)
            mismatch |= (decrypted[i] & 0xff) ^ nPadded;
        if (mismatch != 0)
            throw new KSException(KSTdes.decodeString("") + nPadded);

        mDecrypted = new byte[decrypted.length - nPadded];
        System.arraycopy(decrypted, 0, mDecrypted, 0, decrypted.length - nPadded);

        return p - off;
    }

    /**
     * Requires the data OID, then reads the algorithm identifier, which sets IV, before the
     * encrypted content that uses it.
     */
    public int dEncryptedContentInfo(byte[] enc, int off) throws KSException {
        int p = off;

        //--- EncryptedContentInfo (SEQUENCE)
        KSDerType dt = KSDer.dSEQUENCE(enc, p);
        p += dt.ret;

        //--- Content Type(Data)
        if (KSDer.byteCompare(enc, p, KSOid.pkcs7Data, 0,
                KSOid.pkcs7Data.length) != 0)
            throw new KSException(KSX501Name.decodeString(""));
        p += KSOid.pkcs7Data.length;

        //--- ContentEncryptionAlgorithmIdentifier
        p += dContentEncryptionAlgorithmIdentifier(enc, p);

        //--- EncryptedContent
        p += dEncryptedContent(enc, p);

        return p - off;
    }

    /**
     * Unwraps the content key with the private key set by setPrivateKey and stores it in
     * contentKey for dEncryptedContent.
     */
    public int dEncryptedKey(byte[] enc, int off) throws KSException {
        int p = off;

        //--- EncryptedKey (OCTET-STRING)
        KSDerType dt = KSDer.dOCTETSTRING(enc, p);
        p += dt.ret;

        //--- decrypt key
        if (privateKey == null)
            throw new KSException(KSTdes.decodeString(""));

        contentKey = new KSPkcs1().RsaesPkcs1V15Decrypt(privateKey, dt.dest);

        return p - off;
    }

    /**
     * Decodes version, which must be 0, then the recipient infos, which recover contentKey, then
     * the encrypted content, which fills mDecrypted. That order matches the encoding and the data
     * dependencies.
     */
    public int dEnvelopedData(byte[] enc, int off) throws KSException {
        int p = off;

        //--- EnvelopedData (SEQUENCE)
        KSDerType dt = KSDer.dSEQUENCE(enc, p);
        p += dt.ret;
        p += dVersion(enc, p, 0);
        p += dRecipientInfos(enc, p);
        p += dEncryptedContentInfo(enc, p);

        return p - off;
    }

    /**
     * Skips the whole SEQUENCE, header plus body, without comparing it to any certificate, and
     * returns that total length.
     */
    public int dIssuerAndSerialNumber(byte[] enc, int off) {
        int p = off;

        //--- Issuer and SerialNumber
        KSDerType dt = KSDer.dSEQUENCE(enc, p);
        p += dt.ret;
        byte[] d = new byte[dt.len];
        System.arraycopy(enc, p, d, 0, dt.len);
        p += dt.len;

        return p - off;
    }

    /**
     * Expects version 0, an issuer/serial SEQUENCE, the RSA encryption OID bytes and then the
     * encrypted key; the last step sets contentKey.
     */
    public int dRecipientInfo(byte[] enc, int off) throws KSException {
        int p = off;

        //--- RecipientInfo (SEQUENCE)
        KSDerType dt = KSDer.dSEQUENCE(enc, p);
        p += dt.ret;
        p += dVersion(enc, p, 0);
        p += dIssuerAndSerialNumber(enc, p);

        //--- KeyEncryptionAlgorithmIdentifier
        if (KSDer.byteCompare(enc, p, KSOid.RSAEncryption, 0,
                KSOid.RSAEncryption.length) != 0)
            throw new KSException(KSTdes.decodeString(""));
        p += KSOid.RSAEncryption.length;

        //--- EncryptedKey
        p += dEncryptedKey(enc, p);

        return p - off;
    }

    /**
     * Reads the SET header and then only the first RecipientInfo in it.
     */
    public int dRecipientInfos(byte[] enc, int off) throws KSException {
        int p = off;
        KSDerType dt = KSDer.dSET(enc, p);
        p += dt.ret;
        p += dRecipientInfo(enc, p);

        return p - off;
    }

    /**
     * Skips an INTEGER without checking its value.
     */
    public int dVersion(byte[] enc, int off) {
        int p = off;
        KSDerType dt = KSDer.dINTEGER(enc, p);
        p += dt.ret;

        return p - off;
    }

    /**
     * Like the two-argument form, but throws unless the decoded number equals version.
     */
    public int dVersion(byte[] ret, int off, int version) throws KSException {
        int p = off;
        KSDerType dt = KSDer.dINTEGER(ret, p);
        if (dt.num != version)
            throw new KSException(KSTdes.decodeString(""));
        p += dt.ret;

        return p - off;
    }

    /**
     * Fills the fixed attribute template with the current time and the SHA-2 digest of plain.
     * Because the length bytes inside the table are fixed, the formatted time must have exactly as
     * many bytes as the slot reserved for it.
     */
    public byte[] getAttributes(byte[] plain) {
        // SET { contentType data, signingTime UTCTime (13 bytes at 45), messageDigest SHA-256 (32 bytes at 75) }
        byte[] data = {
                0x31, 0x69,
                0x30, 0x18, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x03,
                0x31, 0x0b, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01,
                0x30, 0x1c, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x05,
                0x31, 0x0f, 0x17, 0x0d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x30, 0x2f, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x04,
                0x31, 0x22, 0x04, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        //--- time
        SimpleDateFormat df = new SimpleDateFormat(
                KSX501Name.decodeString(""));
        df.setTimeZone(TimeZone.getTimeZone(KSTdes.decodeString("")));
        String time = df.format(new Date());
        System.arraycopy(time.getBytes(), 0, data, 45, time.getBytes().length);

        //--- digest
        KSSha2 sha2 = new KSSha2();
        // The digest covers the plain content as given, which SignedAndEnvelopedData also
        // encrypts.
        byte[] digest = sha2.digest(plain);
        System.arraycopy(digest, 0, data, 75, digest.length);

        return data;
    }

    /**
     * Returns the INTEGER value at off without reporting how many bytes it takes up.
     */
    public int getVersion(byte[] enc, int off) {
        int p = off;
        KSDerType dt = KSDer.dINTEGER(enc, p);
        return dt.num;
    }

    /**
     * Parses and stores the recipient key for decoding; this must be done before
     * dEncodeEnvelopedData.
     */
    public void setPrivateKey(byte[] privateKey) throws KSException {
        this.privateKey = new KSPkcs1PrivateKey(privateKey);
    }

    /**
     * Block and IV length used for IV generation and for padding in EncryptedContent.
     */
    static final private int IR = 16;
}
