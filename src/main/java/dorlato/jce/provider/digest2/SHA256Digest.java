/*
 * Configures DigestAlgorithm with the name "SHA-256", block size 64 and digest length 32.
 */
package dorlato.jce.provider.digest2;

public final class SHA256Digest extends DigestAlgorithm
{
    private static final int digestLength = 32;
    private static final int blockSize = 64;
	public SHA256Digest()
	{
		super("SHA-256", blockSize, digestLength);
	}
}
