/*
 * Offers the crypto steps for a signed, key-wrapped message: a random 16-byte SEED key, RSA
 * wrapping of that key with a certificate, SEED-CBC encryption, PKCS#7 signing through
 * SGSignedDataGenerator, and splicing extra DER content into the signed structure. The static
 * block runs SGAPI.init once, when the class loads and before any method here runs.
 * buildDerSequence and buildSignedEnvelope work on raw DER through KfidoCodec. The first joins
 * serialized helpers under a [1] tag; the second inserts such a sequence into the last element of
 * the signed data and rewraps it. signPkcs7 and buildSignedEnvelope are instance methods, and the
 * rest are static.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.uaf.auth.crypto.sign.AlgorithmException;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    static {
        SGAPI.init();
    }

    /**
     * 랜덤 16바이트 비밀키 생성, algorithm 이 null 이면 SEED 사용
     */
    public static SecretKey generateSecretKey(String algorithm) {

        // Only null falls back to SEED. Any other name is passed to SecretKeySpec unchanged, so
        // the 16 random bytes are labelled with it and no length check is made.
        String newAlgorithm = algorithm;
        if (algorithm == null) {
            newAlgorithm = "SEED";
        }

        // 16 bytes gives a 128-bit key, which is the key size SEED uses.
        byte[] newSecretKey = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(newSecretKey);

        SecretKey secretKey = new SecretKeySpec(newSecretKey, newAlgorithm);

        return secretKey;
    }

    /**
     * Encrypts the raw secret key bytes with the certificate's RSA public key, with PKCS#1 v1.5
     * padding (the CMS rsaEncryption key transport).
     */
    public static byte[] wrapKeyWithRsa(X509Certificate x509Cert, SecretKey secretKey) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encryptedSecret = null;
        // For a SecretKeySpec, getEncoded gives the raw key bytes, so 16 bytes are encrypted. That
        // is well under the PKCS#1 v1.5 limit of the modulus size minus 11 bytes.
        byte[] derSecret = secretKey.getEncoded();
        Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Initialising with the certificate uses its public key. A certificate whose key is not
        // RSA fails here with InvalidKeyException.
        cip.init(Cipher.ENCRYPT_MODE, x509Cert);
        encryptedSecret = cip.doFinal(derSecret);

        return encryptedSecret;
    }

    /**
     * Each helper's serialize output is appended in list order. The whole run is then wrapped by
     * KfidoCodec.wrapElement, and its first byte is overwritten with 0xA1, the context-specific
     * constructed tag [1]. The length bytes from wrapElement are kept, so only the tag changes.
     */
    public static byte[] buildDerSequence(ArrayList<AsmHelper> helpers) throws IOException {

        byte[] result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (int i = 0; i < helpers.size(); i++) {
            byte[] ser = helpers.get(i).serialize();
            bos.write(ser);
        }

        byte[] enveloped = bos.toByteArray();
        result = KfidoCodec.wrapElement(enveloped);
        result[0] = (byte) 0xA1;
        return result;
    }

    /**
     * Uses the project's own Cipher class, not javax.crypto, with SEED in CBC mode. Only the key
     * bytes are passed to init; no IV is supplied here.
     */
    public static byte[] encryptSeed(SecretKey secretKey, byte[] message) throws AlgorithmException {

        byte[] encryptedMsg = null;

        com.ellazo.android.exp.fido.uaf.auth.crypto.Cipher cip = com.ellazo.android.exp.fido.uaf.auth.crypto.Cipher
                .getInstance("SEED/CBC/PKCS5Padding");
        cip.init(com.ellazo.android.exp.fido.uaf.auth.crypto.Cipher.ENCRYPT_MODE, secretKey.getEncoded());
        encryptedMsg = cip.doFinal(message);

        return encryptedMsg;
    }

    public final byte[] signPkcs7(NPKICertificate cert, NPKIPrivateKey privKey, byte[] message) throws SGCryptoException,
            SGPkcs7Exception {
        // 서명에 사용할 HASH 알고리즘 지정
        String hashAlg = null;

        // The public-key algorithm OID is checked first. A key with this OID always gets SHA1,
        // whatever the certificate's signature algorithm is.
        if (cert.getX509Certificate().getPublicKey().getAlgorithm().equals("1.2.410.200004.1.21")) {
            hashAlg = "SHA1";
        } else {
            String algName = cert.getSigAlgName();
            // Known RSA and KCDSA signature names map to their hash, e.g. SHA256withKCDSA gives
            // SHA-256. An unlisted name such as SHA512withRSA is passed through whole as the hash
            // name.
            if ("SHA1withRSA".equals(algName) || "SHA1withKCDSA".equals(algName)) {
                hashAlg = "SHA1";
            } else if ("HAS160withRSA".equals(algName) || "HAS160withKCDSA".equals(algName)) {
                hashAlg = "HAS-160";
            } else if ("MD5withRSA".equals(algName) || "MD5withKCDSA".equals(algName)) {
                hashAlg = "MD5";
            } else if ("SHA256withRSA".equals(algName) || "SHA256withKCDSA".equals(algName)) {
                hashAlg = "SHA-256";
            } else {
                hashAlg = algName;
            }
        }

        // 서명자 생성
        SGSignedDataGenerator gen = new SGSignedDataGenerator(hashAlg);

        // 서명자 초기화
        gen.init(0);

        // 서명자 추가
        gen.addSignerCertificate(cert, privKey);

        // 서명할 데이터 입력
        gen.update(message);

        // 서명결과 추출
        byte[] result = gen.getEncoded();

        return result;
    }

    public final byte[] buildSignedEnvelope(byte[] signed, byte[] sequence) {
        byte[] result = null;
        try {
            byte[][] values = KfidoCodec.splitElements(signed);
            // When the signed bytes split into exactly two top-level elements, the outer wrapper
            // form, the second element's tag is rewritten to 0x30 so it splits as a sequence. Its
            // first child then becomes the list that is worked on.
            if (values.length == 2) {
                values[1][0] = 0x30;
                byte[][] valuesD = KfidoCodec.splitElements(values[1]);
                values = KfidoCodec.splitElements(valuesD[0]);
            }

            if (values.length < 4) {
                System.err.println(" error. data is not signed data. ");
            }
            ByteArrayOutputStream prefDa = new ByteArrayOutputStream();
            // Every element except the last is copied unchanged. The last is opened with
            // unwrapElements and its first inner element is split; those children are written out
            // again followed by sequence, so sequence becomes one more entry at the end of that
            // innermost list.
            for (int i = 0; i < values.length - 1; i++) {
                prefDa.write(values[i]);
            }

            byte[][] wrapValues = KfidoCodec.splitElements(KfidoCodec.unwrapElements(values[values.length - 1])[0]);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int i = 0; i < wrapValues.length; i++) {
                bos.write(wrapValues[i]);

            }
            bos.write(sequence);
            // The extended list is wrapped as a sequence and then by wrapElement. This restores
            // the two layers removed above before it is appended after the untouched elements.
            prefDa.write(KfidoCodec.wrapElement(KfidoCodec.wrapSequence(bos.toByteArray())));

            // Final Signed Data
            byte[] signedData2 = KfidoCodec.wrapSequence(prefDa.toByteArray());
            // OID 및 [0] Tag 설정
            ByteArrayOutputStream resBos = new ByteArrayOutputStream();
            // ContentType OID
            resBos.write(KfidoCodec.encodeOid("1.2.840.113549.1.7.2"));
            // Wrap with [0] tag
            resBos.write(KfidoCodec.wrapWithTag(signedData2, (byte) 0xA0));
            // Wrap with Sequence
            result = KfidoCodec.wrapSequence(resBos.toByteArray());

        } catch (Exception e) {
            // Any codec or stream failure is printed and gives null, so callers must check for
            // null.
            result = null;
            e.printStackTrace();
        }
        return result;
    }
}
