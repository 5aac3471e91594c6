/*
 * Block cipher whose no-argument constructor takes its algorithm name from CryptoConfig when a
 * config instance exists, otherwise keeping the inherited algorithm field. The static encrypt and
 * decrypt helpers each build a fresh instance and run init, one doFinal and reset, so no cipher
 * state is shared between calls; the other methods only forward to SGBlockCipher.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.exception.SGCryptoException;

import javax.crypto.Cipher;

public class SGServerBlockCipher extends SGBlockCipher {
	private static Logger log = LoggerFactory.getInstance().getLogger(SGServerBlockCipher.class);
	
	public SGServerBlockCipher() {
		if(CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
		}
		
		if(log.isDebugEnabled()) {
			log.debug("algorithm : " + algorithm);
		}
	}
	
	/**
	 * Uses the given name and skips both the config lookup and the debug log.
	 */
	public SGServerBlockCipher(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * 복호화
	 * @param data encrypt data
	 * @param key key
	 * @return original data
	 * @throws SGCryptoException failed decrypt
	 */
	public static byte[] decrypt(byte[] data, SGSecretKey key) throws SGCryptoException{
		// A new instance per call means the algorithm is read from CryptoConfig again each time.
		SGServerBlockCipher blockCipher = new SGServerBlockCipher();
		blockCipher.init(Cipher.DECRYPT_MODE, key);
		byte[] ret = blockCipher.doFinal(data);
		// reset runs only after doFinal returns; if doFinal throws, the local instance is simply
		// dropped.
		blockCipher.reset();

		return ret;
	}

	/**
	 * 암호화
	 * @param data original data
	 * @param key key
	 * @return encrypt data
	 * @throws SGCryptoException failed encrypt
	 */
	public static byte[] encrypt(byte[] data, SGSecretKey key) throws SGCryptoException{
		SGServerBlockCipher blockCipher = new SGServerBlockCipher();
		blockCipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] ret = blockCipher.doFinal(data);
		blockCipher.reset();

		return ret;
	}
	
	public byte[] doFinal() throws SGCryptoException {
		return super.doFinal();
	}
	
	public byte[] doFinal(byte[] data) throws SGCryptoException {
		return super.doFinal(data);
	}
	
	public int getBlockSize() {
		return super.getBlockSize();
	}
	
	public void init(int opmode, SGSecretKey key) throws SGCryptoException {
		super.init(opmode, key);
	}
	
	public void reset() {
		super.reset();
	}
	
	public byte[] update(byte[] data) throws CloneNotSupportedException, SGCryptoException {
		return super.update(data);
	}
}
