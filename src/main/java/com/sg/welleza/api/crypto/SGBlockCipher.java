/*
 * Encrypts and decrypts with a symmetric block cipher through a pluggable SPI engine, named by a
 * "cipher/mode/padding" transformation string. The constructors choose the transformation (from
 * CryptoConfig or from the caller) and build the engine, trying JCEBlockCipher first and falling
 * back to PbeBlockCipher. A caller then calls init with a mode and key, feeds data through update,
 * and finishes with doFinal; the static encrypt and decrypt do all three in one call with the
 * configured algorithm. init also records the key length, which getAlgorithmOID needs to name AES
 * and ARIA key sizes.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.impl.JCEBlockCipher;
import com.sg.welleza.api.crypto.impl.PbeBlockCipher;
import com.sg.welleza.api.exception.SGCryptoException;

import java.util.StringTokenizer;

public class SGBlockCipher {
	public static byte[] decrypt(byte[] data, SGSecretKey key) throws SGCryptoException{		
		// Each call builds a fresh cipher, so no state carries over between calls.
		SGBlockCipher cipher = new SGBlockCipher();
		
		cipher.init(DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
	
	public static byte[] encrypt(byte[] data, SGSecretKey key) throws SGCryptoException{
		SGBlockCipher cipher = new SGBlockCipher();
		
		cipher.init(ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
	
	private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);
	public static final int DECRYPT_MODE = 2;
	
	public static final int ENCRYPT_MODE = 1;

	protected String algorithm = "SEED/CBC/PKCS5";

	protected SPI cipher = null;

	protected int blockSize = 0;

	/**
	 * Key length in bytes; it stays -1 until init runs.
	 */
	private int keyLength = -1;

	public SGBlockCipher() {
		if (CryptoConfig.getInstance() != null) {
			// Fills in any missing parts of the configured name, so "ARIA" becomes
			// "ARIA/CBC/PKCS5".
			this.algorithm = reformAlgorithm(CryptoConfig.getInstance()
					.getCryptoInfo().getEncryptionAlg().getName());
		}

		initBlockSize();
	}



	public SGBlockCipher(String transfomation) {
		this.algorithm = transfomation;

		initBlockSize();
	}


	private void initBlockSize() {

		try {
			// Any exception from the JCE-based engine, such as an unknown transformation, switches
			// construction to the PBE-based engine.
			cipher = new JCEBlockCipher(algorithm);
		} catch (Exception e) {
			cipher = new PbeBlockCipher(algorithm);
		}

		blockSize = cipher.getBlockSize();

	}

	private String reformAlgorithm(String algo) {
		StringTokenizer stn = new StringTokenizer(algo, "/");
		String alg = stn.hasMoreTokens() ? stn.nextToken() : "SEED";

		String mode = stn.hasMoreTokens() ? stn.nextToken() : "CBC";
		String padding = stn.hasMoreTokens() ? stn.nextToken() : "PKCS5";

		StringBuilder sb = new StringBuilder();
		sb.append(alg);
		sb.append("/");
		sb.append(mode);
		sb.append("/");
		sb.append(padding);

		return sb.toString();
	}


	public byte[] doFinal() throws SGCryptoException {

		return cipher.engineDoFinal();

	}


	public byte[] doFinal(byte[] data) throws SGCryptoException {
		return doFinal(data, 0, data.length);

	}


	public byte[] doFinal(byte[] data, int nOffset, int nLen) throws SGCryptoException{

		return cipher.engineDoFinal(data, nOffset, nLen);

	}

	public String getAlgorithm() {
		return this.algorithm;
	}

	public String getAlgorithmOID() {
		String ciper = "";
		String mode = "";
		String padding = "";

		String alg = this.algorithm;

		int cipherIdx = alg.indexOf('/');
		// The second search starts after the first slash, so "AES/CBC/PKCS5" splits into "AES",
		// "CBC" and "PKCS5".
		int modeIdx = alg.indexOf('/', cipherIdx + 1);

		if (cipherIdx == -1) {
			ciper = alg;
			mode = "//";
			padding = "";

		} else if (modeIdx == -1) {
			ciper = alg.substring(0, cipherIdx);
			mode = alg.substring(cipherIdx + 1);
			padding = "";

		} else {
			ciper = alg.substring(0, cipherIdx);
			mode = alg.substring(cipherIdx + 1, modeIdx);
			padding = alg.substring(modeIdx + 1);

		}

		String algOid = "";

		if (ciper.equalsIgnoreCase("AES")
				|| ciper.equalsIgnoreCase("ARIA")) {
			
			// Appends the key size in bits, so a 16-byte key gives "AES128" and the lookup key
			// "AES128/CBC"; init must run first for keyLength to hold the real size.
			alg = ciper + keyLength * 8;
		
		}else{
			alg = ciper ;
		}
		
		alg = alg + "/" + mode ;
		
		algOid = OID.getAlgOid(alg);


		return algOid;
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	public byte[] getIV() {
		return cipher.getIV();
	}

	public int getOutputSize(int inputLen) {
		return cipher.getOutputSize(inputLen);
	}


	public void init(int mode, KMSecretKey key) throws SGCryptoException {
		throw new IllegalStateException("not implemented!");

	}

	public void init(int mode, SGSecretKey key) throws SGCryptoException{
		// Records the key's byte count before the engine is initialized, for later use by
		// getAlgorithmOID.
		keyLength = key.getKey().length;

		cipher.engineInit(mode, key);

	}

	public void reset() {
		try {
			if (this.cipher != null) {
				// Flushes any pending operation, discarding both its output and any exception,
				// before the engine is reset.
				cipher.engineDoFinal(null);
			}
			
		}catch (Exception e) {				
		}
		cipher.reset();
		 	
	}

	
	public byte[] update(byte[] data) throws CloneNotSupportedException, SGCryptoException
    {
        return update(data, 0, data.length);
    }


	public byte[] update(byte[] data, int nOffset, int nLen)
			throws CloneNotSupportedException, SGCryptoException {
		byte[] retVal = cipher.engineUpdate(data, nOffset, nLen);

		// The debug log reports the length of the whole array, not nLen.
		if (log.isDebugEnabled()) {
			log.debug("Data Length : " + data.length);
			log.debug("blockCipherData Length : " + retVal.length);
		}

		return retVal;
	}

	public interface SPI {

		public byte[] engineDoFinal() throws SGCryptoException ;

		public byte[] engineDoFinal(byte[] data) throws SGCryptoException;

		public byte[] engineDoFinal(byte[] data, int nOffset, int nLen) throws SGCryptoException ;

		public void engineInit(int mode, SGSecretKey key) throws SGCryptoException;

		public byte[] engineUpdate(byte[] data) throws CloneNotSupportedException;

		public byte[] engineUpdate(byte[] data, int nOffset, int nLen)
				throws CloneNotSupportedException;

		public int getBlockSize();

		public byte[] getIV();

		public int getOutputSize(int updLen);

		public void reset();

	}

}
