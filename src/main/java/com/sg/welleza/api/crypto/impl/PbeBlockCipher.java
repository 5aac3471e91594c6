/*
 * Wraps a block-cipher engine chosen from a "name/mode/padding" transformation string and exposes
 * it through SGBlockCipher.SPI. Construction parses the string, builds the matching engine,
 * applies mode and padding, and caches the block size. engineInit then keys that engine with the
 * SGSecretKey's bytes and optional IV, after which engineUpdate and engineDoFinal pass data
 * through it. Every call shares the one cipher field, and methods that need it go through
 * checkState first.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.ellazo.security.crypto.engine.AESEngine;
import com.ellazo.security.crypto.engine.BlockCipher;
import com.ellazo.security.crypto.engine.DESEngine;
import com.ellazo.security.crypto.engine.DESedeEngine;
import com.ellazo.security.crypto.engine.RC2Engine;
import com.ellazo.security.crypto.engine.RC4Engine;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PbeBlockCipher implements SGBlockCipher.SPI {

	public static final int DECRYPT_MODE = 2;
	public static final int ENCRYPT_MODE = 1;

	private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);
	
	/**
	 * Full transformation in name/mode/padding form. It is parsed once by initBlockSize, and its
	 * first part is kept in cipherAlgorithm for use as the key's algorithm name.
	 */
	protected String algorithm = "AES/CBC/PKCS5";
	protected String cipherAlgorithm = "AES";
	protected BlockCipher cipher = null;
	/**
	 * Block size read from the engine at construction; getBlockSize returns it while it is
	 * positive.
	 */
	protected int blockSize = 0;
	
	/**
	 *  default constructor
	 */
	public PbeBlockCipher(){
		// Without a CryptoConfig instance the field default "AES/CBC/PKCS5" stays in force.
		if( CryptoConfig.getInstance() != null ){
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
		}
		initBlockSize();
		
	}
	
	/**
	 * constructor with BlockCiper
	 * @param	String algorithm
	 */
	public PbeBlockCipher(String algorithm){
		this.algorithm = algorithm;
		initBlockSize();
		
	}
	
	private void checkState(){
		if( cipher == null ){
			throw new IllegalStateException("not initialized!!");
		}else{
			return;
		}
	}

	private void initBlockSize() 
	{
		BlockCipher cipher = null;
		String cipherName;
		String algMode = "//";
		String algPadding = "//";
		String decodedAlg = algorithm;
		int separatorPos, nextSeparatorPos;
		
		decodedAlg = algorithm;
		// Splits at the first two slashes. "AES/CBC/PKCS5" gives positions 3 and 7, so the name is
		// "AES", the mode "CBC" and the padding "PKCS5". A bare "AES" keeps mode and padding at
		// "//", and "AES/CBC" with only one slash is rejected.
		separatorPos = decodedAlg.indexOf('/');

		nextSeparatorPos = decodedAlg.indexOf('/', separatorPos+1);

		if( separatorPos == -1 ){
			cipherName = decodedAlg;
		}else if( nextSeparatorPos == -1 ){
			throw new IllegalArgumentException("Illegal Cipher Algorithm (algorithm: "+ algorithm +")");
		}else{
			cipherName = decodedAlg.substring(0,separatorPos);
			algMode = decodedAlg.substring(separatorPos+1,nextSeparatorPos);
			algPadding = decodedAlg.substring(nextSeparatorPos+1);
		}

		this.cipherAlgorithm = cipherName;
		try{
			// Matching is case-insensitive, and the AES, AES128, AES192 and AES256 names all build
			// the same AESEngine.
			if( cipherName.equalsIgnoreCase("AES") ){
				cipher = new AESEngine();
			}else if( cipherName.equalsIgnoreCase("AES128") ){
				cipher = new AESEngine();
			}else if( cipherName.equalsIgnoreCase("AES192") ){
				cipher = new AESEngine();
			}else if( cipherName.equalsIgnoreCase("AES256") ){
				cipher = new AESEngine();
			}else if( cipherName.equalsIgnoreCase("DES") ){
				cipher = new DESEngine();
			}else if( cipherName.equalsIgnoreCase("RC2") ){
				cipher = new RC2Engine();
			}else if( cipherName.equalsIgnoreCase("RC4") ){
				cipher = new RC4Engine();
			}else if( cipherName.equalsIgnoreCase("DESede") ) {
				cipher = new DESedeEngine();
			}else{
				throw new IllegalArgumentException("not supported Cipher Algorithm (algorithm: "+cipherName+")");
			}
			
			this.cipher=cipher;
			cipher.setMode(algMode);
			cipher.setPadding(algPadding);
			
			blockSize = cipher.getBlockSize();
		}catch(IllegalArgumentException e){
			throw e;
		}catch(Exception e){
			IllegalArgumentException ie = new IllegalArgumentException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	public byte[] engineDoFinal() throws SGCryptoException
	{
		checkState();
		
		try {
			// Finishes the operation with no further input, mapping a block-size failure to the
			// wrongBlockSize message id.
			return cipher.doFinal(new byte[0],0,0);
		} catch (IllegalBlockSizeException e) {
			// wrong block size
			throw new SGCryptoException("sg.blockcipher.wrongBlockSize", e);
		} catch (BadPaddingException e) {
			throw new SGCryptoException(e);
		}
	}

	public byte[] engineDoFinal(byte[] data) throws SGCryptoException
	{
		// A null array fails here with NullPointerException, before any wrapping.
		return engineDoFinal(data, 0, data.length);
	}

	public byte[] engineDoFinal(byte[] data, int offset, int length) throws SGCryptoException
	{
		checkState();
		
		try{
			// Every engine failure, padding and block-size errors included, is rethrown as
			// SGCryptoException.
			return cipher.doFinal(data, offset, length);
		}catch( Exception e ){
			throw new SGCryptoException(e);
		}
	}

	/**
	 * Minimal SecretKey that hands raw key bytes to the engine. The constructor keeps the caller's
	 * array, while getEncoded returns a copy.
	 */
	static class BlockCipherKey implements SecretKey 
	{
		private byte[] keyBytes;
		private String algorithm;

		BlockCipherKey(String algorithm, byte[] bytes) 
		{
			keyBytes = bytes;
			this.algorithm = algorithm;
		}

		public String getAlgorithm() 
		{
			return algorithm;
		}

		public byte[] getEncoded() 
		{
			return keyBytes.clone();
		}

		public String getFormat() 
		{
			return new String("RAW");
		}
	}

	public void engineInit(int mode, SGSecretKey key) throws SGCryptoException
	{
		byte[] keyBuf = key.getKey();
		
		StringTokenizer strtok = new StringTokenizer(algorithm, "/");
		String alg = strtok.nextToken();

		try{
			// The key is labelled with the cipher name parsed at construction, for example "AES"
			// for "AES/CBC/PKCS5".
			SecretKey secretKey = new BlockCipherKey(cipherAlgorithm, keyBuf);
			if( cipher == null ){
				String modeString = null;
				if (mode==ENCRYPT_MODE)
					modeString = "Encryption";
				else if ( mode==DECRYPT_MODE)
					modeString = "Decryption";
				// Modes other than 1 and 2 leave the mode text null. This exception is caught just
				// below, so callers receive it wrapped under wrongSymmetricKey.
				throw new SGCryptoException("sg.blockcipher.failModuleInitialization", new Object[]{ modeString });
			}
			byte[] iv = key.getIv();
			// Without an IV the engine is keyed alone; otherwise the IV goes in an
			// IvParameterSpec, with a null fourth argument.
			if( iv == null ){
				cipher.init(mode, secretKey);
			}else{
				cipher.init(mode, secretKey, new IvParameterSpec(iv), null);
			}
		}catch( Exception e ){
			throw new SGCryptoException("sg.blockcipher.wrongSymmetricKey", e);
		}
	}

	public void init(int mode, KMSecretKey kmKey) 
	{
	}
	
	public byte[] engineUpdate(byte[] data)
	{
		return engineUpdate(data, 0, data.length);
	}

	public byte[] engineUpdate(byte[] data, int offset, int length)
	{
		checkState();
		
		// Output comes straight from the engine, and unlike engineDoFinal, exceptions here are not
		// wrapped.
		return cipher.update(data, offset, length);
	}

	public int getBlockSize()
	{
		// Uses the size cached at construction and asks the engine only when that size is zero.
		if( blockSize > 0 ){
			return blockSize;
		}
		checkState();
		
		return cipher.getBlockSize();
	}

	public byte[] getIV()
	{
		checkState();
		return cipher.getIV();
	}

	public int getOutputSize(int length) 
	{
		checkState();
		return cipher.getOutputSize(length);
	}

	public void reset() 
	{
		// Completes any pending operation on empty input, discarding its output and any exception;
		// nothing happens when no engine exists.
		try{
			if( cipher != null )
				cipher.doFinal(new byte[0],0,0);
		}catch( Exception e ){
		}
	}

}
