/*
 * Decodes a PKCS#7 signed-and-enveloped message for one recipient, decrypts its content and checks
 * its signatures. The recipient's RSA private key unwraps the content-encryption key, a block
 * cipher decrypts the content, and every plaintext chunk is fed to the digesters and signature
 * verifiers before verifySign runs at the end. In attached mode, update only buffers the whole
 * encoded message, and doFinal decodes and decrypts it in one pass. In detached mode,
 * setDetachedData decodes the message structure and prepares the cipher first, then update streams
 * ciphertext through it and doFinal flushes the rest. One of the init methods must set the
 * recipient certificate and key before any decryption.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class SGSignedAndEnvelopedData extends SignedDataCommon implements DataParser {

    private static com.ellazo.logging.Logger log = com.ellazo.logging.LoggerFactory.getInstance().getLogger(SGSignedAndEnvelopedData.class);

    /**
     * Outer ContentInfo set by doDecode; getEncoded and toString re-encode it, so both need a
     * decoded message first.
     */
    ContentInfo               contentInfo;

    /**
     * Decoded message body, source of the signer infos and certificates used by initDigesters,
     * getSignatureInfos and verifySign.
     */
    SignedAndEnvelopedData    saeData;

    /**
     * Its algorithm parameters carry the IV, and in attached mode its encrypted content is the
     * ciphertext that doFinal decrypts.
     */
    EncryptedContentInfo      encryptedContentInfo;

    /**
     * Same object as the content-encryption algorithm of encryptedContentInfo, kept for the OID
     * and parameter getters.
     */
    private AlgorithmIdentifier       encAlg;

    /**
     * Searched by getEncryptedSessionKey for the entry addressed to recipientCert.
     */
    ASN1Set                   recipientInfos;

    /**
     * Selects buffering (ATTACHED) or streaming (DETACHED) behaviour in update and doFinal.
     */
    private int type = ATTACHED;

    /**
     * The certificate picks which RecipientInfo to use, and the private key decrypts that entry's
     * wrapped key.
     */
    private SGCertificate recipientCert;
    private SGPrivateKey  recipientKey;

    //
    // used in update.
    private SGBlockCipher cipher = null;
    /**
     * Attached mode collects the whole encoded message here until doFinal decodes it.
     */
    private ByteArrayOutputStream contents = new ByteArrayOutputStream();

    //
    // used for verification.
    private SGMessageDigest  digesters[] = null;
    /**
     * Keyed by digest algorithm name, so signers that share a digest algorithm share one digester;
     * verifierMap is keyed by the signer's IssuerAndSerialNumber.
     */
    private HashMap digestMap = null;
    private HashMap verifierMap = null;
    private SGSignVerifier   signVerifiers[] = null;

    /**
     * Scans the recipient infos in order and returns the wrapped key of the first entry whose
     * IssuerAndSerialNumber equals that of the receiver's certificate; if none matches, it throws.
     */
    private byte[] getEncryptedSessionKey(SGCertificate receiver) throws SGPkcs7Exception {
        Enumeration en = recipientInfos.getObjects();
        IssuerAndSerialNumber ncrypter = P7Utillities.getIssuerAndSerialNumber(receiver);
        while (en.hasMoreElements()) {
            RecipientInfo recipInfo  = RecipientInfo.getInstance(en.nextElement());
            // Each entry is treated as key-transport; an entry of another kind fails this cast
            // with a ClassCastException.
            KeyTransRecipientInfo keyInfo = ((KeyTransRecipientInfo) recipInfo.getInfo());
            IssuerAndSerialNumber ncryptedID = IssuerAndSerialNumber.getInstance(keyInfo.getRecipientIdentifier().getId());
            if (ncryptedID.equals(ncrypter)) {
                return KeyTransRecipientInfo.getInstance(recipInfo.getInfo()).getEncryptedKey().getOctets(); 
            }
        }
        throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
    }

    /**
     * Builds the content cipher: RSA-decrypts the session key with recipientKey, then initialises
     * a block cipher for decryption with that key and the IV from the message.
     */
    private void initBlockCipher() throws SGPkcs7Exception {
        SGRsaCipher rsac = new SGRsaCipher("RSA");
        byte[] tmpsk;
        
        try {
            rsac.init(recipientKey);
            // A missing recipient entry or a failed RSA decryption is rethrown here as a
            // key-decryption failure.
            tmpsk = rsac.doFinal(getEncryptedSessionKey(recipientCert));
        } catch (Exception e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyDecryptionFail", e);
        }

        if (tmpsk == null) {
            throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
        }

        // The transformation name is the algorithm name mapped from the OID plus "/PKCS5"; for
        // example, a name "DES" gives "DES/PKCS5".
        cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5");
        
        // The encryption algorithm parameters must be a DER octet string, whose octets are used as
        // the IV.
        byte[] ivbuf = DEROctetString.getInstance(encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();

        try {
            // mode 2: decrypt
            cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(tmpsk, ivbuf));
        } catch (com.sg.welleza.api.exception.SGException cex) {
            Object[] inserts = new Object[1];
            inserts[0] = "SGEnvelopedData";

            throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", inserts, cex);
        }
    }

    /**
     * Prepares one check object per signer. A signer without authenticated attributes is verified
     * directly over the content, so it gets a verifier bound to its certificate. A signer with
     * attributes needs only a digest of the content, which reaches verifySign through digestMap.
     */
    private void initDigesters() throws SGPkcs7Exception {
        verifierMap  = new HashMap();
        digestMap     = new HashMap();

        SignerInfo si;
        Enumeration en = saeData.getSignerInfos().getObjects();
        try {
            IssuerAndSerialNumber signer;
            while (en.hasMoreElements()) {
                si = SignerInfo.getInstance(en.nextElement());
                if (si.getAuthenticatedAttributes() == null) {
                    SGCertificate signerCert = super.findCertificate(saeData.getCertificates(), si);
                    if (signerCert == null) {
                        signer = IssuerAndSerialNumber.getInstance(si.getSID().getId());
                        // The serial number is shown via intValue, so a serial wider than 32 bits
                        // appears truncated in this message.
                        throw new SGPkcs7Exception("cannot find certificate with (issuer = " + signer.getName().toString() + ", sn = " + signer.getSerialNumber().getValue().intValue());
                    }

                    // The signature algorithm name joins the digest name and the certificate key
                    // algorithm, for example "SHA1" and "RSA" give "SHA1withRSA".
                    SGSignVerifier signVerifier = new SGSignVerifier(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()) + "with" + signerCert.getKeyAlgorithm());
                    try {
                        signVerifier.init(signerCert);
                    } catch (com.sg.welleza.api.exception.SGException ce) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(ce);
                    }
                    // A second signer with the same issuer and serial replaces the first verifier
                    // in the map.
                    verifierMap.put(IssuerAndSerialNumber.getInstance(si.getSID().getId()), signVerifier);
                } else {
                    SGMessageDigest md = new SGMessageDigest(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()));
                    digestMap.put(OID.getAlgName(si.getDigestAlgorithm().getObjectId().getId()), md);
                }
            }
        } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
            throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.verifyFail", ce);
        }

        // The map values are copied into arrays so that update and doFinal can loop over them on
        // each chunk.
        digesters = new SGMessageDigest[digestMap.size()];
        digestMap.values().toArray(digesters);

        signVerifiers = new SGSignVerifier[verifierMap.size()];
        verifierMap.values().toArray(signVerifiers);
    }


    /**
     * Parses the encoded message and caches its parts; it runs before initBlockCipher and
     * initDigesters, which read these fields.
     */
    public void doDecode(byte[] buf) throws SGPkcs7Exception {
        contentInfo     = super.getContentInfo(buf);
        saeData         = SignedAndEnvelopedData.getInstance(contentInfo.getContent());
        encryptedContentInfo        = saeData.getEncryptedContentInfo();
        encAlg           = encryptedContentInfo.getContentEncryptionAlgorithm();
        recipientInfos   = saeData.getRecipientInfos();
    }

    /**
     * Finishes decryption, feeds the last plaintext to all digesters and verifiers, runs signature
     * verification and returns the final plaintext.
     */
    public byte[] doFinal() throws SGPkcs7Exception {
        byte[] contents;

        // Attached: the buffered bytes are the whole message, so decoding, key unwrapping and
        // digester setup all happen here before decrypting.
        if (type == ATTACHED) {
            doDecode(this.contents.toByteArray());
            // The buffer is cleared once decoded, so later update calls start a fresh message.
            this.contents.reset();
            initBlockCipher();
            initDigesters();
            byte[] cipherContent = encryptedContentInfo.getEncryptedContent().getOctets(); 
            if (cipherContent == null) {
                throw new IllegalArgumentException("Invalid EnvelopedData: Content is null!!");
            }
            try {
                // The full plaintext is also kept in the inherited contentData field.
                this.contentData = this.cipher.doFinal(cipherContent);
                contents = this.contentData;

                if (digesters != null) {
                    for (int i=0; i<digesters.length; i++) {
                        digesters[i].update(contents);
                    }
                } 

                if (this.signVerifiers != null) {
                    try {
                        for (int i=0; i<this.signVerifiers.length; i++) {
                            this.signVerifiers[i].update(contents);
                        }
                    } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(ce);
                    } catch (com.sg.welleza.api.exception.SGException cex) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(cex);
                    }
                } 
            } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", ce);
            } catch (com.sg.welleza.api.exception.SGException cex) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", cex);
            }
        } else {
            try {
                // Detached: only the bytes still held in the cipher's last block remain to be
                // returned.
                contents = this.cipher.doFinal();

                if (digesters != null) {
                    for (int i=0; i<digesters.length; i++) {
                        digesters[i].update(contents);
                    }
                } 

                if (this.signVerifiers != null) {
                    try {
                        for (int i=0; i<this.signVerifiers.length; i++) {
                            this.signVerifiers[i].update(contents);
                        }
                    } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(ce);
                    } catch (com.sg.welleza.api.exception.SGException cex) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(cex);
                    }
                } 
            } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", ce);
            } catch (com.sg.welleza.api.exception.SGException cex) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", cex);
            }
        }

        // Runs only after every plaintext byte has reached the digesters and verifiers, so the
        // results cover the whole content.
        super.verifySign(cipher, digestMap, verifierMap, saeData.getCertificates(), saeData.getSignerInfos());

        return contents;
    }

    public byte[] doFinal(byte[] content) throws SGPkcs7Exception, CloneNotSupportedException {
        return doFinal(content, 0, content.length);
    }

    /**
     * Concatenates update's output with doFinal's. In attached mode update returns an empty array,
     * so only the doFinal plaintext is returned; in detached mode, for example, 32 bytes from
     * update and 5 from doFinal give 37 bytes.
     */
    public byte[] doFinal(byte[] content, int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException {
        byte[] result1 = update(content, offset, len);
        byte[] result2 = doFinal();

        byte[] result = new byte[result1.length + result2.length];
        System.arraycopy(result1, 0, result, 0, result1.length);
        System.arraycopy(result2, 0, result, result1.length, result2.length);
        return result;
    }

    /**
     * Returns the certificate set from the decoded message; it needs doDecode to have run.
     */
    public ASN1Set getCertifiateSet() {

        return saeData.getCertificates();
    }

    public byte[] getEncoded() {
        return contentInfo.getDEREncoded();
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return this.encryptedContentInfo;
    }

    public String getEncryptionAlgOID() {
        return this.encAlg.getObjectId().getId();
    }

    /**
     * Builds AlgorithmParameters for the content-encryption algorithm from the DER encoding of its
     * parameters.
     */
    public AlgorithmParameters getEncryptionAlgParams() {
        try {
            // Parameters come from the "ZenveTia_advance" provider, using the DER encoding of the
            // algorithm parameters. Any failure is rethrown unchecked.
            AlgorithmParameters params = AlgorithmParameters.getInstance(OID.getAlgName(this.getEncryptionAlgOID()), "ZenveTia_advance");
            params.init(this.encAlg.getParameters().getDERObject().getDEREncoded());
            return params;
        }
        catch (Exception e) {
            // Any lookup or parsing failure becomes an unchecked RuntimeException that includes
            // the cause text only.
            throw new RuntimeException("exception getting encryption parameters " + e);
        }
    }

    public ASN1Set getRecipientInfos() {

        return this.recipientInfos;
    }

    /**
     * Returns one SGSignatureInfo per signer in signer-info order, pairing the signer's
     * certificate with its signing time when one is present.
     */
    public List getSignatureInfos() throws SGPkcs7Exception {
        Enumeration en = saeData.getSignerInfos().getObjects();
        ArrayList result = new ArrayList();

        while (en.hasMoreElements()) {
            SignerInfo si = SignerInfo.getInstance(en.nextElement());
            // A tagged SignerIdentifier (a subject key identifier) cannot be matched to a
            // certificate by issuer and serial, so it is rejected.
            if (si.getSID().isTagged()) {
                throw new SGPkcs7Exception("not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
            }

            SGCertificate signerCert;
            try {
                signerCert = super.findCertificate(saeData.getCertificates(), si);
            } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("Failed to find the certificate to have signed.", ce);
            }

            SGSignatureInfo sgSigInfo = null;
            // if there is no authenticated attributes, return an SGSignatureInfo without signing time
            if (si.getAuthenticatedAttributes() != null) {
                Enumeration attrs = si.getAuthenticatedAttributes().getObjects();

                while (attrs.hasMoreElements()) {
                    AttributeTypeAndValue attrKV = AttributeTypeAndValue.getInstance(attrs.nextElement());
                    // If several signing-time attributes appear, the last one read wins.
                    if (attrKV.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
                        DERUTCTime when = DERUTCTime.getInstance(DERSet.getInstance(attrKV.getValue()).getObjectAt(0));
                        sgSigInfo = new SGSignatureInfo(signerCert, when.getTime());
                    }
                }
            }

            // Signers without attributes, or without a signing-time attribute, get a null time.
            if (sgSigInfo == null) {
                sgSigInfo = new SGSignatureInfo(signerCert, null);
            }

            result.add(sgSigInfo);
        }
        
        return result;
    }

    /**
     * Same as the four-argument form with no custom signer certificates.
     */
    public void init(int type, SGCertificate myCert, SGPrivateKey privKey) {
    	init(type, myCert, privKey, null);
    }

    public void init(int type, SGCertificate myCert, SGPrivateKey privKey,
    		SGCertificate customSignerCerts[]) {
        this.type = type;
        this.recipientCert = myCert;
        this.recipientKey = privKey;
        // The inherited customSignerCerts field is set here; initAttached and initDetached leave
        // it unchanged.
        this.customSignerCerts = customSignerCerts;
    }

    // type 0: attached
    public void initAttached(SGCertificate myCert, SGPrivateKey privKey) {
        // Buffering mode: nothing is decoded or decrypted until doFinal.
        type = ATTACHED;
        this.recipientCert = myCert;
        this.recipientKey = privKey;
    }

    // type 1: detached
    public void initDetached(byte[] detachedData, SGCertificate myCert, SGPrivateKey privKey) throws com.sg.welleza.api.exception.SGPkcs7Exception {
        // Decoding and cipher setup happen at once through setDetachedData, so the key must be set
        // before it is called.
        type = DETACHED;
        this.recipientCert = myCert;
        this.recipientKey = privKey;
        this.setDetachedData(detachedData);
    }

    /**
     *  set the detached data
     */
    public void setDetachedData(byte[] detachedData) throws SGPkcs7Exception {
        // Needs detached mode and a recipient key already set, since it decodes the message and
        // unwraps the session key right away.
        if (type != DETACHED) {
            throw new IllegalStateException("Not detached type!");
        }

        if (this.recipientKey == null) {
            throw new IllegalStateException("Not initialized. call the init() function");
        }

        // After these three steps, update can stream ciphertext through the prepared cipher.
        doDecode(detachedData);
        initBlockCipher();
        initDigesters();
    }

    public String toString() {

        // PEM text of the DER encoding, so it needs a decoded message.
        return P7Utillities.toPEM(getEncoded());
    }

    public byte[] update(byte[] content) throws SGPkcs7Exception, CloneNotSupportedException {
        return update(content, 0, content.length);
    }

    /**
     * Attached mode copies the bytes into the buffer and returns an empty array. Detached mode
     * decrypts the chunk and passes the plaintext on to every digester and verifier. The cipher
     * may hold back a partial block, so the output length can differ from len.
     */
    public byte[] update(byte[] content, int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException {
        byte[] result ;
        if (this.type == ATTACHED) {
            this.contents.write(content, offset, len);
            result = new byte[0];
        } else {
            try {
                result = cipher.update(content, offset, len);

                if (digesters != null) {
                    for (int i=0; i<digesters.length; i++) {
                        digesters[i].update(result);
                    }
                } 

                if (this.signVerifiers != null) {
                    try {
                        for (int i=0; i<this.signVerifiers.length; i++) {
                            this.signVerifiers[i].update(result);
                        }
                    } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(ce);
                    } catch (com.sg.welleza.api.exception.SGException cex) {
                        throw new com.sg.welleza.api.exception.SGPkcs7Exception(cex);
                    }
                } 
            } catch (com.sg.welleza.api.exception.SGCryptoException ce) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", ce);
            } catch (com.sg.welleza.api.exception.SGException cex) {
                throw new com.sg.welleza.api.exception.SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", cex);
            }
        }

        return result;
    }

}
