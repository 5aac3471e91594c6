/*
 * Abstract hash engine behind MessageDigest, which feeds bytes through engineUpdate, finishes with
 * engineDigest and calls clone to duplicate a digest mid-stream.
 */
package dorlato.xcrypto;

import java.security.DigestException;

public abstract class MessageDigestSpi {
	/////////////////////////////////////////////////
	/// abstract method /////////////////////////////
	@Override
	public abstract Object clone() throws CloneNotSupportedException;
	protected abstract byte[] engineDigest();
	protected abstract int engineDigest(byte[] buf, int offset, int len) throws DigestException;
	/**
	 * A return of 0 makes MessageDigest.getDigestLength digest a clone to learn the length.
	 */
	protected abstract int engineGetDigestLength();
	protected abstract void engineReset();
	protected abstract void engineUpdate(byte input);
	protected abstract void engineUpdate(byte[] input, int offset, int len);
}
