package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * PKCS#7 standard EnvelopedData 생성 클래스<br>
 * 해당 클래스는 수신자 무관한 암호화된 builk 데이타 생성에 활용한다.<br>
 */
public class SGEnvelopedDataGenerator implements DataGenerator {

	/**
	 * 기본 알고리즘의 SGBlockCipher 객체를 생성하고 해당 알고리즘을 할당한다.<br>
	 */
	public SGEnvelopedDataGenerator() {
		// The algorithm name is taken from the cipher so that the default and the explicit
		// constructor agree.
		cipher = new SGBlockCipher();
		algorithm = cipher.getAlgorithm();
		recipients = new ArrayList();
	}

	/**
	 * 입력된 알고리즘으로 SGBlockCipher 객체를 생성하고 해당 알고리즘을 할당한다.<br>
	 * 
	 * @param algorithm
	 *            사용할 알고리즘<br>
	 */
	public SGEnvelopedDataGenerator(String algorithm) {
		cipher = new SGBlockCipher(algorithm);
		this.algorithm = algorithm;
		recipients = new ArrayList();
	}

	/**
	 * 등록된 수신자별로 세션키를 수신자 인증서의 공개키로 암호화하여 EnvelopedData의
	 * RecipientInfos를 산출한다.<br>
	 * 
	 * @return ASN1Set
	 */
	private ASN1Set getRecipientInfos(byte[] encryptedSessionKey)
			throws SGPkcs7Exception {
		// 1:n의 수신자 설정을 위한 DERSet
		ASN1EncodableVector infos = new ASN1EncodableVector();
		try {
			// A single RSA context is reused and re-initialised for each recipient in list order;
			// with no recipients the set is empty.
			SGRsaCipher rc = new SGRsaCipher("RSA");
			for (int i = 0; i < recipients.size(); i++) {
				// RecipientInfo 설정
				// 인증서에 적용하는 RSA암호화시의 알고리즘을 설정
				AlgorithmIdentifier encAlg = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.rsaEncryption);
				// 아래는 수신자의 Public Key로 세션키를 암호화하는 작업..
				rc.init((SGCertificate) recipients.get(i));
				// 지정한 인증서의 공개키로 암호화
				byte[] enc = rc.doFinal(encryptedSessionKey);
				if (enc == null)
					throw new SGPkcs7Exception(
							"sg.pkcs7.sysmetricKeyEncryptionFail");

				// Every recipient is wrapped with the same session key, so any recipient can
				// decrypt the whole content.
				infos.add(new RecipientInfo(new KeyTransRecipientInfo(
						getRecipientIdentifier((SGCertificate) recipients
								.get(i)), encAlg, new DEROctetString(enc))));
			}
		} catch (SGCryptoException ex) {
			// The cause is dropped here, unlike the other wrappers in this class.
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
		}

