/*
 * Configures DigestAlgorithm with the name "SHA-384", block size 128 and digest length 48.
 */
package dorlato.jce.provider.digest2;

public final class SHA384Digest extends DigestAlgorithm 
{
    private static final int digestLength = 48;
    private static final int blockSize = 128;
	public SHA384Digest()
	{
		super("SHA-384", blockSize, digestLength);
	}
}
