/*
 * Wraps the JCA calls the authenticator needs: AES-CBC encryption and decryption under a wrap key,
 * random bytes, SHA-256, Base64URL HMAC-SHA256, X.509 parsing, and key generation, public key
 * encoding and signing selected by a numeric algorithm id. Ids 3 and 4 both go to
 * RSASSA_PSS_SHA256 and differ only in how sign encodes the signature; any other id throws
 * AuthException. Checked library failures print a stack trace and are rethrown as AuthException
 * with a message.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * UAF 프로토콜에서 사용하는 암호알고리즘 처리를 위한 헬퍼 클래스<br>
 * 지원되는 서명 알고리즘은 {@link RSASSA_PSS_SHA256}<br>
 * 알고리즘별 키/서명의 payload 형태를 확인하려면 해당 클래스 확인
 */

public class CryptoHelper {
		
	/**
	 * 강제로 결정되는 초기벡터 값을 생성함
	 * @param length 사용되지 않음
	 * @return 16 바이트 크기의 초기벡터 값을 리턴
	 */
	private static byte[] createFixedIv(int length){
		// Ignores length and always returns 16 bytes. Entry i-1 gets 48 + (i % 10), so the values
		// run 49 to 57, then 48 for the tenth entry, then 49 to 54 for the last six.
		byte retval[] = new byte[16];		
		for (int i=1;i<=16;i++)
			retval[i-1] = (byte) (48 + (i %10));
		return retval;
	}
	
	
	/**
	 * WrapKey를 이용하여 AES/CBC로 암호화된 데이타를 복호화한다
	 * @param wrapKey
	 * @param encrypted_content 복호화할 순수 바이트 배열
	 * @return 복호화된 순수 바이트 배열
	 */
	public static byte[] decryptwithWrapKey(byte[] wrapKey, byte[] encrypted_content) throws AuthException{
		
		
		// The key length is taken from wrapKey itself. AES accepts 16, 24 or 32 bytes, and any
		// other length fails in cipher.init and ends up as AuthException.
		SecretKeySpec key=new SecretKeySpec(wrapKey, 0, wrapKey.length , CryptoConst.ALG_AES);
		// Decryption only works with the same IV that encryptwithWrapKey used, which holds because
		// both methods call createFixedIv.
		byte [] test_iv = createFixedIv(16);
		IvParameterSpec ivspec=new IvParameterSpec(test_iv);
		
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivspec);
			// doFinal checks and removes PKCS5 padding, so input that is not a multiple of 16
			// bytes or that has bad padding ends in the catch block.
			byte [] decrypted_content=cipher.doFinal(encrypted_content);
			return decrypted_content;	
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("WrapKey로 데이타를 복호화하는데 실패함");
		}
	}
	
	/**
	 * WrapKey를 이용하여 데이타를 AES/CBC로 암호화한다
	 * @param wrapKey
	 * @param content 암호화할 순수 바이트 배열
	 * @return 암호화된 순수 바이트 배열
	 */
	public static byte[] encryptwithWrapKey(byte[] wrapKey, byte[] content) throws AuthException{

		SecretKeySpec key = new SecretKeySpec(wrapKey, 0, wrapKey.length,CryptoConst.ALG_AES);
		byte[] test_iv = createFixedIv(16);
		IvParameterSpec ivspec=new IvParameterSpec(test_iv);
		byte []encrypted_content;

		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, ivspec);

			// The output is the input length rounded up to the next multiple of 16, with a full
			// extra block when the input is already aligned: 16 bytes in give 32 out.
			encrypted_content = cipher.doFinal(content);

		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("WrapKey로 데이타를 암호화하는데 실패함");
		}

		return encrypted_content;
	}
	
	/**
	 * 랜덤 바이트 스트림을 생성함
	 * @param output output을 꽉 채우는 랜덤 값을 생성함
	 */
	public static void generateRandom(byte[] output) throws AuthException{
		SecureRandom random;
		try {
			// If SHA1PRNG is not available, the caller gets AuthException and output is left
			// unchanged.
			random = SecureRandom.getInstance(CryptoConst.ALG_SHA1PRNG);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException("Random 넘버 생성에 실패함");
		}
		random.nextBytes(output);
	}

	
	/**
	 * 32바이트 크기의 WrapKey를 랜덤 값으로 생성함
	 * @return 생성된 WrapKey를 리턴
	 */
	public static byte[] generateWrapKey() throws AuthException {
		// The 32 random bytes become an AES key, and getEncoded returns that key material, so the
		// result is 32 bytes long.
		byte[] seed = new byte[32];
		generateRandom(seed);

		SecretKeySpec sks = new SecretKeySpec(seed,CryptoConst.ALG_AES);
		byte[] wrapKey=sks.getEncoded();

		return wrapKey;
	}
	
	/**
	 * 사용자 Verification Token을 랜덤 값으로 생성한다
	 * @return 32바이트 크기의 랜덤값을 취득함
	 */
	public static byte [] generateUserVerificationToken() throws AuthException{
		// Same source as generateRandom, but with a fixed 32-byte result and its own failure
		// message.
		SecureRandom random;
		try {
			random = SecureRandom.getInstance(CryptoConst.ALG_SHA1PRNG);
		
			byte[] retval=new byte[32];
			random.nextBytes(retval);
			return retval;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException("사용자 검증 토큰 생성에 실패함");
		}
	}

	/**
	 * 메시지를 SHA256로 해싱함
	 * @param msg 해싱할 원문 데이타
	 * @return SHA256 해시값
	 */
	public static byte[] hashWithSHA256(byte[] msg) throws AuthException{
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(CryptoConst.ALG_SHA_256);			
			md.update(msg);
			// Always 32 bytes for SHA-256, whatever the length of msg, including an empty one.
			byte [] retval=md.digest();
			return retval;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException("SHA256 알고리즘이 존재하지 않아 해시 생성에 실패함");
		}
		
	}

    /**
     * HMAC-SHA256 값을 구하여 Base64URL로 인코딩한다
     * @param msg 입력값으로 msg를 받아서
     * @param key 입력받은 key로 HMAC 연산한다.
     */
	public static String hmacWithSHA256(String msg, String key) throws AuthException{
		try {
		// The key is converted with UTF-8, while msg.getBytes() below uses the platform default
		// charset.
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), CryptoConst.ALG_HmacSHA256);

		Mac mac;

			mac = Mac.getInstance(CryptoConst.ALG_HmacSHA256);
			mac.init(signingKey);

			// The 32-byte MAC is returned as a Base64URL string from Base64URLHelper.
			return Base64URLHelper.encodeToString(mac.doFinal(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("SHA256으로 HMAC을 구하는데 실패함");
		}
	}

	/**
	 * 비밀키 데이타를 입력받아서 파싱하여 주어진 서명 알고리즘 형태의 개인키 객체를 생성함
	 * @param privatekey_plaintext 개인키 바이트 배열
	 * @param algid 개인키 형태 알고리즘 ID
	 * @return 개인키 객체
	 * @throws AuthException
	 */
	static public PrivateKey getPrivateKeyfromBytes(byte [] privatekey_plaintext , short algid) throws AuthException{
		// Ids 3 and 4 share one private key format; the id only changes how sign encodes the
		// signature.
		switch(algid){
			case 3:
			case 4:
				return RSASSA_PSS_SHA256.getPrivateKey(privatekey_plaintext);
			default:
				throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
	}


	public static X509Certificate getX509Certificate(byte[] input) throws AuthException {

		X509Certificate retval;
		try {
			final InputStream inputStream = new ByteArrayInputStream(input);
			// Parses one certificate from the start of input; a parse failure becomes
			// AuthException.
			final CertificateFactory certificateFactory = CertificateFactory.getInstance(CryptoConst.CERT_X509);
			retval = (X509Certificate) certificateFactory.generateCertificate(inputStream);
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new AuthException("인증서 바이트 배열로부터 X.509 인증서 생성에 실패함");
		}
		return retval;
	}

	public static KeyPair generateKeyPair(short alg) throws AuthException {
		KeyPair keyPair;

		switch(alg){
			case 3:
			case 4:
				keyPair = RSASSA_PSS_SHA256.generateKeyPair();
				break;
			default:
				// Unlike the other methods here, this throws AuthException with no message.
				throw new AuthException();
		}
		return keyPair;
	}

	public static byte [] getPublicKeyBytesfromPublicKey (PublicKey pubKey ,short publickey_format , short algid ) throws AuthException {

		switch(algid){
			case 3:
			case 4:
				try {
					byte[] retval;

					// Format 258 selects the raw form from getRawPublicKey and 259 the DER form.
					// Any other number throws, and the catch below rethrows that error with the
					// same message.
					if (publickey_format == 258)
						retval = RSASSA_PSS_SHA256.getRawPublicKey(pubKey.getEncoded());
					else if (publickey_format == 259)
						retval = RSASSA_PSS_SHA256.getDerPublicKey(pubKey.getEncoded());
					else
						throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");

					return retval;
				}catch(Exception e){
					// Every failure, including the format check above, is rethrown with only its
					// message, so the original cause is not kept.
					throw new AuthException(e.getMessage());
				}
			default:
				throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
	}

	public static byte[] sign(PrivateKey privateKey , byte[] message, short algid) throws AuthException {
		byte[] retval;

		switch(algid){
			case 3:
				// Id 3 returns the signature exactly as RSASSA_PSS_SHA256.sign produces it, while
				// id 4 passes that same signature through getDEREncodedSignature.
				retval= RSASSA_PSS_SHA256.sign(message, privateKey);
				break;
			case 4:
				byte [] rawSig=RSASSA_PSS_SHA256.sign(message, privateKey);
				retval= RSASSA_PSS_SHA256.getDEREncodedSignature(rawSig);
				break;
			default:
				throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
		return retval;
	}
}
