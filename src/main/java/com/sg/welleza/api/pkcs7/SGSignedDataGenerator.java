package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * SignedData 메시지를 생성하는 유틸리티 클래스 <br>
 * 
 */
public class SGSignedDataGenerator extends SignedDataCommon implements DataGenerator {
	// 0: attached, 1: detached, 2: attached multi, 3: detached multi
	private int type = 0;
	/**
	 * Holds the content only in types 0 and 2, where it is embedded in the output; detached types
	 * only hash it.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private List signerCerts = new ArrayList();
	private SGMessageDigest digester = null;
	/**
	 * Used only in multi types 2 and 3, with one signer per certificate in addSignerCertificate()
	 * order, so index i here matches index i in signerCerts.
	 */
	private List signers = null;
	private byte[] encodedBytes = null;

	private String digestAlgorithm;

	/**
	 * SignedDataGenerator 객체를 생성한다.
	 */
	public SGSignedDataGenerator() {
		// SHA256 is the default digest algorithm when none is given.
		this("SHA256");
	}

	/**
	 * SignedDataGenerator 객체를 생성한다.
	 * 
	 * @param digestAlg Hash알고리즘의 이름(SHA1. SHA256 등등)
	 */
	public SGSignedDataGenerator(String digestAlg) {
		digestAlgorithm = digestAlg;
	}

	public void addSignerCertificate(SGCertificate sgCert, SGPrivateKey sgPriKey) throws SGCryptoException {
		if ((sgCert == null) || (sgPriKey == null)) {
			throw new SGCryptoException("Certificate is NULL");
		}
		SGCertificateSet certSet = new SGCertificateSet();
		certSet.setSignCertificate(sgCert);
		certSet.setSignPrivateKey(sgPriKey);

		addSignerCertificate(certSet);
	}

	/**
	 * SignedData 메시지에 서명자 정보를 추가하는 메소드
	 * 
	 * @param certSet 서명자 인증서와 비밀키
	 */
	public void addSignerCertificate(SGCertificateSet certSet) throws SGCryptoException {
		signerCerts.add(certSet);

		// In multi mode each signer must start before the data arrives, because update() streams
		// into every signer; init(type) must therefore be called before certificates are added.
		if (type == 2 || type == 3) {
			if (signers == null) {
				signers = new ArrayList();
			}
			SGSigner signer = new SGSigner(digestAlgorithm + "with"
					+ certSet.getSignCertificate().getKeyAlgorithm());
			signer.init(certSet.getSignPrivateKey(), certSet.getSignCertificate());
			signers.add(signer);
		}
	}

	public void addSignerCertificate(PublicKey publicKey, SGPrivateKey priKey)
			throws SGCryptoException {

		if ((publicKey == null) || (priKey == null)) {
			throw new SGCryptoException("Certificate is NULL");
		}
		// A bare public key is wrapped as a "RAW" certificate; doEncode() leaves such certificates
		// out of the certificate set.
		SGCertificateFactory factory = SGCertificateFactory.getInstance("RAW");
		SGCertificate sgCert = factory.generateCertificate(publicKey
				.getEncoded());
		addSignerCertificate(sgCert, priKey);
	}

