/*
 * Configures DigestAlgorithm with the name "SHA-512", block size 128 and digest length 64.
 */
package dorlato.jce.provider.digest2;

public final class SHA512Digest extends DigestAlgorithm 
{
    private static final int digestLength = 64;
    private static final int blockSize = 128;
	public SHA512Digest()
	{
		super("SHA-512", blockSize, digestLength);
	}
}
