/*
 * Configures DigestAlgorithm with the name "SHA0", block size 64 and digest length 20.
 */
package dorlato.jce.provider.digest2;

public final class SHA0Digest extends DigestAlgorithm 
{
    private static final int digestLength = 20;
    private static final int blockSize = 64;
	public SHA0Digest()
	{
		super("SHA0", blockSize, digestLength);
	}
}
