/*
 * Builds a PKCS#7 signed-and-enveloped message. The content is encrypted under a symmetric session
 * key, and that key is RSA-encrypted once per recipient certificate. The caller adds recipients,
 * calls init with a mode, adds signers, streams the data through update and doFinal, then calls
 * getEncoded, which assembles the ContentInfo once. The mode passed to init drives every step.
 * Modes 0 and 2 buffer the ciphertext internally and embed it, while 1 and 3 return it to the
 * caller and omit the encrypted content. Modes 2 and 3 feed the plaintext to one signer per signer
 * certificate, and 0 and 1 feed it to a single shared digest.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SGSignedAndEnvelopedDataGenerator extends SignedDataCommon implements DataGenerator {
	/**
	 * Mode taken from init; reset puts it back to 0.
	 */
	private int type = 0;

	/**
	 * Holds the ciphertext in modes 0 and 2; its bytes become the encrypted content in doEncode.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();

	private String encAlgorithm;
	private String digestAlgorithm;

	private SGBlockCipher cipher = null;
	private SGSecretKey secretKey;

	private List recipients;

	private EncryptedContentInfo encryptedContentInfo;

	private ASN1Set recipientInfos;

	/**
	 * SGCertificateSet entries in insertion order; doEncode pairs entry i here with entry i of
	 * signers.
	 */
	private List signerCerts = new ArrayList();

	/**
	 * Created by init only for modes 0 and 1, and fed the plaintext rather than the ciphertext.
	 */
	private SGMessageDigest digester = null;
	/**
	 * Created lazily by addSignerCertificate, and only when the mode is already 2 or 3, so signers
	 * must be added after init for their SGSigner to exist.
	 */
	private List signers = null;

	/**
	 * Set by init and cleared by reset; while true, the algorithm setters refuse changes.
	 */
	private boolean initialized = false;

	/**
	 * Cached result of doEncode, returned by every later getEncoded until reset.
	 */
	private byte[] encodedBytes = null;


	public SGSignedAndEnvelopedDataGenerator() {
		// The default cipher algorithm is whatever a no-argument SGBlockCipher reports.
		this(new SGBlockCipher().getAlgorithm());
	}

	public SGSignedAndEnvelopedDataGenerator(String encAlgorithm) {
		this(encAlgorithm, "SHA1");
	}

	public SGSignedAndEnvelopedDataGenerator(String encAlgorithm, String digestAlgorithm) {
		this.encAlgorithm = encAlgorithm;
		this.digestAlgorithm = digestAlgorithm;
		
		cipher = new SGBlockCipher(encAlgorithm);

		recipients = new ArrayList();
	}

	/**
	 * Wraps the session key for every recipient: each certificate's public key RSA-encrypts the
	 * raw key bytes, and the result is filed under that certificate's issuer and serial number
	 * with rsaEncryption as the algorithm. An empty recipient list yields an empty set.
	 */
	private ASN1Set getRecipientInfos( byte[] sessionKey ) throws SGPkcs7Exception {
	    byte[] encSeKey;
	    ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
	    try {
			// A single RSA cipher is re-initialized with each recipient certificate in turn.
			SGRsaCipher rsa = new SGRsaCipher("RSA");
			SGCertificate recipientCert;
			for (int i=0; i<recipients.size(); i++) {
				recipientCert = (SGCertificate)recipients.get(i);
				IssuerAndSerialNumber issuerAndSerial = P7Utillities.getIssuerAndSerialNumber( recipientCert );
				AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption );

				rsa.init(recipientCert);
				encSeKey = rsa.doFinal( sessionKey );
				
				// A null result from the RSA cipher is treated the same as a thrown crypto
				// failure.
				if (encSeKey == null) {
					throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
				}
				
				RecipientInfo recipientInfo = new RecipientInfo( new KeyTransRecipientInfo( new RecipientIdentifier( issuerAndSerial ), keyEncAlg, new DEROctetString( encSeKey ) ));
				recipientInfos.add(recipientInfo);
	        }
	    } catch (SGCryptoException e) {
	    	e.printStackTrace();
	    	throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
	    }

		return new DERSet(recipientInfos);
	}

	public void addRecipient(SGCertificate cert) {
		recipients.add(cert);
	}
	
	/**
	 * Stores the certificate and key as a pair. In modes 2 and 3 it also builds an SGSigner named
	 * digest + "with" + key algorithm, so SHA1 and RSA give SHA1withRSA.
	 */
	public void addSignerCertificate( SGCertificate signCert, SGPrivateKey signPriKey ) throws SGCryptoException {
		SGCertificateSet sgCertSet = new SGCertificateSet();
		sgCertSet.setSignCertificate(signCert);
		sgCertSet.setSignPrivateKey(signPriKey);
		signerCerts.add(sgCertSet);
		
		
		// The mode is checked at call time, so a signer added before init gets no SGSigner.
		if (type == 2 || type == 3) {
			if (signers == null) signers = new ArrayList();
			SGSigner tempSigner = new SGSigner( digestAlgorithm + "with" + signCert.getKeyAlgorithm() );
			tempSigner.init(signPriKey, signCert);
			signers.add(tempSigner);
		}
	}
	
	public void addSignerCertificate( SGCertificateSet sgCertSet ) throws SGCryptoException {
		addSignerCertificate(sgCertSet.getSignCertificate(), sgCertSet.getSignPrivateKey());
	}

	/**
	 * Assembles the final structure: the encrypted-content info, the recipient infos, the signer
	 * certificates, one SignerInfo per signer, and the digest algorithm set.
	 */
	byte[] doEncode() throws SGPkcs7Exception {
		AlgorithmIdentifier symmetricAlg;
		try {
			// The session key's IV becomes the algorithm parameter. Without init, secretKey is
			// null and the failure surfaces as an encoding exception.
			symmetricAlg = new AlgorithmIdentifier(
					new DERObjectIdentifier( cipher.getAlgorithmOID() ),
					new DEROctetString( secretKey.getIv() ) );
		} catch (Exception e) {
			Object[] messageParameters = { "SGEnvelopedData" };
			throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", messageParameters, e);
		}

		// In modes 1 and 3 the encrypted content is left absent, because the ciphertext was handed
		// back to the caller.
		encryptedContentInfo = new EncryptedContentInfo( CMSObjectIdentifiers.data,
		symmetricAlg, (type == 0 || type == 2) ? new DEROctetString(contents.toByteArray()) : null );

		// add the recipients
		recipientInfos = getRecipientInfos( secretKey.getKey() );
		
		// Finishing the digest here consumes it. In modes 2 and 3 there is no digester, so null is
		// passed on instead.
		byte[] digest = digester == null ? null : digester.digest();
		ASN1EncodableVector certificates = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos  = new ASN1EncodableVector();
		
		for (int i=0; i<signerCerts.size(); i++) {
			SGCertificateSet sgCerts = (SGCertificateSet)signerCerts.get(i);
			
			// Certificates of type "RAW" are not added to the certificate set.
			if (!sgCerts.getSignCertificate().getType().equals("RAW")) {
				try {
					certificates.add( ASN1Object.fromByteArray( sgCerts.getSignCertificate().getEncoded() ));
				} catch (IOException e) {
					throw new SGPkcs7Exception(e);
				}
			}
			try {
				// sign() completes each signer over all plaintext it received through update and
				// doFinal.
				byte[] signResult = (type == 2 || type == 3) ? ((SGSigner)signers.get(i)).sign() : null;
				
				// A fresh cipher under the same session key keeps the streaming cipher's state
				// untouched.
				SGBlockCipher cip = new SGBlockCipher(encAlgorithm);
				cip.init(SGBlockCipher.ENCRYPT_MODE, secretKey);
				signerInfos.add(getSignerInfo(cip,
						sgCerts.getSignCertificate(), 
						sgCerts.getSignPrivateKey(), digestAlgorithm, digest, signResult));
				
			} catch (SGCryptoException scEx) {
				throw new SGPkcs7Exception(scEx);
			} catch (SGException seEx) {
				throw new SGPkcs7Exception(seEx);
			}
		}
		
		// add the digest algorithms
		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		// One digest algorithm is declared, shared by all signers.
		digestAlgorithms.add( new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm))) );

		// The CRL set is passed as null, so the structure carries no CRLs.
		SignedAndEnvelopedData sped = new SignedAndEnvelopedData( recipientInfos, new DERSet(digestAlgorithms),
				encryptedContentInfo, new DERSet(certificates), null, new DERSet(signerInfos));
		
		ContentInfo cinfo = new ContentInfo( CMSObjectIdentifiers.signedAndEnvelopedData, sped );

		return cinfo.getDEREncoded();
	}

	/**
	 * 나머지 데이타를 암호화한다.
	 *
	 * @return 나머지 암호문 바이트값.
	 */
	@Override
	public byte[] doFinal() throws SGPkcs7Exception {
		try {
			// Flushes what the cipher still holds; there is no new plaintext, so the digest and
			// signers are not touched.
			byte[] rtnValue = cipher.doFinal();
			if (type == 0 || type == 2) {
				contents.write(rtnValue);
				rtnValue = null;
			}
			return rtnValue;
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
	}

	/**
	 * 데이타의 일부분을 입력하여 알고리즘에 의해 암호화한다.
	 *
	 * @param input       암호화하고자 하는 데이타
	 */
	@Override
	public byte[] doFinal(byte[] input) throws SGPkcs7Exception {
		return doFinal(input, 0, input.length);
	}

	/**
	 * 데이타의 일부분을 입력하여 알고리즘에 의해 암호화한다.
	 *
	 * @param input       암호화하고자 하는 데이타
	 * @param inoffset    암호화하고자 하는 데이타의 시작 옵셋
	 * @param inlength    암호화하고자 하는 데이타의 길이
	 */
	@Override
	public byte[] doFinal(byte[] input, int inoffset, int inlength) throws SGPkcs7Exception {
		try {
			// Signers or the digest see the plaintext before it is encrypted. This branch assumes
			// init has already run.
			if (type == 2 || type == 3) {
				try {
					for (int i = 0; i < signers.size(); i++) ((SGSigner)signers.get(i)).update(input, inoffset, inlength);
				} catch (SGCryptoException scEx) {
					throw new SGPkcs7Exception(scEx);
				} catch (SGException seEx) {
					throw new SGPkcs7Exception(seEx);
				}
			} else {
				digester.update(input, inoffset, inlength);
			}
			// Finishes the cipher with this last chunk, so further data needs a new init.
			byte[] rtnValue = cipher.doFinal(input, inoffset, inlength);
			if (type == 0 || type == 2) {
				contents.write(rtnValue);
				rtnValue = null;
			}
			return rtnValue;
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
	}

	/**
	 * 암호화된 메세지를 리턴한다.
	 */
	@Override
	public byte[] getEncoded() throws SGPkcs7Exception {
		// Once cached, later update calls do not change the returned bytes until reset.
		if(encodedBytes == null) encodedBytes = doEncode();
		return encodedBytes;
	}

	/**
	 * 암호화된 메세지를 base64 인코딩된 String으로 리턴한다.
	 */
	public String getEncodedString() throws SGPkcs7Exception {
		// Wraps the DER bytes in PEM text via P7Utillities.
		return P7Utillities.toPEM(getEncoded());
	}

	/**
	 * 암호화된 내용의 EncryptedContentInfo를 리턴한다.
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		// Null until doEncode has run.
		return encryptedContentInfo;
	}

	/**
	 * recipient중에서 index에 해당되는 인증서를 리턴한다.
	 */
	public SGCertificate getRecipient(int index) {
		return (SGCertificate)recipients.get(index);
	}

	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}

	public List getRecipientList() {
		// Returns the internal list itself, so adding to it adds recipients.
		return recipients;
	}

	public void init() throws SGPkcs7Exception {
		init(0);
	}

	/**
	 * 임의의 비밀키를 생성하여 초기화한다.
	 */
	public void init(int type) throws SGPkcs7Exception {
		// Uses a fresh secret key from SGSecretKeyFactory with arguments 16 and 16.
		init(type, SGSecretKeyFactory.getInstance().generate(16, 16));
	}

	public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception {
		this.type = type;
		this.secretKey = secretKey;
		try {
			// If the cipher or the digest fails to initialize, initialized stays false.
			cipher.init(SGBlockCipher.ENCRYPT_MODE, secretKey);
			if(type == 0 || type == 1) digester = new SGMessageDigest(digestAlgorithm);
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
		initialized = true;
	}

	/**
	 * Clears the recipients, buffered ciphertext, key and cached encoding so the generator can run
	 * again. The signer certificates, signers and digester are left as they are.
	 */
	public void reset() {
		type = 0;
		this.recipients = new ArrayList();

		contents.reset();

		cipher.reset();

		secretKey = null;
		encryptedContentInfo = null;
		recipientInfos = null;
		encodedBytes = null;
		initialized = false;
	}
	
	public void setDigestAlgorithm(String digestAlgorithm) {
		// The algorithm must be chosen before init.
		if (initialized) throw new IllegalStateException("Already Initialized!");
		this.digestAlgorithm = digestAlgorithm;
	}
	
	public void setEncAlgorithm(String encAlgorithm) {
		if (initialized) throw new IllegalStateException("Already Initialized!");
		this.encAlgorithm = encAlgorithm;
		// The cipher is rebuilt because its algorithm is fixed when it is constructed.
		this.cipher = new SGBlockCipher(encAlgorithm);
	}

	/**
	 * 데이타의 일부분을 입력하여 알고리즘에 의해 암호화한다.
	 *
	 * @param input       암호화하고자 하는 데이타
	 */
	@Override
	public byte[] update(byte[] input) throws SGPkcs7Exception, CloneNotSupportedException {
		// Covers the whole array.
		return update(input, 0, input.length);
	}

	/**
	 * 데이타의 일부분을 입력하여 알고리즘에 의해 암호화한다.
	 *
	 * @param input       암호화하고자 하는 데이타
	 * @param inoffset    암호화하고자 하는 데이타의 시작 옵셋
	 * @param inlength    암호화하고자 하는 데이타의 길이
	 */
	@Override
	public byte[] update(byte[] input, int inoffset, int inlength) throws SGPkcs7Exception, CloneNotSupportedException {
		try {
			if (type == 2 || type == 3) {
				try {
					for (int i = 0; i < signers.size(); i++) ((SGSigner)signers.get(i)).update(input, inoffset, inlength);
				} catch (SGCryptoException scEx) {
					throw new SGPkcs7Exception(scEx);
				} catch (SGException seEx) {
					throw new SGPkcs7Exception(seEx);
				}
			} else {
				digester.update(input, inoffset, inlength);
			}
			byte[] rtnValue = cipher.update(input, inoffset, inlength);
			// As in doFinal, modes 0 and 2 buffer the ciphertext and return null to the caller.
			if (type == 0 || type == 2) {
				contents.write(rtnValue);
				rtnValue = null;
			}
			return rtnValue;
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
	}
}
