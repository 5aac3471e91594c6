/*
 * Encrypts content into a CMS EncryptedData ContentInfo with a block cipher. init stores the mode
 * and key, generating a key through the key factory when none is given, and sets the cipher to
 * encrypt, so it comes before update and doFinal. In attached mode each ciphertext chunk is kept
 * in contents and the calls return null; otherwise chunks go back to the caller and the encoding
 * carries no ciphertext. getEncoded then wraps the algorithm OID, the key's IV, any ciphertext and
 * the unprotected attributes as DER.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/****
 * 
 * RFC 2630을 지원하기 위해 필요한  EncryptedData Generator 객체이다.
 */

public class SGEncryptedDataGenerator implements DataGenerator {
	/**
	 * Every check in this class compares against ATTACHED, so any other type value acts as
	 * detached.
	 */
	public static final int ATTACHED				= 0;
	public static final int DETACHED 			= 1;
	
	private int type = ATTACHED;
	private String algorithm = null;

	/**
	 * Collects ciphertext in attached mode only; getEncoded reads it.
	 */
	private ByteArrayOutputStream	contents = new ByteArrayOutputStream();
	
	private SGBlockCipher cipher= null; 
	private SGSecretKey secretKey; 
	private EncryptedContentInfo encryptedContentInfo;	
	/**
	 * Kept across reset, so attributes added once appear in every later encoding from this object.
	 */
	private ASN1EncodableVector unprotectedAttrs = new ASN1EncodableVector();
	
	
	public SGEncryptedDataGenerator() {
		// The no-argument cipher supplies the default algorithm name.
		cipher = new SGBlockCipher();
		algorithm = cipher.getAlgorithm();
	}
	
	public SGEncryptedDataGenerator(String algorithm) {
		this.cipher = new SGBlockCipher(algorithm);
		this.algorithm = algorithm;
	}
	
	public void addAttribute(String oid, byte attrValue[]) {
		addAttribute(oid, new byte[][] { attrValue });
	}
	
	// unprotectedAttrs에 속성을 추가한다
	public void addAttribute(String oid, byte attrValues[][]) {
		// Each value becomes an OCTET STRING inside one DERSet; an empty array gives an attribute
		// with an empty set, and repeating an OID adds a second attribute instead of merging.
		ASN1EncodableVector attrValuesV = new ASN1EncodableVector();
		
		for(int i = 0 ;i < attrValues.length; i++) {
			attrValuesV.add(new DEROctetString(attrValues[i]));
		}

		unprotectedAttrs.add(new Attribute (new DERObjectIdentifier(oid), new DERSet(attrValuesV)));
	}
	
	public byte[] doFinal() throws SGPkcs7Exception {
		byte[] result = null;
		
		try {
			result = cipher.doFinal();
			if (type == ATTACHED)	{
				contents.write(result);
				// Attached output is kept internally, so null tells the caller that nothing is
				// returned.
				result = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);			
		}
		return result;
	}

	
	public byte[] doFinal(byte[] data) throws SGPkcs7Exception {
		return doFinal(data, 0, data.length);
	}

	public byte[] doFinal(byte[] data, int offset, int len) throws SGPkcs7Exception {
		byte[] result = null;
		
		try {
			result = cipher.doFinal(data, offset, len);
			if (type == ATTACHED)	{
				contents.write(result);
				result = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);			
		}
			
		return result;
		
	}

	
	public byte[] getEncoded() throws SGPkcs7Exception {		
		AlgorithmIdentifier contentEncryptionAlgorithm;
		try {
			// The IV is stored as an OCTET STRING parameter, the form SGEncryptedData reads back;
			// before init secretKey is null, and that failure is wrapped as an encoding error.
			contentEncryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(cipher.getAlgorithmOID()), new DEROctetString(secretKey.getIv()));			
		}  catch (Exception e) {
			throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", new Object[] {"SGEncryptedData"}, e);
		}
		encryptedContentInfo = new EncryptedContentInfo(
				CMSObjectIdentifiers.data, 
				contentEncryptionAlgorithm, 
				(type == ATTACHED) ? new DEROctetString(contents.toByteArray()) : null );
		
		EncryptedData encryptedData = new EncryptedData(
				encryptedContentInfo, 
				unprotectedAttrs.size() > 0 ? new BERSet(unprotectedAttrs) : null);
		
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.encryptedData, encryptedData);
		
		return contentInfo.getDEREncoded();
	}
	
	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
	
	public SGSecretKey getSecretKey() {
		return this.secretKey;
	}

	public void init() throws SGPkcs7Exception {
		init(ATTACHED);
	}

	public void init(int type) throws SGPkcs7Exception {
		SGSecretKeyFactory factory = SGSecretKeyFactory.getInstance();
		// A fresh key is generated on each call, and getSecretKey is the way to recover it for
		// decryption.
		init(type, factory.generate(16, 16));			
	}

	public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception {
		// Type and key are stored before cipher.init, so they stay set even if that init fails.
		this.type = type;
		this.secretKey = secretKey;
		try {
			// 1: 암호화 모드
			cipher.init(SGBlockCipher.ENCRYPT_MODE, secretKey);
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail" , e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail" , e);			
		}
	}

	public void reset() {
		// Returns to attached mode with no key, so init must run again before more data.
		type = ATTACHED;		
		contents.reset();
		cipher.reset();
		secretKey = null;
		encryptedContentInfo = null;
	}

	public String toString() {
		try {
			return P7Utillities.toPEM(getEncoded());
		} catch (SGPkcs7Exception e) {
			// toString cannot throw checked exceptions, so encoding errors surface as
			// IllegalStateException.
			throw new IllegalStateException(e.toString());
		}
	}

	public byte[] update(byte[] data) throws SGPkcs7Exception, CloneNotSupportedException {
		return update(data, 0, data.length);
	}

	public byte[] update(byte[] data, int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException {
		byte[] result = null;
		
		try {
			result = cipher.update(data, offset, len);
			if (type == ATTACHED)	{
				contents.write(result);
				// Unlike SGEncryptedData.update, which returns an empty array, this returns null
				// in attached mode.
				result = null;
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		} catch (IOException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);			
		}		
			
		return result;
	}
}
