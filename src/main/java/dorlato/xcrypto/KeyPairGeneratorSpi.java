package dorlato.xcrypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * This class defines the <i>Service Provider Interface</i> (<b>SPI</b>) used
 * to generate pairs of public and private keys.
 * <p>
 * All the abstract methods in this class must be implemented by each
 * implementation that generates pairs of public and private keys for a
 * particular algorithm.
 */
public abstract class KeyPairGeneratorSpi {

	/**
	 * Generates a key pair.
	 * 
	 * @return The newly generated <code>KeyPair</code>.
	 */
	protected abstract KeyPair generateKeyPair();

	/**
	 * Returns the private key that is associated with the initialized
	 * KeyPairGenerator.
	 * 
	 * @return The private key that is associated with the initialized
	 *         KeyPairGenerator.
	 */
	protected abstract PrivateKey getPrivateKey();

	/**
	 * Returns the public key that is associated with the initialized
	 * KeyPairGenerator.
	 * 
	 * @return The public key that is associated with the initialized
	 *         KeyPairGenerator.
	 */
	protected abstract PublicKey getPublicKey();

	/**
	 * Initializes the key pair generator for a certain keysize, using the given
	 * source of randomness.
	 * 
	 * @param keysize
	 *            the keysize.
	 * @param random
	 *            the source of randomness.
	 */
	protected abstract void initialize(int keysize, SecureRandom random);
}
