/*
 * Configures DigestAlgorithm with the name "MD5", block size 64 and digest length 16.
 */
package dorlato.jce.provider.digest2;

public final class MD5Digest extends DigestAlgorithm 
{
    private static final int digestLength = 16;
    private static final int blockSize = 64;
	public MD5Digest()
	{
		super("MD5", blockSize, digestLength);
	}
}
