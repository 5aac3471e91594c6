package dorlato.xcrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class defines the <i>Service Provider Interface</i> (<b>SPI</b>) for the
 * <code>Mac</code> class, which computes message authentication codes.
 * <p>
 * All the abstract methods in this class must be implemented by each
 * implementation of a particular MAC algorithm.
 * <p>
 * @see Mac
 */
public abstract class MacSpi {

	/**
	 * Returns a clone if the implementation is cloneable.
	 * <p>
	 * 
	 * 
	 * @return a clone if the implementation is cloneable.
	 * @throws java.lang.CloneNotSupportedException
	 *             if this is called on an implementation that does not support
	 *             <code>Cloneable</code>.
	 */
	@Override
	public abstract Object clone() throws CloneNotSupportedException;

	/**
	 * Completes the Mac computation.
	 * 
	 * @return the computed Mac.
	 */
	protected abstract byte[] engineDoFinal();

	/**
	 * Returns the length of the Mac in bytes.
	 * 
	 * @return the Mac length in bytes.
	 */
	protected abstract int engineGetMacLength();

	/**
	 * Initializes the Mac with the given secret-key.
	 * <p>
	 * 
	 * @param key
	 *            the secret-key for this Mac.
	 * @param params
	 *            the algorithm parameters.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                Mac.
	 * @exception InvalidAlgorithmParameterException
	 *                if the given algorithm parameters are inappropriate for
	 *                this Mac.
	 */
	protected abstract void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException;

	/**
	 * Resets the Mac for further use.
	 */
	protected abstract void engineReset();

	/**
	 * Adds a byte to the Mac to be processed.
	 * <p>
	 * 
	 * @param input
	 *            the input byte to be processed.
	 */
	protected abstract void engineUpdate(byte input);

	/**
	 * Processes the 'len' bytes in the given byte array 'input', starting at
	 * 'offset' inclusive.
	 * <p>
	 * 
	 * @param input
	 *            the input buffer to be processed.
	 * @param offset
	 *            the offset in 'input' where the input bytes begin.
	 * @param len
	 *            the number of bytes to process.
	 */
	protected abstract void engineUpdate(byte[] input, int offset, int len);
}
