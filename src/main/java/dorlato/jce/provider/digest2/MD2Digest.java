/*
 * Configures DigestAlgorithm with the name "MD2", block size 16 and digest length 16.
 */
package dorlato.jce.provider.digest2;

public final class MD2Digest extends DigestAlgorithm 
{
    private static final int digestLength = 16;
    private static final int blockSize = 16;
	public MD2Digest()
	{
		super("MD2", blockSize, digestLength);
	}
}