		return new DERSet(infos);
	}

	public void addRecipient(SGCertificate cert) {
		recipients.add(cert);
	}

	public byte[] doFinal() throws SGPkcs7Exception {
		byte[] encrypted = null;
		try {
			encrypted = cipher.doFinal();
			// In ATTACHED mode ciphertext is kept in contents for getEncoded and null is returned;
			// DETACHED returns it to the caller to carry separately.
			if (type == ATTACHED) {
				contents.write(encrypted);
				encrypted = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}

		return encrypted;
	}

	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return this.doFinal(input, 0, input.length);
	}

	public byte[] doFinal(byte[] input, int offset, int len) throws SGPkcs7Exception {
		byte[] encrypted;
		try {
			encrypted = cipher.doFinal(input, offset, len);
			if (type == ATTACHED) {
				contents.write(encrypted);
				encrypted = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}

		return encrypted;
	}

	/**
	 * 설정된 대칭키를 이용하여 입력된 원본데이타를 암호화하고 수신자의 인증서정보를 함께 생성한다.<br>
	 * 
	 * @return ContentInfo ASN.1 DER구조의 바이트열
	 */
	public byte[] getEncoded() throws SGPkcs7Exception {
		// The IV goes into the algorithm parameters as an OCTET STRING, which is the form
		// SGEnvelopedData.initBlockCipher reads back.
		AlgorithmIdentifier encAlg = null;
		try {
			encAlg = new AlgorithmIdentifier(new DERObjectIdentifier(cipher
					.getAlgorithmOID()), new DEROctetString(secretKey.getIv()));
		} catch (Exception ex) {
			throw new SGPkcs7Exception("sg.pkcs7.encodeingFail",
					new Object[] {"SGEnvelopedData"}, ex);
		}

		// 세션키로 암호화한 정보를 EncryptedContentInfo에 Wrapping.
		encryptedContentInfo = new EncryptedContentInfo(
				CMSObjectIdentifiers.data, encAlg,
				(type == ATTACHED ? new DEROctetString(contents.toByteArray())
						: null));

		// recipientInfos에 설정된 모든 인증서로 부터 세션키를 인증서의 공개키로 암호화하여 Wrapping.
		recipientInfos = getRecipientInfos(secretKey.getKey());
		// Must follow doFinal; otherwise the content holds only what update has buffered so far,
		// and secretKey is null before init.
		EnvelopedData ed = new EnvelopedData(null, recipientInfos,
				encryptedContentInfo, null);

		// ContentInfo는 ASN1구조의 가장 최상위 구조... 여기에 EnvlopedData를 Wrapping!!
		ContentInfo contentInfo = new ContentInfo(
				CMSObjectIdentifiers.envelopedData, ed);
		return contentInfo.getDEREncoded();
	}

	/**
	 * SGEnvelopedDataGenerator에서 생성한 데이타를 Base-64의 문자열(PEM 스타일)으로
	 * encoding한다.<br>
	 * 
	 * @return Base-64 String<br>
	 */
	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(this.getEncoded());
	}

	/**
	 * 대칭키로 암호화된 원본 데이타(실제 맨처음 전송시 입력한 원본에 대한 암호화된 데이타)를 갖고 있다.
	 * 
	 * @return EncryptedContentInfo(ASN1Object tagged in contextSpecific)
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * 여러명의 수신자 중 번호에 해당되는 수신자의 SGCertificate정보를 산출한다.
	 * 
	 * @return SGCertificate
	 */
	public SGCertificate getRecipient(int idx) {
		return (SGCertificate) recipients.get(idx);
	}

	/**
	 * 주어진 인증서로부터 RecipientIdentifier를 생성한다.
	 * 
	 * @see #addRecipient
	 */
	RecipientIdentifier getRecipientIdentifier(SGCertificate rip)
			throws SGCryptoException {
		// A RAWCertificate is parsed as SubjectPublicKeyInfo and identified by key identifier;
		// SGEnvelopedData only matches IssuerAndSerialNumber, so such recipients cannot be found
		// there.
		if (rip instanceof RAWCertificate) {
			try {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo
						.getInstance(ASN1Object.fromByteArray(rip.getEncoded()));
				SubjectKeyIdentifier ki = SubjectKeyIdentifier
						.getInstance(info);
				DERObject skiValue = ki.getDERObject();
				ASN1OctetString oct = ASN1OctetString.getInstance(skiValue);
				RecipientIdentifier recipientId = RecipientIdentifier
						.getInstance(oct);
				return recipientId;
			} catch (IOException e) {
				throw new SGCryptoException(
						"Failed to parse the certificate of recipient.", e);
			}
		} else {
			// The cast assumes getIssuerDN returns an X509Name, which holds only for certificate
			// implementations that return that type.
			X509Name name = (X509Name) rip.getX509Certificate()
					.getIssuerDN();
			BigInteger serialNumber = rip.getX509Certificate()
					.getSerialNumber();

			IssuerAndSerialNumber ias = new IssuerAndSerialNumber(name,
					serialNumber);

			RecipientIdentifier recipientId = RecipientIdentifier
					.getInstance(ias);

			return recipientId;
		}
	}

	/**
	 * 생성된 수신자 정보(RecipientInfos)를 반환한다.
	 * 
	 * @return ASN1Set
	 */
	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}

	/**
	 * 자신에게 할당된 여러명의 수신자 정보를 리턴한다.
	 * 
	 * @return List
	 */
	public List getRecipientList() {
		// The live list is returned, so the caller's changes alter the recipient set.
		return recipients;
	}

	/**
	 * 메세지 일괄 작업을 위한 초기 설정(ATTACHED 설정)
	 */
	public void init() throws SGPkcs7Exception {
		init(ATTACHED);
	}

	/**
	 * 메세지 일괄 작업을 위한 초기 설정
	 * 
	 * @param type
	 *            데이타 저장 유형(ATTACHED/DETACHED)<br>
	 *            난수 생성된 IV를 사용
	 */
	public void init(int type) throws SGPkcs7Exception {
		// Generates a fresh random key and IV, 16 and 16 bytes going by the arguments.
		init(type, SGSecretKeyFactory.getInstance().generate(16, 16));
	}

	/**
	 * 메세지 일괄 작업을 위한 초기 설정
	 * 
	 * @param type
	 *            데이타 저장 유형(ATTACHED/DETACHED)
	 * @param secretKey
	 *            EnvelopedData를 만들기 위한 키를 설정
	 */
	public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception {
		// Recipients and buffered contents are kept; call reset() between messages.
		this.type = type;
		this.secretKey = secretKey;

		try {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
	}

	/**
	 * 설정된 수신자, 비밀키, 암호화 결과 등을 초기 상태로 되돌린다.
	 */
	public void reset() {
		type = ATTACHED;
		recipients = new ArrayList();
		contents.reset();
		// recipients is replaced rather than cleared, so a list obtained earlier from
		// getRecipientList keeps its entries.
		cipher.reset();
		secretKey = null;
		encryptedContentInfo = null;
		recipientInfos = null;
	}

	public String toString() {
		try {
			// Encodes each time it is called, so every call re-encrypts the session key for all
			// recipients.
			return P7Utillities.toPEM(this.getEncoded());
		} catch (SGPkcs7Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public byte[] update(byte[] input) throws SGPkcs7Exception,
			CloneNotSupportedException {
		return update(input, 0, input.length);
	}

	public byte[] update(byte[] input, int offset, int length)
			throws SGPkcs7Exception, CloneNotSupportedException {
		byte[] encrypted;
		try {
			if (false) {
				throw (SGCryptoException) null;
			}
			encrypted = cipher.update(input, offset, length);
			if (type == ATTACHED) {
				contents.write(encrypted);
				encrypted = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}

		return encrypted;
	}

	// 암호화 시행
	private SGBlockCipher cipher = null;

	private String algorithm;

	private int type = ATTACHED;

	// 최종 문자열에 대한 최종 결과(Builk 데이터 암호화한 결과!!)
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();

	public static final int ATTACHED = 0;

	public static final int DETACHED = 1;

	private EncryptedContentInfo encryptedContentInfo;

	private ASN1Set recipientInfos;

	// 수신자의 정보(암호화된 비밀키를 전송하기 위한 인증서(공개키)정보를 가지고 있다.)
	private List recipients;

	// init 호출 시 할당
	private SGSecretKey secretKey;

}
