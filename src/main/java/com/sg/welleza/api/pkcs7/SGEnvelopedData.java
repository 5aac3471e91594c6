package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * PKCS#7 standard EnvelopedData 구현 클래스<br>
 * 대칭키 암호화된 원본에 암호화된 대칭키 정보(산출된 대칭키를 수신자의 RSA알고리즘으로
 * 암호화함)를 갖고 있다. 암호화된 원본을 알기 위해서는 수신자의 개인키로 암호화된 대칭키를
 * 복호화하는 과정을 거쳐 원본을 가진다.<br>
 * 해당 클래스는 원본 데이타의 저장에 관한 설정(Attached, Detached)에 따라 다음과 같이
 * 활용할 수 있다.
 * 
 * <pre>
 * [Attached]
 * SGEnvelopedData ed = new SGEnvelopedData();
 * ed.initAttached(cert, prv);
 * byte[] envelopedContent = ed.doFinal(encoded);
 * 
 * [Detached]
 * SGEnvelopedData ed = new SGEnvelopedData();
 * ed.initDetached(cert, prv, encoded of envelopedData); //init data
 * while (검증할 데이타가 남아 있다면) {
 * 	byte[] envelopedContent = ed.update(detached data);
 * 		//envelopedCoutent에 값을 채움...
 * }
 * byte[] envelopedContent최종 = ed.doFinal(); // 마무리 작업
 * </pre>
 * 
 * 각종 설정값들 및 생성된 암호화 데이타를 확인하는 방법은 다음과 같다.
 * 
 * <pre>
 * ed.getRecipientInfos();
 * ed.getEncryptedContentInfo();
 * ed.getContentInfo();
 * </pre>
 * 
 */
public class SGEnvelopedData extends SGPKCS7Data implements DataParser {

    /**
     * Content-encryption algorithm taken from EncryptedContentInfo in doDecode; initBlockCipher
     * reads its OID to pick the block cipher, so doDecode must run first.
     */
    private AlgorithmIdentifier encAlg;

    private SGCertificate recipientCert;

    private SGPrivateKey recipientKey;

    // 비밀키 기반의 인스턴스 생성시 사용
    private SGSecretKey secretKey;

    ContentInfo contentInfo;

    ASN1Set recipientInfos;

    EncryptedContentInfo encryptedContentInfo;

    private SGBlockCipher cipher = null;

    /**
     * In ATTACHED mode update() buffers the whole encoded EnvelopedData here, and doFinal()
     * decodes it in one go and then resets the buffer.
     */
    private ByteArrayOutputStream contents = new ByteArrayOutputStream();

    // 0: ATTACHED, 1: DETACHED
    private int type = ATTACHED;

    /**
     * 인증서에 대응하는 RecipientInfo에서 수신자의 공개키로 암호화해 놓은 세션키를
     * 가져온다.
     * 
     * @param certificate
     *                인증서
     * @exception SGPkcs7Exception
     *                    대응하는 수신자 정보가 없을 경우 예외처리
     * @return 암호화된 세션키
     */
    private byte[] getEncryptedSessionKey(SGCertificate certificate)
            throws SGPkcs7Exception {
        // envelopedData에 있는 RecipientInfo데이타들을 가져옴...
        Enumeration e = recipientInfos.getObjects();
        // Only IssuerAndSerialNumber identifiers are matched; recipients identified any other way
        // are never found by this loop.
        IssuerAndSerialNumber recipientId = P7Utillities
                .getIssuerAndSerialNumber(certificate);

        while (e.hasMoreElements()) {
            // The cast to KeyTransRecipientInfo assumes every entry is key-transport; any other
            // recipient kind fails with ClassCastException, which initBlockCipher wraps as a key
            // decryption failure.
            RecipientInfo recipientInfo = RecipientInfo
                    .getInstance(e.nextElement());
            // issuer기반의 RecipientInfo데이타를 가져옴
            IssuerAndSerialNumber id = IssuerAndSerialNumber
                    .getInstance(((KeyTransRecipientInfo) recipientInfo
                            .getInfo()).getRecipientIdentifier()
                            .getId());
            // 해당 어떤 인증서에 대한 issuer가 일치한다면...
            if (id.equals(recipientId)) {
                // The first matching recipient wins; later duplicates with the same issuer and
                // serial are never consulted.
                return KeyTransRecipientInfo.getInstance(
                        recipientInfo.getInfo()).getEncryptedKey().getOctets();
            }
        }

        // Reached when no recipient matches the certificate, including when the set is empty.
        throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
    }

