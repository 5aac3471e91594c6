package com.sg.welleza.api.pkcs7;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

/**
 * SignedData 메시지를 생성하고 검증하는 기능을 수행하는 클래스 <br>
 * 
 */
public class SGSignedData extends SignedDataCommon implements DataParser {
	private static Logger log = LoggerFactory.getInstance().getLogger(
			SGSignedData.class);

	// 0: attached, 1: detached
	protected int type = ATTACHED;

	// signedData 의 contents
	private SignedData signedData = null;

	/**
	 * In attached mode every update() is buffered here whole and decoded only in verify(), so the
	 * full PKCS#7 packet is held in memory.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();

	/**
	 * Filled by initDigesters() from the signer infos; null until then, and update() skips a null
	 * array instead of failing.
	 */
	private SGMessageDigest[] digesters = null;
	/**
	 * Keyed by digest algorithm name, so signers sharing one algorithm share one digester and the
	 * content is hashed once per algorithm.
	 */
	private HashMap digestMap = null;
	/**
	 * Keyed by the signer's IssuerAndSerialNumber; holds one verifier per signer that has no
	 * authenticated attributes, because those sign the content directly.
	 */
	private HashMap verifierMap = null;
	private SGSignVerifier[] signVerifiers = null;

	/**
	 * 서명정보 List를 추출한다.
	 * 
	 * @param p7Data DER 인코딩된 SignedData 정보
	 * @return 서명정보 List. Array of SGSignatureInfo
	 */
	public static List getSignatureInfos(byte[] p7Data) throws SGPkcs7Exception {
		// Runs a full attached verification first, so a packet whose signature fails never yields
		// a list.
		SGSignedData signedData = new SGSignedData();
		signedData.initAttached();
		signedData.update(p7Data);
		signedData.verify();
		return signedData.getSignatureInfos();
	}
	/**
	 * Must run after doDecode(), since it reads the signer infos of the decoded signedData.
	 * Signers with authenticated attributes only need a content digest to compare against their
	 * messageDigest attribute; signers without them need a verifier fed the raw content.
	 */
	private void initDigesters() throws SGPkcs7Exception {
		verifierMap = new HashMap();
		digestMap = new HashMap();

		Enumeration en = signedData.getSignerInfos().getObjects();
		try {
			while (en.hasMoreElements()) {
				SignerInfo info = SignerInfo.getInstance(en.nextElement());

				if (info.getAuthenticatedAttributes() == null) {
					SGCertificate sgCert = findCertificate(signedData
							.getCertificates(), info);
					// A signer without authenticated attributes cannot be checked without its
					// certificate, so a missing one stops setup here.
					if (sgCert == null)

						throw new SGPkcs7Exception(
								"cannot find certificate with (issuer = "
										+ IssuerAndSerialNumber.getInstance(
												(info.getSID().getId()))
												.getName().toString()
										+ ", sn = "
										+ IssuerAndSerialNumber.getInstance(
												(info.getSID().getId()))
												.getSerialNumber().getValue()
												.intValue());

					// Builds names such as "SHA256withRSA" from the digest OID's name and the
					// certificate key algorithm.
					String sigAlg = OID.getAlgName(info.getDigestAlgorithm()
							.getObjectId().getId())
							+ "with" + sgCert.getKeyAlgorithm();
					SGSignVerifier verifier = new SGSignVerifier(sigAlg);
					try {
						verifier.init(sgCert);
					} catch (SGException e) {
						throw new SGPkcs7Exception(e);
					}
					verifierMap.put(IssuerAndSerialNumber.getInstance(info.getSID()
							.getId()), verifier);

				} else {
					SGMessageDigest dig = null;
					dig = new SGMessageDigest(OID.getAlgName(info
							.getDigestAlgorithm().getObjectId().getId()));
					// A second signer with the same digest algorithm replaces the first digester,
					// leaving one entry per algorithm.
					digestMap.put(OID.getAlgName(info.getDigestAlgorithm()
							.getObjectId().getId()), dig);
				}
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
		}

		// Map views are copied to arrays so update() can feed every digester and verifier without
		// map lookups.
		digesters = new SGMessageDigest[digestMap.size()];
		digestMap.values().toArray(digesters);
		signVerifiers = new SGSignVerifier[verifierMap.size()];
		verifierMap.values().toArray(signVerifiers);
	}

	/**
	 * SignedData 에 서명자 정보를 등록한다. <br>
	 * private key가 등록된 인증서를 추가하면 signer Info 로 추가된다.
	 * 
	 * @param sgCert Signer Certificate
	 * @param sgPriKey Signer Certificate의 PrivateKey
	 * @throws SGPkcs7Exception SignedData의 서명자 정보 추가중에 발생하는 에러가 발생할 경우
	 */
	public void addSigner(SGCertificate sgCert, SGPrivateKey sgPriKey)
			throws SGPkcs7Exception {
		addSigner(sgCert, sgPriKey, null);
	}

	/**
	 * With digestAlg null, the algorithm comes from the existing signers. This method needs
	 * signedData to be decoded already, as it extends it with one more signer.
	 */
	public void addSigner(SGCertificate sgCert, SGPrivateKey sgPriKey,
			String digestAlg) throws SGPkcs7Exception {

		try {
			ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();
			ASN1Set certficates = signedData.getCertificates();
			ASN1Set signerInfos = signedData.getSignerInfos();

			byte[] digest = null;
			Enumeration en = signedData.getSignerInfos().getObjects();
			SignerInfo info = null;

			// get the message digest which attribute is in selected SignerInfo
			while (en.hasMoreElements()) {
				info = SignerInfo.getInstance(en.nextElement());

				if (info.getAuthenticatedAttributes() != null) {
					Enumeration ene = info.getAuthenticatedAttributes()
							.getObjects();

					while (ene.hasMoreElements()) {
						Attribute attr = Attribute.getInstance(ene.nextElement());

						if (attr.getAttrType().equals(
								PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
							digest = DEROctetString.getInstance(
									attr.getAttrValues().getObjectAt(0))
									.getOctets();
						}

					}
					break;
				}
			}

			SignerInfo signer = null;

			// No existing digest means the content must be signed directly, which needs the
			// content bytes, so detached data cannot be handled here.
			if (digest == null) {
				if (contentData == null) {
					throw new IllegalStateException(
							"Detached Message is not support!");
				}
				// The first declared digest algorithm overrides the caller's choice, so the new
				// signature matches the algorithm already listed.
				if (digestAlgorithms.size() > 0) {
					digestAlg = OID.getAlgName(AlgorithmIdentifier.getInstance(
							digestAlgorithms.getObjectAt(0)).getObjectId()
							.getId());
				}

				SGSigner signer2 = new SGSigner(digestAlg + "with"
						+ sgCert.getKeyAlgorithm());
				signer2.init(sgPriKey, sgCert);
				signer2.update(contentData);
				signer = getSignerInfo(null, sgCert, sgPriKey, digestAlg, null,
						signer2.sign());

			} else {
				// If the caller asked for another algorithm, the reused digest no longer fits and
				// the content is hashed again with the requested one.
				if (digestAlg != null) {
					if (!digestAlg.equals(info.getDigestAlgorithm())) {
						if (signedData.getEncapContentInfo() == null) {
							throw new IllegalStateException(
									"Detached Message is not support!");
						}
						SGMessageDigest digester = new SGMessageDigest(
								digestAlg);
						digester.update(contentData);
						digest = digester.digest();
					}
				} else {
					digestAlg = OID.getAlgName(info.getDigestAlgorithm()
							.getObjectId().getId());
				}

				signer = getSignerInfo(null, sgCert, sgPriKey, digestAlg,
						digest, null);
			}

			signerInfos = append(signerInfos, signer);
			certficates = append(certficates, ASN1Object.fromByteArray(sgCert.getEncoded()));

			// SignedData is rebuilt because the sets were changed after it was built; CRLs are
			// dropped (null) in the new object.
			signedData = new SignedData(digestAlgorithms, signedData
					.getEncapContentInfo(), certficates, null, signerInfos);
		} catch (Exception e) {
			// Any failure, including the IllegalStateException above, is wrapped in one
			// SGPkcs7Exception.
			Object[] par = { "SGSignedData" };
			throw new SGPkcs7Exception("sg.pkcs7.verificationFail", par, e);
		}

	}

	/**
	 * SignedData DER 인코딩된 byte 정보를 ASN1 객체로 변환한다.
	 * 
	 * @param p7bytes decode 대상이 되는 DER 인코딩된 SignedData
	 * @throws SGPkcs7Exception decode 도중에 발생하는 에러가 발생할 경우
	 */
	public void doDecode(byte[] p7bytes) throws SGPkcs7Exception {
		ContentInfo cinfo = getContentInfo(p7bytes);
		signedData = SignedData.getInstance(cinfo.getContent());

		// Detached packets carry no content, so contentData is left as it was and must come from
		// update() data.
		if (signedData.getEncapContentInfo().getContent() != null) {
			// OCTET STRING content is unwrapped to its raw bytes; any other type is kept in its
			// full DER encoding, tag and length included.
			if (signedData.getEncapContentInfo().getContent() instanceof ASN1OctetString) {
				contentData = DEROctetString.getInstance(
						signedData.getEncapContentInfo().getContent())
						.getOctets();
			} else {
				try {
					contentData = signedData.getEncapContentInfo().getContent()
							.getDERObject().getEncoded();
				} catch (IOException e) {
					throw new SGPkcs7Exception(
							"Failed to parse the content data in the signed data.",
							e);
				}
			}
		}
	}

	/**
	 * SignedData 객체에 DATA를 추가하고, Verifier객체별로 모든 데이터를 설정하고 서명 검증 결과를 반환한다. <br>
	 * AttachedData 구조인 경우 내부 Contents 데이터로 초기화하여 검증 서명을 수행하고, 
	 * Detached일 경우 전달받은 데이터로 검증을 수행한다.
	 * 
	 * @return 검증할 대상이 되는 data(content의 원문or전달받은 data)
	 * @throws Exception 검증중에 발생하는 에러가 있을 경우
	 */
	@Override
	public byte[] doFinal() throws SGPkcs7Exception {
		return verify();
	}

	/**
	 * 전달받은 data를 update와 동일하게 처리한다.
	 * 
	 * @param data 초기화 데이터
	 * @return 검증 데이터
	 */
	@Override
	public byte[] doFinal(byte[] data) throws SGPkcs7Exception {
		return update(data);
	}

	/**
	 * signedData 인자중 오프셋과 길이에 대한 처리를 지원한다. <br>
	 * 
	 * @param data 초기화 데이터
	 * @param offset 오프셋
	 * @param length 데이터의 길이
	 * @return 검증 데이터
	 */
	@Override
	public byte[] doFinal(byte[] data, int offset, int length) throws SGPkcs7Exception {
		return update(data, offset, length);
	}

	/**
	 * signedData의 원문 정보를 반환한다.
	 * 
	 * @return 원문
	 */
	public byte[] getContent() {
		return contentData;
	}

	/**
	 * SignedData 정보를 DER 인코딩하여 반환한다.
	 * 
	 * @return DER 인코딩된 SignedData 정보
	 * @throws IllegalStateException SignedData가 없는 경우
	 */
	@Override
	public byte[] getEncoded() {
		// signedData is set only by doDecode() and cleared by reset(), so encoding before
		// decoding, or after a reset, fails here.
		if (signedData == null) {
			throw new IllegalStateException("is not verified SignedData.");
		}
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
		return contentInfo.getDEREncoded();
	}

	/**
	 * ASN1 객체로 생성된 각각의 서명자 정보를 SGSignatureInfo 클래스로 변환하여 List 객체로 생성한다.
	 */
	@SneakyThrows
	public List getSignatureInfos() {
		Enumeration en = signedData.getSignerInfos().getObjects();
		List list = new ArrayList();

		while (en.hasMoreElements()) {
			SignerInfo info = SignerInfo.getInstance(en.nextElement());

			// A tagged SID is a subjectKeyIdentifier; only IssuerAndSerialNumber can be matched to
			// a certificate here.
			if (info.getSID().isTagged()) {
				throw new SGPkcs7Exception(
						"not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
			}

			SGCertificate cert = null;

			try {
				cert = findCertificate(signedData.getCertificates(), info);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(
						"Failed to find the certificate to have signed.", e);
			}

			SGSignatureInfo sigInfo = null;

			if (info.getAuthenticatedAttributes() != null) {

				Enumeration attrs = info.getAuthenticatedAttributes()
						.getObjects();

				while (attrs.hasMoreElements()) {
					AttributeTypeAndValue attrTV = AttributeTypeAndValue.getInstance(
							attrs.nextElement());

					if (attrTV.getType().equals(
							PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
						// The signingTime value is a SET; only its first element is read, as a UTC
						// time.
						DERUTCTime date = DERUTCTime.getInstance(DERSet
								.getInstance(attrTV.getValue())
								.getObjectAt(0));
						sigInfo = new SGSignatureInfo(cert, date.getTime());
					}
				}
			}

			// Signers without a signingTime attribute still get an entry, with a null time, so the
			// list has one item per signer.
			if (sigInfo == null) {
				sigInfo = new SGSignatureInfo(cert, null);
			}

			list.add(sigInfo);
		}

		return list;
	}

	/**
	 * signedtData의 signedData 객체를 반환한다.
	 * 
	 * @return signedData
	 */
	public SignedData getSignedData() {
		return signedData;
	}

	/**
	 * SGSignedData를 분석하기 이전에 진행되는 SGSignedData 객체의 초기화 작업이다. <br>
	 * SGSignedData가 attach 데이터 형태를 가질지(type = 0),
	 * detached 데이터 형태를 가질지(type = 1)를 설정한다.
	 * 
	 * @param type 0(attached) or 1(detached)
	 */
	public void init(int type) {
		init(type, null);
	}

	/**
	 * SGSignedData를 분석하기 이전에 진행되는 SGSignedData 객체의 초기화 작업이다. <br>
	 * SGSignedData가 attach 데이터 형태를 가질지(type = 0),
	 * detached 데이터 형태를 가질지(type = 1)를 설정한다.
	 * 
	 * @param type 0(attached) or 1(detached)
	 * @param customSignerCerts Certificate Chain 대체 인증서 목록
	 */
	public void init(int type, SGCertificate[] customSignerCerts) {
		this.type = type;
		this.customSignerCerts = customSignerCerts;
	}

	/**
	 * SignedData 데이터의 형태를 첨부(Attached)형태로 설정한다.
	 */
	public void initAttached() {
		type = ATTACHED;
	}

	/**
	 * SignedData 데이터의 형태를 첨분(Detached)형태로 설정한다.
	 * 
	 * @param bytes detached packet
	 * @throws SGPkcs7Exception detached 데이터 초기화에 에러가 발생할 경우
	 */
	public void initDetached(byte[] bytes) throws SGPkcs7Exception {
		// Decoding and digester setup come first, so the update() calls that follow are hashed and
		// verified as they stream.
		type = DETACHED;
		doDecode(bytes);
		initDigesters();
	}

	/**
	 * verifierMap and signVerifiers are not cleared here; the next initDigesters() replaces both
	 * maps.
	 */
	public void reset() {
		contents.reset();
		signedData = null;
		digesters = null;
		digestMap = null;
	}

	/**
	 * detached 형태일 경우 분리된 데이터 정보를 SignedData에 추가한다.
	 * 
	 * @param bytes Detached 정보
	 * @throws SGPkcs7Exception Detached 정보를 설정하던 중에 발생한 에러가 있을 경우
	 */
	@Override
	public void setDetachedData(byte[] bytes) throws SGPkcs7Exception {
		// Attached packets carry their own content, so a separate detached packet is accepted only
		// in type 1.
		if (type != DETACHED) {
			throw new IllegalStateException("Not detached type!");
		}
		doDecode(bytes);
		initDigesters();
	}

	@Override
	public String toString() {
		return P7Utillities.toPEM(getEncoded());
	}

	/**
	 * SGSignedData 객체에 데이터를 추가한다.
	 * 
	 * @param data 데이터 버퍼
	 */
	@Override
	public byte[] update(byte[] data) throws SGPkcs7Exception {
		return update(data, 0, data.length);
	}

	/**
	 * Attached일 경우 전달받은 data를 버퍼에 저장하고, 그 외에는 Digester 및 Verifier 객체에 data를 업데이트한다.
	 * 
	 * @param data 데이터 버퍼
	 * @param offset 시작지점
	 * @param length 데이터 길이
	 * @throws SGPkcs7Exception Verifier 업데이트가 정상적으로 처리되지 않았을 경우
	 */
	@Override
	@SneakyThrows
	public byte[] update(byte[] data, int offset, int length) throws SGPkcs7Exception {
		// Attached input is the packet itself, not the content, so it is only buffered here and
		// returns an empty array.
		if (type == ATTACHED) {
			contents.write(data, offset, length);
			return new byte[0];
		}

		if (digesters != null) {
			for (int i = 0; i < digesters.length; i++) {
				digesters[i].update(data, offset, length);
			}
		}
		if (signVerifiers != null) {
			try {
				for (int i = 0; i < signVerifiers.length; i++) {
					signVerifiers[i].update(data, offset, length);
				}
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			} catch (SGException e) {
				throw new SGPkcs7Exception(e);
			}
		}

		// Detached mode returns a copy of the slice just fed, e.g. offset 2 and length 3 give a
		// new 3-byte array.
		byte[] bytes = new byte[length];
		System.arraycopy(data, offset, bytes, 0, length);
		return bytes;
	}

	/**
	 * SGSignedData의 서명을 검증한다.
	 * 
	 * @return ATTACHED인 경우 contents 데이터, DETACHED인 경우 빈 배열
	 * @throws SGException Signer Cert가 없거나, digester가 없거나, 서명 검증에 문제가 있는 경우
	 */
	@SneakyThrows
	public byte[] verify() throws SGPkcs7Exception {
		if (type == ATTACHED) {
			// The buffer is cleared as soon as it is decoded, so a second verify() without new
			// data decodes an empty buffer.
			doDecode(contents.toByteArray());
			contents.reset();
			initDigesters();
			
			// An attached packet must hold content; without it the digests would be checked
			// against nothing.
			if (contentData == null) {
				throw new IllegalArgumentException(
						"Illegal SignedData: Content is null!!");
			}
			if (digesters != null) {
				for (int i = 0; i < digesters.length; i++) {
					digesters[i].update(contentData);
				}
			}
			if (signVerifiers != null) {
				try {
					for (int i = 0; i < signVerifiers.length; i++) {
						signVerifiers[i].update(contentData);
					}
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}
		}
		// In detached mode the digesters and verifiers must already have been fed through
		// update(); verifySign compares against what they hold at this point.
		verifySign(null, digestMap, verifierMap, signedData.getCertificates(),
				signedData.getSignerInfos());
		return (type == ATTACHED) ? contentData : new byte[0];
	}

	/** The set with one more element. */
	private static ASN1Set append(ASN1Set set, DEREncodable obj) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Enumeration en = set.getObjects(); en.hasMoreElements();)
			v.add((DEREncodable) en.nextElement());
		v.add(obj);
		return new DERSet(v);
	}
}
