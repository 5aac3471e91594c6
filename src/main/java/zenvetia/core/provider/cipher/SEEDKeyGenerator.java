package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.KeyGeneratorSpi;
import zenvetia.core.javax.crypto.SecretKey;

/**
 * This Class implements the SEED KeyGenerator SPI. Default keylength is 128-bits
 */
public final class SEEDKeyGenerator extends KeyGeneratorSpi
{
    private SecureRandom random;
    private int keyLength = 128;

    /**
     * Return a generated key
     * 
     * @return the generated key
     */
    protected final SecretKey engineGenerateKey()
    {
        // The key length is in bits, and integer division drops any leftover bits; e.g. 128 gives
        // 16 bytes.
        byte[] keyBytes = new byte[keyLength / 8];
        // The random is set only by engineInit, so a call before initialization fails here with
        // NullPointerException.
        random.nextBytes(keyBytes);
        return new SEEDSecretKey(keyBytes);
    }

    /**
     * Initialize key generator with key length and random
     * 
     * @param keyLength
     *            key length
     * @param random
     *            secure random
     */
    protected final void engineInit(int keyLength, SecureRandom random)
    {
        // The length is stored without any check against the sizes SEED supports.
        this.keyLength = keyLength;
        this.random = random;
    }

    /**
     * Initialize key generator with random
     * 
     * @param random
     *            secure random
     */
    protected final void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    /**
     * Initialize key generator with param and random
     * 
     * @param spec
     *            algorithm parameters
     * @param random
     *            secure random
     * @exception InvalidAlgorithmParameterException --
     *                spec is not supported in this Spi
     */
    protected final void engineInit(AlgorithmParameterSpec spec,
            SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // Every parameter spec is rejected, and random is not stored by this overload.
        throw new InvalidAlgorithmParameterException("Params not supported");
    }
}
