package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

/**
 * This class implements a Raw(generic secret-bytes) key
 */
public class RawSecretKey implements SecretKey
{
    private final String algorithm;
    private final byte[] keyBytes;

    public RawSecretKey(String algorithm, byte[] keyBytes)
            throws CloneNotSupportedException
    {
        this.algorithm = algorithm;
        // A copy is kept, so later changes to the caller's array do not change this key; a null
        // array throws NullPointerException.
        this.keyBytes = keyBytes.clone();
    }

    /**
     * Destroy this key
     */
    public void doFinal()
    {
        // Overwrites only this object's copy; arrays already handed out by getEncoded stay
        // unchanged.
        for (int i = 0, len = keyBytes.length; i < len; i++)
            keyBytes[i] = (byte) 0;
    }

    /**
     * return the algorithm name
     * @return algorithm
     */
    public String getAlgorithm()
    {
        return algorithm;
    }

    /**
     * return the Raw Encoded Key
     * @return The raw encoded key
     */
    public byte[] getEncoded()
    {
        return keyBytes.clone();
    }

    /**
     * Return the format name of key
     * @return Format name
     */
    public String getFormat()
    {
        return "RAW";
    }
}
