/*
 * Moves the authenticator's RSA keys and signatures between platform JCA objects, DER structures
 * read and written through ASN1Util, and a raw byte layout. Keys come from the platform RSA
 * KeyGenerator and KeyFactory. Signing goes through the in-package RSASSA engine with SHA256 in
 * PSS mode, which is fed the key's PKCS#8 encoding. The raw public key is a 256-byte modulus
 * followed directly by the exponent bytes, so getRawPublicKey and getPublicKeyfromRaw match only
 * for 2048-bit keys. Most failures are printed and rethrown as AuthException; the
 * SubjectPublicKeyInfo helpers throw IOException instead.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.sign.RSASSA;
import com.ellazo.android.exp.fido.uaf.auth.crypto.sign.SHA256;
import com.ellazo.android.exp.fido.uaf.util.ASN1Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

/* RSA 서명알고리즘 관련 클래스
 */
public class RSASSA_PSS_SHA256 {

    public static final String RSA_OID = "1.2.840.113549.1.1.1";


    /**
     * Produces a 2048-bit pair, which is what fixes the 256-byte sizes the other methods check;
     * any provider error becomes AuthException.
     */
    protected static KeyPair generateKeyPair() throws AuthException {

        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

            keyGen.initialize(2048, random);
            return keyGen.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("키 생성시 에러가 발생함");
        }
    }

    /**
     * Only a 256-byte signature, the size of a 2048-bit RSA result, is wrapped as a DER OCTET
     * STRING; null or any other length returns null instead of throwing.
     */
    public static byte[] getDEREncodedSignature(byte[] rawSignature) throws AuthException {
        if (rawSignature == null || rawSignature.length != 256) {
            return null;
        }

        try {
            return ASN1Util.setOctetString(rawSignature);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AuthException("Raw 서명으로부터 DER 인코딩된 서명 생성시 에러 발생");
        }
    }


    /**
     * Takes a SubjectPublicKeyInfo, rejects any algorithm OID other than
     * ASN1Util.id_rsaEncryption, and returns the BIT STRING contents still DER-encoded, without
     * splitting modulus and exponent.
     */
    public static byte[] getDerPublicKey(byte[] derPublicKey) throws IOException {
        byte[][] value = ASN1Util.getSequence(derPublicKey);
        byte[][] value2 = ASN1Util.getSequence(value[0]);
        String oid = ASN1Util.getObjectIdentifier(value2[0]);

        if (!oid.equals(ASN1Util.id_rsaEncryption)) {
            throw new IOException(" public key algorithm is not RSA");
        }

        return ASN1Util.getBitString(value[1]);

    }

    /**
     * Expects PKCS#8 bytes, the same encoding that sign later hands to RSASSA.initSign.
     */
    public static PrivateKey getPrivateKey(byte[] encodedKey) throws AuthException {

        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(encodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePrivate(spec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("인코딩된 개인키 바이트 배열로부터 개인키 생성시 에러가 발생함");
        }
    }

    public static PublicKey getPublicKeyfromRaw(byte[] rawPublicKey) throws AuthException {
        // At least one exponent byte must follow the 256-byte modulus; for example, 259 bytes
        // split into 256 modulus bytes and 3 exponent bytes, both read as unsigned big-endian so a
        // set top bit is not taken as a sign.
        if (rawPublicKey == null || rawPublicKey.length < 257) {
            throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
        }

        byte[] modulus = new byte[256];
        byte[] exponent = new byte[rawPublicKey.length - 256];

        System.arraycopy(rawPublicKey, 0, modulus, 0, 256);
        System.arraycopy(rawPublicKey, 256, exponent, 0, exponent.length);

        BigInteger modularValue = new BigInteger(1, modulus);
        BigInteger expValue = new BigInteger(1, exponent);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modularValue, expValue);

        try {
            KeyFactory keyFactory;

            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);

        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
        }
    }

    /* SubjectPublicKeyinfo에서 raw공개키 추출 */
    public static byte[] getRawPublicKey(byte[] spkiDer) throws IOException {
        // Unwraps the SubjectPublicKeyInfo and checks the algorithm just as getDerPublicKey does,
        // then decodes the inner sequence into modulus and exponent.
        byte[][] value = ASN1Util.getSequence(spkiDer);

        byte[][] value2 = ASN1Util.getSequence(value[0]);
        String oid = ASN1Util.getObjectIdentifier(value2[0]);

        if (!oid.equals(ASN1Util.id_rsaEncryption)) {
            throw new IOException(" public key algorithm is not RSA");
        }

        byte[][] publicKeyVal;

        byte[] pubKeyBit = ASN1Util.getBitString(value[1]);

        // DER 인코딩된 공개키 정보에서 Modulus와 exponent를 추출
        publicKeyVal = ASN1Util.getSequence(pubKeyBit);

        BigInteger nVal, eVal;
        nVal = ASN1Util.getInteger(publicKeyVal[0]);
        eVal = ASN1Util.getInteger(publicKeyVal[1]);

        // Raw 포맷으로 변경
        byte[] n = nVal.toByteArray();
        byte[] e = eVal.toByteArray();

        // BigInteger.toByteArray adds a leading zero byte when the modulus top bit is set, giving
        // 257 bytes for a 2048-bit modulus; dropping it leaves exactly the 256 bytes
        // getPublicKeyfromRaw expects, while the exponent keeps its minimal form, e.g. 3 bytes for
        // 65537.
        if (n[0] == 0) {
            byte[] temp = new byte[nVal.toByteArray().length - 1];

            System.arraycopy(nVal.toByteArray(), 1, temp, 0, temp.length);
            n = temp;

        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(n);
        baos.write(e);

        return baos.toByteArray();

    }


    /**
     * Unwraps the OCTET STRING produced by getDEREncodedSignature; the length of the result is not
     * checked.
     */
    public static byte[] getRawSignature(byte[] derSignature) throws AuthException {
        try {
            return ASN1Util.getOctetString(derSignature);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");
        }


    }

    /**
     * The engine is always built in PSS mode with SHA256, and initSign parses the key's encoded
     * form as PKCS#8 PrivateKeyInfo, so a key encoded any other way fails there and surfaces as
     * AuthException.
     */
    public static byte[] sign(byte[] message, PrivateKey privateKey) throws AuthException {
        try {
            RSASSA rsassa = new RSASSA(new SHA256(), true);

            rsassa.initSign(privateKey.getEncoded());
            rsassa.update(message);

            return rsassa.sign();

        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("서명시 에러가 발생함");
        }
    }
}
