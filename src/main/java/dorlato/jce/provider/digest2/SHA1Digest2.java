/*
 * Configures DigestAlgorithm with the name "SHA", block size 64 and digest length 20.
 */
package dorlato.jce.provider.digest2;

public final class SHA1Digest2 extends DigestAlgorithm 
{
    private static final int digestLength = 20;
    private static final int blockSize = 64;
	public SHA1Digest2()
	{
		super("SHA", blockSize, digestLength);
	}
}
