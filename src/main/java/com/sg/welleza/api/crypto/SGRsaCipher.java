package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.JCEWrapperRsaCipher;
import com.sg.welleza.api.crypto.impl.KMRsaCipherWrapper;
import com.sg.welleza.api.crypto.impl.NPKIRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.ClassUtil;

import java.security.PublicKey;

/**
 * RSA 암/복호화
 * 
 */
public class SGRsaCipher {
	/**
	 * Mode values passed straight to the chosen implementation's engineInit; 1 and 2 match
	 * javax.crypto.Cipher's ENCRYPT_MODE and DECRYPT_MODE.
	 */
	public static final int DECRYPT_MODE = 2;
	public static final int ENCRYPT_MODE = 1;
	private static final String[] asCipherAlgo = { "RSA", "RSA-OAEPv2_1" };
	private RsaCipherSPI spi;
	private String providerName = "ZenveTia_advance";    
	private String algorithm = "RSA";

	/**
	 * constructor
	 */
	public SGRsaCipher() {}
	
	/**
	 * constructor
	 * @param algorithm algorithm
	 */
	public SGRsaCipher(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * constructor
	 * @param algorithm algorithm
	 * @param providerName provider name
	 */
	public SGRsaCipher(String algorithm, String providerName) {
		this(algorithm);
		this.providerName = providerName;
	}

	/**
	 * Picks the implementation from the certificate type. The lookup is exact and case-sensitive,
	 * and any other type ends in IllegalStateException. A null getType() throws
	 * NullPointerException.
	 */
	private void initSpi(SGCertificate cert) {
		if (cert.getType().equals("NPKI")) {
			spi = new NPKIRsaCipher(algorithm);
		} else if (cert.getType().equals("RAW")) {
			spi = new JCEWrapperRsaCipher(algorithm);
		} else if (cert.getType().equals("HSM")) {
			spi = new NPKIRsaCipher(algorithm);
		} else if (cert.getType().equals("GPKI")) {
			// Loaded by name through ClassUtil, so the class need not be on the classpath at build
			// time; a null result falls through to the unsupported-type exception.
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.GPKIRsaCipher", algorithm);
		} else if (cert.getType().equals("BIO")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.BIORsaCipher", algorithm);
		} else {
			spi = null;
		}
		if( spi == null ) {
			throw new IllegalStateException("not supported key type: "+ cert.getType());
		}
	}

	/**
	 * Picks the implementation from the private key type. NPKI, EPKI and RAW keys share one
	 * implementation. Reflective types that do not resolve end in IllegalStateException like
	 * unknown types.
	 */
	private void initSpi(SGPrivateKey priKey) throws SGCryptoException{
		if ( priKey == null ) {
			throw new SGCryptoException("private key cannot be null.");
		}
		if (priKey.getKeyType().equals("NPKI")) {
			spi = new NPKIRsaCipher(algorithm);
		} else if (priKey.getKeyType().equals("EPKI")) {
			spi = new NPKIRsaCipher(algorithm);
		} else if (priKey.getKeyType().equals("RAW")) {
			spi = new NPKIRsaCipher(algorithm);
		} else if (priKey.getKeyType().equals("JCE")) {
			spi = new JCEWrapperRsaCipher(algorithm);
		} else if (priKey.getKeyType().equals("HSM")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.HSMRsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("TZ")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.TZRsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("NFC")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.NFCRsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("SS_TEE")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.samsung.android.pass.Operation.Cmp.Kica.TEERsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("LUNA_HSM")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.ellazo.security.hsm.HSMRsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("GPKI")) { 
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.GPKIRsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("BIO")) {
			spi = (RsaCipherSPI) ClassUtil.getInstance("com.sg.welleza.api.crypto.impl.BIORsaCipher", algorithm);
		} else if (priKey.getKeyType().equals("KM")) { 
			spi = new KMRsaCipherWrapper(algorithm);
		} else {
			spi = null;
		}
		if( spi == null ) {
			throw new IllegalStateException("not supported key type: "+ priKey.getKeyType());
		}
	}

	/**
	 * Membership test against asCipherAlgo. The loop compares the instance field algorithm and
	 * never reads the algo argument.
	 */
	private boolean isValidAlgorithm(String algo) {
		boolean result = false;

		for (int i = 0; i < asCipherAlgo.length; i++) {
			if(algorithm.equals(asCipherAlgo[i])) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * decrypt, encrypt data
	 * @param data data
	 * @return cipher data
	 */
	public byte[] doFinal(byte[] data) throws SGCryptoException {
		return spi.engineDoFinal(data, 0, data.length);
	}

	/**
	 * decrypt, encrypt data
	 * @param data data
	 * @param offset offset
	 * @param length length
	 * @return cipher data
	 */
	public byte[] doFinal(byte[] data, int offset, int length) throws SGCryptoException {
		return spi.engineDoFinal(data, offset, length);
	}

	/**
	 * 초기화
	 * @param opmode 모드. ENCRYPT_MODE, DECRYPT_MODE
	 * @param privateKey 개인키 인터페이스
	 * @throws SGCryptoException cannot initialize
	 */
	public void init(int opmode, SGPrivateKey privateKey) throws SGCryptoException {
		// initSpi must run first: it replaces spi, so the engineInit call goes to the
		// implementation chosen for this key.
		initSpi(privateKey);
		spi.engineInit(opmode, privateKey);
	}

	/**
	 * 초기화
	 * @param cert 인증서 인터페이스
	 */
	public void init(SGCertificate cert) throws SGCryptoException {
		initSpi(cert);
		spi.engineInit(cert);
	}

	/**
	 * 초기화
	 * @param privateKey 개인키 인터페이스
	 * @throws SGCryptoException cannot initialize
	 */
	public void init(SGPrivateKey privateKey) throws  SGCryptoException {
		initSpi(privateKey);
		spi.engineInit(privateKey);
	}

	/**
	 * 초기화 PublicKey
	 * @param publicKey 공개키 
	 * @throws SGCryptoException cannot initialize
	 */
	public void init(PublicKey publicKey) throws  SGCryptoException {
		spi = new NPKIRsaCipher(algorithm);
		spi.engineInit(publicKey);
	}
	
	/**
	 * update data
	 * @param data data
	 * @return cipher data
	 * @throws SGCryptoException cannot update
	 */
	public byte[] update(byte[] data) throws SGCryptoException{
		return spi.engineUpdate(data, 0, data.length);
	}

	/**
	 * update data
	 * @param data data
	 * @param offset offset
	 * @param length length
	 * @return cipher data
	 * @throws SGCryptoException cannot update
	 */
	public byte[] update(byte[] data, int offset, int length) throws SGCryptoException{
		return spi.engineUpdate(data, offset, length);
	}

}
