/*
 * Produces pseudo-random bytes 20 at a time. Each block comes from the subclass's transformBlock
 * over the sum of the key and seed state, and then goes back into the key state, so the next block
 * differs even with an unchanged seed. The constructor draws a fresh 20-byte key from
 * SecureRandom. engineSetSeed replaces only the seed addend, so reseeding never discards key
 * state. engineNextBytes pulls blocks and, outside KAT mode, passes each consecutive pair to the
 * module's continuous test before copying bytes out.
 */
package dorlato.jce.provider.prng;

import dorlato.xcrypto.CryptoContext;
import dorlato.xcrypto.PRNGSpi;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The FIPS 186-2 (appendix 3.1) generator over a 160-bit G function: each 20-byte block is
 * w = G(t, (XKEY + XSEED) mod 2^160), then XKEY = (1 + XKEY + w) mod 2^160. t is the SHA-1
 * initial value; the subclass is G. Outside KAT mode the first block only primes the continuous
 * test, which compares every block with the one before.
 */
public abstract class HashBlockPrng extends PRNGSpi {

	/**
	 * Modulus for all state arithmetic, so xkey and xseed always lie in [0, 2^160).
	 */
	private static final BigInteger TWO_POW_160 = BigInteger.ONE.shiftLeft(160);
	private static final int[] T = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };

	private BigInteger xkey;
	private BigInteger xseed = BigInteger.ZERO;
	private boolean katMode = false;
	/**
	 * Last block given to the continuous test. It is null until the first block after
	 * construction, and that first block is held back rather than returned.
	 */
	private byte[] previous = null;

	protected HashBlockPrng() {
		coreSetSeedKey(engineGenerateSeed(20));
	}

	/** G: the five words of the compression of the 20-byte block, chained from a..e. */
	protected abstract int[] transformBlock(int a, int b, int c, int d, int e, byte[] block, int offset)
			throws CloneNotSupportedException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;

	@Override
	protected void coreSetSeedKey(byte[] seed) {
		xkey = new BigInteger(1, seed).mod(TWO_POW_160);
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		byte[] seed = new byte[numBytes];
		new SecureRandom().nextBytes(seed);
		return seed;
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		xseed = new BigInteger(1, seed).mod(TWO_POW_160);
	}

	@Override
	protected void setKATTestMode(boolean ktm) {
		katMode = ktm;
	}

	/**
	 * Left-pads or truncates to exactly 20 bytes, keeping the low-order bytes. This drops the sign
	 * byte toByteArray adds when bit 159 is set: 21 bytes become the last 20.
	 */
	private static byte[] toFixed(BigInteger v) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[20];
		int n = Math.min(b.length, 20);
		System.arraycopy(b, b.length - n, out, 20 - n, n);
		return out;
	}

	private byte[] nextBlock() {
		int[] w;
		try {
			// Any checked failure of G is rethrown unchecked, because engineNextBytes cannot
			// declare it.
			w = transformBlock(T[0], T[1], T[2], T[3], T[4], toFixed(xkey.add(xseed).mod(TWO_POW_160)), 0);
		} catch (Exception e) {
			throw new IllegalArgumentException("random generation failure: " + e);
		}
		byte[] block = new byte[20];
		for (int i = 0; i < 20; i++)
			block[i] = (byte) (w[i / 4] >>> (24 - 8 * (i % 4)));
		// The new key depends on the block about to be returned, so the caller's output feeds the
		// next state.
		xkey = BigInteger.ONE.add(xkey).add(new BigInteger(1, block)).mod(TWO_POW_160);
		return block;
	}

	@Override
	protected void engineNextBytes(byte[] buf) {
		for (int offset = 0; offset < buf.length;) {
			byte[] block = nextBlock();
			if (!katMode) {
				if (previous == null) {
					previous = block;
					// Continues without advancing offset, so the primer block is dropped and a
					// further block fills the buffer.
					continue;
				}
				if (!CryptoContext.getInstance().conditionalRNGTest(previous, block))
					throw new IllegalArgumentException("random generation failure: repeated block");
				previous = block;
			}
			// The final block is cut short: a 45-byte buffer takes 20, 20, then 5 bytes, and the
			// remaining 15 are discarded.
			int n = Math.min(20, buf.length - offset);
			System.arraycopy(block, 0, buf, offset, n);
			offset += n;
		}
	}
}