	/**
	 * SignedData의 각각 서명자 정보를 SignerInfo 객체로 변환해서 SignerInfos 객체로 생성한다
	 */
	byte[] doEncode() throws SGPkcs7Exception {
		byte[] digest = null;
		if (digester != null) {
			// digest() ends the running hash, so doEncode() works only once per init; getEncoded()
			// caches the result for that reason.
			digest = digester.digest();
		}

		byte[] content = contents.toByteArray();

		ASN1EncodableVector signerInfoVector;
		try {
			ASN1EncodableVector certificateVector = new ASN1EncodableVector();

			signerInfoVector = new ASN1EncodableVector();

			for (int i = 0; i < signerCerts.size(); i++) {
				SGCertificateSet certSet = (SGCertificateSet) signerCerts.get(i);
				if(!certSet.getSignCertificate().getType().equalsIgnoreCase("RAW"))
					certificateVector.add(ASN1Object.fromByteArray(certSet.getSignCertificate().getEncoded()));

				try {
					byte[] bytes = null;
					// Multi types get finished signatures here; single types pass the shared
					// digest instead, and getSignerInfo signs it.
					if (type == 2 || type == 3) {
						bytes = ((SGSigner) signers.get(i)).sign();
					}
					
					SignerInfo signerInfo = getSignerInfo(null, certSet.getSignCertificate(), certSet.getSignPrivateKey(), digestAlgorithm,
						digest, bytes);
				
					signerInfoVector.add(signerInfo);
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}

			DERSet digestAlgs;
			// Only one digest algorithm is listed, since every signer uses digestAlgorithm.
			digestAlgs = new DERSet(new AlgorithmIdentifier((new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm))),
				new DERNull())); 
			
			ContentInfo cInfo = null;
			// Types 0 and 2 embed the content; types 1 and 3 leave it out, so the verifier must
			// supply the data separately.
			if (type == 0 || type == 2) {
				cInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content));
			} else {
				cInfo = new ContentInfo(CMSObjectIdentifiers.data, null);
			}

			SignedData sData = new SignedData(digestAlgs, cInfo, new DERSet(certificateVector), null, new DERSet(signerInfoVector));

			return new ContentInfo(CMSObjectIdentifiers.signedData, sData).getDEREncoded();

		} catch (IOException ioe) {
			throw new SGPkcs7Exception(ioe.getMessage());
		}

	}

	@Override
	public byte[] doFinal() {
		// Finishing produces nothing; the result comes from getEncoded().
		return new byte[0];
	}

	@Override
	public byte[] doFinal(byte[] buff) throws SGPkcs7Exception {
		return update(buff);
	}

	@Override
	public byte[] doFinal(byte[] buff, int offset, int length)
			throws SGPkcs7Exception {
		return update(buff, offset, length);
	}

	@Override
	public byte[] getEncoded() throws SGPkcs7Exception {
		// Encoded once; later updates or signers are not reflected unless encodedBytes is rebuilt.
		if (encodedBytes == null) {
			encodedBytes = doEncode();
		}
		return encodedBytes;
	}
	/**
	 * 주어진 데이터에 대한 PEM 형식의 SignedData을 반환한다.
	 * @return PEM 형식의 SignedData
	 * @exception SGPkcs7Exception 인코딩 중 에러가 발생한 경우
	 */
	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	}
	

	/**
	 * 
	 * <pre>
	 * Attached Single Signature으로 초기화한다.
	 * </pre>
	 * 
	 * @throws SGPkcs7Exception
	 *             signedData를 생성하는 중 에러가 발생한 경우
	 */
	public void init() throws SGPkcs7Exception {
		init(0);
	}

	/**
	 * <pre>
	 * type 값이 attached(0) or detached(1)일 경우 ( Single Signature ) 해당 값에 초기화시 필요한 객체를 생성한다.
	 * type 값이 attached multi(2), detached multi(3)일 경우 ( Multi Signature ) 각각의 인증서를 Add 시 필요한 객체가 생성된다.
	 * </pre>
	 * 
	 * @param type 0, 1, 2, 3
	 * 
	 * @throws SGPkcs7Exception
	 *             type에 맞는 업데이트할 데이터를 생성하지 못한 경우
	 */
	public void init(int type) throws SGPkcs7Exception {
		this.type = type;

		// If AttachedSingle or DetachedSingle
		if (this.type == 0 || this.type == 1) {
			try {
				this.digester = new SGMessageDigest(digestAlgorithm);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
		}
	}

	/**
	 * The digester, signers and signer certificates are kept, so a reset generator still signs
	 * with the old signers; the cached encoding is cleared.
	 */
	public void reset() {
		this.type = 0;
		contents.reset();
		encodedBytes = null;
	}

	@Override
	public byte[] update(byte[] buff) throws SGPkcs7Exception {
		return update(buff, 0, buff.length);
	}

	/**
	 * <pre>
	 * 입력된 버퍼를 업데이트한다.
	 * ATTACHED의 경우 입력된 데이터를 내부 버퍼에 첨부하고 서명에 필요한 데이터 업데이트를 실행한다.  
	 * DETACHED의 경우 입력된 데이터는 서명을 위한 데이터일 뿐이므로 서명에 필요한 데이터 업데이트만 실행한다.
	 * </pre>
	 * 
	 * @param buff 데이터
	 * @param offset 버퍼의 시작지점
	 * @param length 데이터의 길이
	 * @throws SGPkcs7Exception
	 *             signer에 데이터를 업데이트하다 실패한 경우
	 */
	@Override
	public byte[] update(byte[] buff, int offset, int length) throws SGPkcs7Exception {
		if (type == 0 || type == 2) {
			contents.write(buff, offset, length);
		}
		
		// Multi types require signers to exist, so at least one certificate must be added before
		// the first update; single types require init() for the digester.
		if (type == 2 || type == 3) {
			try{
				for(int i=0; i < signers.size(); i++){
					((SGSigner) signers.get(i)).update(buff, offset, length);
				}
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			}

		}else{
			digester.update(copyBytes(buff, offset, length));	
		}

		byte[] data = new byte[length];
		System.arraycopy(buff, offset, data, 0, data.length);
		return data;
	}
}