    /**
     * EnvelopedData 오브젝트에 담긴 내용을 복호화하기 위한 블록 암호 객체를 준비한다.
     * 비밀키만 설정된 경우 해당 비밀키를 그대로 사용하고, 그렇지 않으면 인스턴스 필드로 갖고
     * 있는 SGPrivateKey로 Session key를 복호화한 뒤 알고리즘 파라미터의 IV값과 함께
     * SGSecretKey 객체를 생성하여 사용한다.
     * 
     * @exception SGPkcs7Exception
     *                    자료형 불일치, 대상 없음, 처리 실패 등의 문제가 발생할 경우 예외처리
     */
    private void initBlockCipher() throws SGPkcs7Exception {
        // The RSA path is taken whenever a certificate or private key is set, even if a secret key
        // is also set, and also when nothing is set at all; the secret key is used directly only
        // when it is the sole key supplied.
        if (recipientCert != null || recipientKey != null
                || secretKey == null) {
            // RSA복호화를 위한 컨텍스트 생성
            SGRsaCipher rc = new SGRsaCipher("RSA");
            byte[] raw = null;
            try {
                // 해당 인증서에 대응하는 개인키로 초기화...
                rc.init(recipientKey);
                // envelopedData에 있는 세션키를 가져옴...
                // 개인키로 복호화한 세션키(대칭키)를 가져옴.
                raw = rc.doFinal(getEncryptedSessionKey(recipientCert));
            } catch (Exception ex) {
                // Any failure, including a missing certificate or key and no matching recipient,
                // is reported under this one message key.
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyDecryptionFail", ex);
            }

            if (raw == null) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.decryptedSysmetricKeyIsNull");
            }

            // Mode and padding come from the algorithm name plus "/PKCS5", so the sender must have
            // used the same padding.
            cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId()
                    .getId())
                    + "/PKCS5");
            try {
                // The IV is read from the algorithm parameters as an OCTET STRING; parameters of
                // any other form fail to decode here.
                byte[] iv = DEROctetString.getInstance(
                        encryptedContentInfo.getContentEncryptionAlgorithm()
                                .getParameters()).getOctets();

                cipher.init(Cipher.DECRYPT_MODE, new SGSecretKey(raw, iv));
            } catch (SGException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.contentDecryptionFail",
                        new Object[] {"SGEnvelopedData"}, e);
            }

        } else {
            cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId()
                    .getId())
                    + "/PKCS5");
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            } catch (SGException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.contentDecryptionFail",
                        new Object[] {"SGEnvelopedData"}, e);
            }
        }
    }

    /**
     * 바이너리 인코딩된 EnvelopedData를 분석하여 암호화 정보와 수신자 정보를 설정한다.
     * 
     * @param encoded
     *                바이너리 인코딩된 EnvelopedData ASN1표준 구조
     * @exception SGPkcs7Exception
     *                    인코딩된 EnvelopedData 자료형 불일치
     */
    public void doDecode(byte[] encoded) throws SGPkcs7Exception {
        // ContentInfo의 ASN1구조로 읽어들임...
        contentInfo = getContentInfo(encoded);
        // EnvelopedData의 ASN1구조로 읽어들임...
        EnvelopedData ed = null;

        // doDecode replaces every parsed field, so calling it again (from doFinal or
        // setDetachedData) discards the earlier message.
        try {
            ed = EnvelopedData.getInstance(contentInfo.getContent());
        } catch (Exception e) {
            throw new SGPkcs7Exception("sg.pkcs7.decodeingFail",
                    new Object[] {"SGEnvelopedData"}, e);
        }

        encryptedContentInfo = ed.getEncryptedContentInfo();
        // 대칭키 암호화 알고리즘 지정
        encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
        recipientInfos = ed.getRecipientInfos();
    }

    /**
     * In ATTACHED mode the buffered EnvelopedData is parsed, the cipher is built, and the whole
     * content is decrypted here. In DETACHED mode the cipher must already be set by initDetached
     * or setDetachedData, otherwise cipher is null.
     */
    public byte[] doFinal() throws SGPkcs7Exception {
        if (type == ATTACHED) {
            doDecode(contents.toByteArray());
            // Resetting before decryption lets the instance take a fresh message afterwards, even
            // if decryption then fails.
            contents.reset();
            initBlockCipher();

            byte[] encContent = encryptedContentInfo.getEncryptedContent()
                    .getOctets();
            // A detached EnvelopedData carries no encrypted content; parsing one in ATTACHED mode
            // ends here.
            if (encContent == null) {
                throw new IllegalArgumentException(
                        "Invalid EnvelopedData: Content is null!!");
            }

            try {
                return contentData = cipher.doFinal(encContent);
            } catch (SGCryptoException ex) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", ex);
            }
        } else {
            try {
                return cipher.doFinal();
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }

    /**
     * 입력된 데이타를 마지막으로 처리하고 복호화된 바이트열을 리턴한다.
     * 
     * @return 복호화된 바이트열
     */
    public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
        return doFinal(input, 0, input.length);
    }

    /**
     * 입력된 데이타를 마지막으로 처리하고 복호화된 바이트열을 리턴한다.
     * 
     * @return 복호화된 바이트열
     */
    public byte[] doFinal(byte[] input, int offset, int len) throws SGPkcs7Exception {
        // ATTACHED treats these bytes as the tail of the encoded EnvelopedData, not as ciphertext;
        // DETACHED passes them to the cipher as ciphertext.
        if (type == ATTACHED) {
            contents.write(input, offset, len);
            return doFinal();
        } else {
            try {
                return cipher.doFinal(input, offset, len);
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }

    /**
     * SGEnvelopedData가 갖고 있는 ContentInfo를 반환한다.
     * 
     * @return ContentInfo
     */
    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /**
     * SGEnvelopedData가 갖고 있는 ContentInfo를 byte형태로 반환한다. 용도 - 바이너리 저장
     * - 전문 요청시 입력 값으로 사용 - 전문 응답의 결과 값 테스트
     * 
     * @return SGEnvelopedData 개체의 바이너리 값
     */
    public byte[] getEncoded() {
        return contentInfo.getDEREncoded();
    }

    /**
     * EnvelopedData의 EncryptedContentInfo 갖고 있는 정보를 반환한다.
     * 다음과 같은 정보를 갖고 있다. - 원본을 암호화한 대칭키 알고리즘의 OID - 세션키의 IV값
     * - 세션키로 암호화된 원본값
     * 
     * @return EncryptedContentInfo 타입
     */
    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /**
     * 원본 데이타를 암호화하는데 쓰였던 세션키의 암호화 알고리즘 OID 값
     * 
     * @return 대칭키 암호화 알고리즘 OID값
     */
    public String getEncryptionAlgOID() {
        return encAlg.getObjectId().getId();
    }

    /**
     * 원본 데이타를 암호화하는데 쓰였던 세션키의 IV값(초기화 값)
     * 
     * @return IV값
     */
    public AlgorithmParameters getEncryptionAlgParams() {
        // Relies on a JCA provider registered under this name; if it is missing, the failure
        // surfaces as an unchecked RuntimeException.
        try {
            AlgorithmParameters algParams = AlgorithmParameters.getInstance(OID
                    .getAlgName(this.getEncryptionAlgOID()), "ZenveTia_advance");
            algParams.init(encAlg.getParameters().getDERObject()
                    .getDEREncoded());
            return algParams;
        } catch (Exception ex) {
            throw new RuntimeException("exception getting encryption parameters " + ex);
        }
    }

    /**
     * 해당 원본 데이타에 대한 수신자의 정보를 갖고 있다.
     * 
     * @return ASN1Set
     */
    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    /**
     * 최종 메시지를 분석하기 위한 초기 설정
     * 
     * @param type
     *                복수개의 데이타 저장 유형(ATTACHED=0/DETACHED=1)
     * @param cert
     *                SGCertificate
     * @param prv
     *                SGPrivateKey
     */
    public void init(int type, SGCertificate cert, SGPrivateKey prv) {
        // Does not decode or build a cipher; in DETACHED mode setDetachedData must follow before
        // update or doFinal.
        this.type = type;
        recipientCert = cert;
        recipientKey = prv;
    }

    /**
     * 최종 메시지를 분석하기 위한 초기 설정(ATTACHED 설정)
     * 
     * @param secretKey
     */
    public void initAttached(SGSecretKey secretKey) {
        // Certificate and private key are left as they were; if either was set earlier,
        // initBlockCipher still takes the RSA path.
        this.type = ATTACHED;
        this.secretKey = secretKey;
    }

    /**
     * 최종 메시지를 분석하기 위한 초기 설정(ATTACHED 설정)
     * 
     * @param cert
     *                SGCertificate
     * @param prv
     *                SGPrivateKey
     */
    public void initAttached(SGCertificate cert, SGPrivateKey prv) {
        this.type = ATTACHED;
        this.recipientCert = cert;
        this.recipientKey = prv;
    }

    /**
     * 최종 메시지를 분석하기 위한 초기 설정(DETACHED 설정)
     * 
     * @param cert
     *                SGCertificate
     * @param prv
     *                SGPrivateKey
     * @param encoded
     *                바이너리 인코딩된 EnvelopedData
     * @exception SGPkcs7Exception
     *                    자료형 불일치, 대상 없음, 처리 실패 등의 문제가 발생할 경우 예외처리
     */
    public void initDetached(SGCertificate cert, SGPrivateKey prv,
            byte[] encoded) throws SGPkcs7Exception {
        type = DETACHED;
        recipientCert = cert;
        recipientKey = prv;
        // Decoding must come before initBlockCipher, which reads encAlg, the recipient infos and
        // the IV from the parsed structure.
        doDecode(encoded);
        initBlockCipher();
    }

    /**
     * 최종 메시지를 분석하기 위한 초기 설정(DETACHED 설정)
     * 
     * @param detachedData
     * @exception SGPkcs7Exception
     *                    자료형 불일치, 대상 없음, 처리 실패 등의 문제가 발생할 경우 예외처리
     */
    public void setDetachedData(byte[] detachedData) throws SGPkcs7Exception {
        if (type != DETACHED) {
            throw new IllegalStateException("Not detached type!");
        }

        // Only the private key is checked; a null certificate surfaces later as a key decryption
        // failure.
        if (recipientKey == null) {
            throw new IllegalStateException("Not initialized. "
                    + "call the init() function");
        }

        doDecode(detachedData);
        initBlockCipher();
    }

    /**
     * SGEnvelopedData의 결과는 PEM스타일의 Base-64 문자열로 산출된다.
     * 
     * @return SGEnvelopedData 최종 결과 Base-64 문자열
     */
    public String toString() {
        return P7Utillities.toPEM(getEncoded());
    }

    public byte[] update(byte[] input) throws SGPkcs7Exception,
            CloneNotSupportedException {
        return update(input, 0, input.length);
    }

    public byte[] update(byte[] input, int offset, int length)
            throws SGPkcs7Exception, CloneNotSupportedException {
        // ATTACHED returns an empty array because nothing can be decrypted until the whole
        // structure has arrived in doFinal.
        if (type == ATTACHED) {
            contents.write(input, offset, length);
            return new byte[] {};
        } else {
            try {
                if (false) {
                    throw (SGCryptoException) null;
                }
                return cipher.update(input, offset, length);
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception(
                        "sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }
}
