package com.ellazo.security.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * This class defines the <i>Service Provider Interface</i> (<b>SPI</b>)
 * for a block cipher and include a  get a keysize method .
 * <p>
 * All the abstract methods in this class must be implemented by each
 * cryptographic service provider who wishes to supply the implementation
 * of a particular algorithm.
 */
public abstract class BlockCipherSpi
{
	/**
	 * finishs multi-part decryption or encryption operation.
	 * 
	 * @param in the buffer of ciphertext.
     *
	 * @param inOffset the offset in ciphertext where the input starts.
     *
     * @param inLen  the input length.
     *
     * @param out the buffer for the result.
     *
     * @param outOffset the offset in output where the result is stored.
	 * 
	 * @return size of the output array.
	 * 
	 * @exception BadPaddingException  if padding correctly is corrupted.
	 * 
	 * @exception IllegalBlockSizeException if block size is wrong.
	 * 
	 * @exception ShortBufferException if output array doesn't have enough space.
	 */
	public abstract int doFinal(byte[] in, int inOffset, int inLen,
				byte[] out, int outOffset)
			throws BadPaddingException,
				IllegalBlockSizeException,
				ShortBufferException;
	

	/** 
	 * encrypts or decrypts data in a single-part operation,
	 * or finishes a multiple-part operation.
	 * The data is ecrypted or decrypted, depending on how this cipher was initialized.
	 * 
	 * @param in the input buffer.
     *
	 * @param inOffset the offset in input where the input starts.
     *
     * @param inLen  the input length.
     *
	 * @return the new processed or decrypted buffer.
	 * 
	 * @exception BadPaddingException  if padding correctly is corrupted.
	 * 
	 * @exception IllegalBlockSizeException if block size is wrong.
	 * 
	 */
	public abstract byte[] doFinal(byte[] in, int inOffset, int inLen)
		throws BadPaddingException,
            IllegalBlockSizeException;
	
	
	/** 
     * returns block size (in bytes) of the cipher.
     *
     * @return block size (in bytes), or 0 if the algorithm is not a block cipher.
     */
	public abstract int getBlockSize();
	
	
	/** 
     * returns parameters used this cipher, that is IV parameter.
     *
     * @return parameters used this cipher, or null if this cipher does not use parameters.
     */
	public abstract byte[] getIV();
	/**
     * returns the key size of the given key object in bits.
     *
     * @param key the key object.
     * @return the key size of the given key object in bits.
     * @exception UnsupportedOperationException if the provider does not implement this method.
     */
	public int getKeySize(Key key) {
		// Not every provider can report a key size, so this default always throws. A subclass that
		// can report one overrides this method and returns the size in bits. Callers should expect
		// UnsupportedOperationException from providers that keep this default.
		throw new UnsupportedOperationException("Not implemented by the provider!");
	}
	
	
	/** 
     * returns the length in bytes that an output buffer would need to be
     * in order to hold the result of the next update or doFinal operation,
     * given the input length inputLen (in bytes).
     *
    * @param inLen the input length in bytes.
     *
     * @return the required output buffer size in bytes.
     */
	public abstract int getOutputSize(int inLen);
	/** returns the parameters used this cipher.
     *
     * @return the parameters used this cipher,
     *   or null if this cipher does not use parameters.
     */
	public abstract AlgorithmParameters getParameters();
	
	/** Initialize this cipher instance, this method requires parameter,
     * a secure random generator.
     */
	public abstract void init(int opmode, Key key,
		AlgorithmParameters params, SecureRandom random);
	
	/** Initialize this cipher instance, this method requires a secure
     * random generator.
     */
	public abstract void init(int opmode, Key key, SecureRandom random);

	/** Initialize this cipher instance, this method requires parameters,
     * a secure random generator.
     */
	public abstract void init(int opmode, Key key,
		AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException;

	
	/**
     * Sets the mode of this cipher.
     *
     * @param mode the cipher mode
     */
	protected abstract void setMode(String mode);
	
	/** sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism
     */
    protected abstract void setPadding(String padding);

	/**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the bytes of the key to be unwrapped
     * @param wrappedKeyAlgorithm the algorithm the wrapped key is for
     * @param wrappedKeyType the type of the wrapped key
     * @return the unwrapped key
     * @exception UnsupportedOperationException if the underlying
     *   implementor does not provide concrete unwrapping
     *   capabilities.
     */
	public  Key unwrap(byte[] wrappedKey,
		String wrappedKeyAlgorithm, int wrappedKeyType) {
		// Key unwrapping is optional for a provider, so this default always throws
		// UnsupportedOperationException. A subclass that supports it overrides the method and
		// turns the wrapped bytes back into a Key of the given algorithm and type.
		throw new UnsupportedOperationException("Not implemented by the provider!");
	}

	/** continues a multiple-part encryption or decryption operation.
     * The data is encrypted or decrypted, depending on how this cipher was initialized.
     *
     * @param input the input buffer.
     *
     * @param inOffset the offset in input where the input starts
     *
     * @param inLen the input length.
     *
     * @param output the buffer for the result.
     *
     * @param outOffset the offset in output where the result is stored.
     *
     * @return size of the output array.
     *
     * @exception ShortBufferException if output array doesn't have enough space.
    */
	
	public abstract int update(byte[] input, int inOffset, int inLen,
		byte[] output, int outOffset) throws ShortBufferException;
	
	/**
	 * This is an alternate version of the {@link BlockCipherSpi#update(byte[], int, int, byte[], int)} method.
	 * @param input the input buffer.
     *
	 * @param inOffset the offset in input where the input starts.
     *
     * @param inLen  the input length.
	 * 
	 * @return the buffer holding the result.
	 */
	public abstract byte[] update(byte[] input, int inOffset, int inLen);

	/**
	 * Wrap a key.
	 *
	 * @param key the key to be wrapped
	 * @return the wrapped key
	 * @exception UnsupportedOperationException if the underlying
	 *   implementor does not provide concrete wrapping
	 *   capabilities.
	 */
	public byte[] wrap(Key key) {
		// Key wrapping is optional in the same way as unwrapping, so this default always throws. A
		// provider that supports wrap should also override unwrap, so that the bytes it produces
		// can be read back into a Key.
		throw new UnsupportedOperationException("Not implemented by the provider!");
	}	
}
