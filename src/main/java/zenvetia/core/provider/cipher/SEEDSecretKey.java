/*
 * Holds a SEED key as raw bytes: the constructor keeps the caller's array itself, getEncoded hands
 * out copies, and doFinal zeroes the held array in place.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

public class SEEDSecretKey implements SecretKey
{
    private byte[] keyBytes;

    protected SEEDSecretKey(byte[] keyBytes)
    {
        this.keyBytes = keyBytes;
    }

    /**
     * Copies already returned by getEncoded keep their bytes, but the array passed to the
     * constructor is zeroed too.
     */
    public void doFinal()
    {
        for (int i = 0, len = keyBytes.length; i < len; i++)
        {
            keyBytes[i] = 0;
        }
    }

    /* (non-Javadoc)
     * @see zenvetia.core.javax.crypto.SecretKey#getAlgorithm()
     */
    public String getAlgorithm()
    {
        return new String("SEED");
    }

    /* (non-Javadoc)
     * @see zenvetia.core.javax.crypto.SecretKey#getEncoded()
     */
    public byte[] getEncoded()
    {
        return keyBytes.clone();
    }

    /* (non-Javadoc)
     * @see zenvetia.core.javax.crypto.SecretKey#getFormat()
     */
    public String getFormat()
    {
        return new String("RAW");
    }
}
