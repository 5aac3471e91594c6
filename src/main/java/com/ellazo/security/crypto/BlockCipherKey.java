package com.ellazo.security.crypto;

import java.security.Key;

/**
 * Class BlockCipherKey implements the Key interface and allows a byte
 * sequence to be used as a key  for a algorithm. 
 *
 */
public class BlockCipherKey implements Key
{
	/**
	 * The byte sequence itself.
	 */
	private byte[] key = null;
	
	/**
	 * algrithm name.
	 */
	private String algorithm;
	

	/** 
	 * Constructor for a BlockCipherKey, takes algorithm name and key as input.
	 * @param algorithm the algorithm name for the key.
	 * @param key the key bytes; a copy is kept.
	 */
	public BlockCipherKey(String algorithm, byte[] key)
	{
		this.algorithm = algorithm;
		// The array is cloned so that later writes to the caller's array do not change this key. A
		// null key array fails here with a NullPointerException.
		this.key = key.clone();
	}

	/**
	 * Return the algorithm name for the key.
	 *
	 * @return the algorithm name for the key.
	 */
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	
	/**
	 * Return the key bytes, the format as RAW.
	 *
	 * @return the byte sequence encoding the key.
	 */
	public byte[] getEncoded()
	{
		return key.clone();
	}
	
	/**
	 * Return the format name "RAW" for the key bytes.
	 *
	 * @return the format name for the key encoding.
	 */
	public String getFormat()
	{
		// RAW means getEncoded returns the key bytes exactly as given, with no wrapping structure
		// around them.
		return "RAW";
	}
	
}
