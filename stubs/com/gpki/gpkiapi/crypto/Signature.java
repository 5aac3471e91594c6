/*
 * Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): RSA PKCS#1 v1.5
 * signatures with SHA1 or SHA256, done by BouncyCastle. KCDSA and HAS160 are refused.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class Signature {
    private RSADigestSigner signer;

    private static Digest digest(String alg) throws GpkiApiException {
        if ("SHA1".equals(alg))
            return new SHA1Digest();
        if ("SHA256".equals(alg))
            return new SHA256Digest();
        throw new GpkiApiException("not supported digest: " + alg);
    }

    public void initSign(PrivateKey key, PublicKey cert, String digestAlg) throws GpkiApiException {
        if (!"RSA".equals(key.getKeyAlg()))
            throw new GpkiApiException("not supported key: " + key.getKeyAlg());
        try {
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getKey()));
            RSAPrivateKeyStructure k = new RSAPrivateKeyStructure(
                    (org.bouncycastle.asn1.ASN1Sequence) pki.getPrivateKey());
            signer = new RSADigestSigner(digest(digestAlg));
            signer.init(true, new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(),
                    k.getCoefficient()));
        } catch (GpkiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new GpkiApiException("bad private key", e);
        }
    }

    public byte[] sign(byte[] data) throws GpkiApiException {
        try {
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (Exception e) {
            throw new GpkiApiException("signing failed", e);
        }
    }

    public void initVerify(PublicKey key, String digestAlg) throws GpkiApiException {
        if (!"RSA".equals(key.getKeyAlg()))
            throw new GpkiApiException("not supported key: " + key.getKeyAlg());
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getKey()));
            RSAPublicKeyStructure k = new RSAPublicKeyStructure((org.bouncycastle.asn1.ASN1Sequence) spki.getPublicKey());
            signer = new RSADigestSigner(digest(digestAlg));
            signer.init(false, new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent()));
        } catch (GpkiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new GpkiApiException("bad public key", e);
        }
    }

    /** Returns normally when the signature is good; throws otherwise. */
    public void verify(byte[] data, byte[] signature) throws GpkiApiException {
        signer.update(data, 0, data.length);
        if (!signer.verifySignature(signature))
            throw new GpkiApiException("signature verification failed");
    }
}
