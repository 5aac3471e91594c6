/*
 * Wraps a password-encrypted PKCS#8 private key. The byte constructor parses the
 * EncryptedPrivateKeyInfo, and decrypt must succeed before getPrivateKey or getRandom return
 * anything but null. decrypt maps the algorithm OID to a provider cipher name and gets the salt
 * and iteration count from the algorithm parameters. It then decrypts with the password, parses
 * the result as PrivateKeyInfo and builds an RSA CRT key from the inner key bytes. The cached
 * paramSpecClass is shared by all instances.
 */
package zenvetia.core.crypto.pkcs;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.pbe.PBEKey;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * 
 * PKCS8 암호화 된 개인 키 정보 형식
 * <p>
 * {@link Sequence} 클래스 내 각 {@link Asn1Object} 컴포넌트는 자동 디코딩 된다.
 * </p>
 */
public class PKCS8EncryptedPrivateKey {

	private PrivateKey priv = null;
	private EncryptedPrivateKeyInfo epki = null;
	private int ITERATION_COUNT = 1024;
	private int SALT_LENGTH = 8;

	private byte[] randomNum;

	public PKCS8EncryptedPrivateKey(PrivateKey prvKey) {
		priv = prvKey;
	}

	// for decode
	public PKCS8EncryptedPrivateKey(byte[] input) {
		// This parse only checks that the input starts as a sequence; a failed cast here is not
		// caught and throws before epki is set.
		Sequence pkInfo = (Sequence) Asn1Object.decode(input);
		pkInfo.getComponents();
		try {
			epki = new EncryptedPrivateKeyInfo(input);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 복호화
	 * 
	 * @param pwd
	 *            복호화 패스워드
	 * @throws Exception
	 */
	public void decrypt(String pwd) throws Exception {
		// String.getBytes uses the platform default charset, so the same password can give
		// different bytes on different platforms.
		decrypt(pwd.getBytes());
	}

	/**
	 * 복호화
	 * 
	 * @param pwd
	 *            패스워드의 byte 값
	 * @throws Exception
	 */
	public void decrypt(byte[] pwd) throws Exception {

		/**
		 * Scheme의 OID가 PBES2 일 경우 지원하지 않는다.
		 */
		if (epki.getEncryptionAlgorithm().getOid().equals(
				"1.2.840.113549.1.5.13")) {
			// PBES2 keys are rejected here, before any cipher lookup, even though
			// EncryptedPrivateKeyInfo has already parsed their parameters.
			throw new Exception(
					"Unknown private key type. please check private key file.");
		}

		try {
			byte[] encryptedPrivateKey = epki.getEncryptedKey();

			AlgorithmId keyEncAlgo = epki.getEncryptionAlgorithm();
			String algName = null; // algorithm name 
			String algProv = null; // algorithm provider
			// Each supported OID selects a PBE cipher name from the ZenveTia provider; any other
			// OID throws, and the outer catch rewraps that as the password-failure message.
			if (keyEncAlgo.getOid().equals("1.2.410.200004.1.15")) {
				algName = "PBEwithSHA1andSEED-CBC2";
				algProv = ZenveTia.getProviderName();
			} else if (keyEncAlgo.getOid().equals(
					"1.2.840.113549.1.5.3")) {
				algName = "PBEwithMD5andDES-CBC";
				algProv = ZenveTia.getProviderName();
			} else if (keyEncAlgo.getOid().equals("1.2.840.113549.1.12.1.3")) {
				algName = "PBEwithSHAandDESede-CBC";
				algProv = ZenveTia.getProviderName();
			} else if (keyEncAlgo.getOid().equals(
					"1.2.410.200004.1.4")) {
				algName = "PBEwithSHA1andSEED-CBC";
				algProv = ZenveTia.getProviderName();
			} else {
				throw new InvalidKeySpecException(
						"Unknown encryption algorithm!!");
			}

			Cipher cipher = Cipher.getInstance(algName, algProv);

			// get PBEParameterSpec
			PBEParameterSpec param = null;
			try {
				AlgorithmParameters parameters = keyEncAlgo.getParams();
				// The first successful lookup stores the Class in the static field, so later calls
				// skip Class.forName.
				Class paramSpecClass = PKCS8EncryptedPrivateKey.paramSpecClass;
                if (paramSpecClass == null) {
                    try {
                        paramSpecClass = Class
                        	.forName("zenvetia.core.javax.crypto.spec.PBEParameterSpec");
                    } catch (ClassNotFoundException cnfe) {
                        throw new NoClassDefFoundError(cnfe.getMessage());
                    }
                    PKCS8EncryptedPrivateKey.paramSpecClass = paramSpecClass;
                }
                param = (PBEParameterSpec) parameters
                    .getParameterSpec(paramSpecClass);
			} catch (Exception ex) {
				// When the provider's AlgorithmParameters cannot supply a PBEParameterSpec, the
				// raw parameter bytes are decoded as a sequence of salt octets followed by an
				// integer iteration count.
				Sequence parameterSeq = (Sequence) Asn1Object.decode(keyEncAlgo
						.getp());
				
				// salt
				Asn1OctetString salt = (Asn1OctetString) parameterSeq
						.getComponents().elementAt(0);
				Asn1Integer cnt = (Asn1Integer) parameterSeq
						.getComponents().elementAt(1);
				param = new PBEParameterSpec(salt
						.getOctets(), cnt.getInt());
			}
			
			cipher.init(Cipher.DECRYPT_MODE, new PBEKey(pwd), param);

			// A wrong password usually fails here or in the PrivateKeyInfo parse, and either
			// failure is rethrown as the generic decoding exception with the cause kept.
			byte[] decodedKeyInfo = cipher.doFinal(encryptedPrivateKey);
			PrivateKeyInfo pki = new PrivateKeyInfo(decodedKeyInfo);

			randomNum = pki.getRandom();
			// The inner key is always built as an RSA CRT key, whatever algorithm PrivateKeyInfo
			// names.
			priv = new RSAPrivateCrtKey(pki.getEncodedKey());
		} catch (Exception ex) {
			throw new Exception("private key decoding failed. please check password.", ex);
		}
	}

	public String getKeyEncAlgorithm() {

		return epki.getEncryptionAlgorithm().getOid();
	}

	public PrivateKey getPrivateKey() {
		return priv;
	}

	public byte[] getRandom() {
		return randomNum;
	}

	static Class paramSpecClass;
}
