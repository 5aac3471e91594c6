/*
 * Decrypts a CMS EncryptedData message in one of two modes set by init, initAttached or
 * initDetached. In attached mode update only buffers the whole DER message, and doFinal parses it,
 * builds the cipher from the stored algorithm and IV, and decrypts the embedded ciphertext in one
 * call. In detached mode initDetached or setDetachedData decodes the structure up front, and
 * update and doFinal then stream ciphertext straight through the cipher.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;

/****
 * 
 * RFC 2630을 지원하기 위해 필요한  EncryptedData Parser 객체이다.
 */

public class SGEncryptedData extends SGPKCS7Data  implements DataParser {
	/**
	 * Set by doDecode and null until a message has been decoded, so getEncoded and toString need a
	 * prior decode.
	 */
	ContentInfo contentInfo;

	// 0: attached, 1: detached
	private int type = ATTACHED;	
	private AlgorithmIdentifier encAlg;
	private EncryptedContentInfo encryptedContentInfo;
	
	/**
	 * Built only by initBlockCipher, so in detached mode initDetached or setDetachedData must run
	 * before update or doFinal.
	 */
	private SGBlockCipher cipher = null;
	private SGSecretKey secretKey = null;
	/**
	 * Attached-mode buffer of the raw DER input, emptied once doFinal has decoded it.
	 */
	private ByteArrayOutputStream	contents = new ByteArrayOutputStream();
	
	
	private void initBlockCipher() throws SGPkcs7Exception {
		//OID로부터 알고리즘 이름을 얻는다
		cipher = new SGBlockCipher(OID.getAlgName(encAlg.getObjectId().getId())+ "/" + "PKCS5");
		
		try {
			// The algorithm parameters must be an OCTET STRING whose octets are the IV; a null IV
			// falls back to the secret key's own IV.
			DEROctetString deros = (DEROctetString) DEROctetString.getInstance (encryptedContentInfo.getContentEncryptionAlgorithm().getParameters());
			byte[] iv = deros.getOctets();
						
			//파라미터에 IV가 없으면 비밀키의 IV를 사용
			if(iv == null)
				iv = secretKey.getIv();
			
			// 2: 복호화 모드
			cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(secretKey.getKey(), iv));
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", new Object[] {"SGEncryptedData"}, e);
		} 
	}
	
	public void doDecode(byte[] der) throws SGPkcs7Exception	{
		this.contentInfo = getContentInfo(der);
		EncryptedData encryptedData;
		
		try {
			encryptedData = EncryptedData.getInstance(contentInfo.getContent());
		}  catch (Exception e) {
			// Parse errors in the inner EncryptedData are wrapped here; anything thrown by
			// getContentInfo propagates as it was thrown.
			throw new SGPkcs7Exception("sg.pkcs7.decodeingFail", new Object[] {"SGEncryptedData"}, e);
		}
		
		encryptedContentInfo = encryptedData.getEncryptedContentInfo();		
		encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
		setUnprotectedAttributes(encryptedData.getUnprotectedAttrs());
	}

	/****
	 * 암호화된 내용을 복호화하여 return 한다.
	 */
	public byte[] doFinal() throws SGPkcs7Exception {	
		byte[] result = null;
		
		if(type == ATTACHED) {
			doDecode(contents.toByteArray());
			// Emptying the buffer lets the object take a new message, while the decoded fields
			// stay until the next decode.
			contents.reset();
			initBlockCipher();			
			
			byte[] encryptedContent = encryptedContentInfo.getEncryptedContent().getOctets();
			if (encryptedContent == null) {
		        throw new IllegalArgumentException("Invalid EncryptedData: Content is null!!");
		    }
			else {
				try {
					// contentData is inherited state, so the plaintext remains readable after this
					// call.
					contentData = cipher.doFinal(encryptedContent);
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail" , e);
				}
		    }
			result = contentData;
		} else { // DETACHED
			try {
				result = cipher.doFinal();			
			} catch (SGException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail" , e);
			}
		}
		return result;
	}
	
	/****
	 * 주어진 데이터를 처리하고 복호화 결과를 return 한다.
	 */
	public byte[] doFinal(byte[] data) throws SGPkcs7Exception {
		return doFinal(data, 0, data.length);
	}	

	/****
	 * 주어진 데이터를 처리하고 복호화 결과를 return 한다.
	 */
	public byte[] doFinal(byte[] data, int offset, int len) throws SGPkcs7Exception {
		byte[] result = null;
		
		if(type == ATTACHED) {
			contents.write(data, offset, len);
			// The final chunk is appended before the buffered whole is decoded: update(first half)
			// returns an empty array, then doFinal(second half) parses and decrypts both halves
			// together.
			result = doFinal();
		} else {
			try {
				// Here the slice is ciphertext only and ends the stream begun by update.
				result = cipher.doFinal(data, offset, len);
			} catch (SGException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			} 
		}						
		return result;		
	}
	
	/****
	 * 현재의 contentInfo을 return 한다.
	 */
	public ContentInfo getContentInfo() {
		return contentInfo;
	}
	
	/****
	 * 현재의 contentInfo을 encoding하여 return 한다.
	 */
	public byte[] getEncoded() {
		return contentInfo.getDEREncoded();
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
	
	public String getEncryptionAlgOID() {
		return encAlg.getObjectId().getId();
	}
	
	public AlgorithmParameters getEncryptionAlgParams() {
		try	{
			AlgorithmParameters params =
			AlgorithmParameters.getInstance(OID.getAlgName(getEncryptionAlgOID()), "ZenveTia_advance");
			params.init(encAlg.getParameters().getDERObject().getDEREncoded());
			return params;
		} catch (Exception e) {
			throw new RuntimeException("exception getting encryption parameters " + e);
		}
	}
	
	
	/**
	 * opmode is stored as the attached/detached flag, not a cipher mode, and no cipher is built
	 * here, so a detached caller still needs setDetachedData.
	 */
	public void init(int opmode, SGSecretKey secretKey) {
		this.type = opmode;		
		this.secretKey = secretKey;
	}


	/****
	 * 암호화된 Block Cipher에 대해 atatched data방식으로 처리를 수행한다.
	 */
	public void initAttached(SGSecretKey secretKey) {
		this.type = ATTACHED;		
		this.secretKey = secretKey;
	}	
	
	/****
	 * 암호화된 Block Cipher에 대해 detatched data방식으로 처리를 수행한다.
	 */
	public void initDetached(SGSecretKey secretKey, byte envelopingData[]) throws SGPkcs7Exception {
		this.type = DETACHED;
		this.secretKey = secretKey;
		doDecode(envelopingData);
		initBlockCipher();
	}
	
	/****
	 * 암호화된 Block Cipher에 대해 detatched data방식으로 처리를 수행한다.
	 */
	public void setDetachedData(byte envelopingData[]) throws SGPkcs7Exception {
		//detached 방식이 아닌 경우는 Exception 처리
		if(this.type != DETACHED) {
			// Both checks guard initBlockCipher, which needs detached mode and a key from init or
			// initDetached.
			throw new IllegalStateException("Not detached type!");
		}
		
		if(secretKey == null) {
			throw new IllegalStateException("Not initialized. call the init() function");
		}
		
		doDecode(envelopingData);
		initBlockCipher();
	}
	
	public String toString() {
		return P7Utillities.toPEM(getEncoded());
	}

	/****
	 * block cipher update 함수를 호출한다.
	 * 이 함수는 PKCS #5에 따라서 처리한다.
	 */
	public byte[] update(byte[] data) throws SGPkcs7Exception, CloneNotSupportedException {
		return update(data, 0, data.length);
	}

	/****
	 * block cipher update 함수를 호출한다.
	 * 이 함수는 PKCS #5에 따라서 처리한다.
	 */
	public byte[] update(byte data[], int offset, int len) throws SGPkcs7Exception, CloneNotSupportedException {
		byte[] result = null;
		
		try {
			if(type == ATTACHED) {
				contents.write(data, offset, len);
				// Attached input yields an empty array, never null, because nothing can be
				// decrypted until doFinal sees the complete message.
				result = new byte[0];
			} else {
				result = cipher.update(data, offset, len);
			}
		} catch (SGException e) {
			throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail" , e);
		} 
		return result;
	}
}
