/*
 * Implements the KSBigInt word-array operations by converting to BigInteger, computing, and
 * converting back. toBig reads a word count that is capped at the array length, and toWords pads
 * the result to a minimum number of words, so outputs keep the width the caller expects. add and
 * sub store their result in a public field, so a single instance is not suited to sharing between
 * threads.
 */
package com.selvetra.ks;

import java.math.BigInteger;

/**
 * Multi-precision arithmetic on little-endian arrays of 32-bit words (word 0 is the least
 * significant), as KSPkcs1 keeps RSA numbers. add and sub leave their result in addResult and
 * subResult and return its word count.
 */
public final class KSBigInt {
	public int[] addResult;
	public int[] subResult;

	public int[] modExp(int[] a, int[] e, int[] n) {
		// Uses each array's full length as its word count.
		return modExpWindowMont(a, a.length, e, e.length, n, n.length);
	}

	/** a^e mod n, padded to n's word count. */
	public int[] modExpWindowMont(int[] a, int aLen, int[] e, int eLen, int[] n, int nLen) {
		// Padding to nLen words keeps the result the width of the modulus even when its top words
		// are zero.
		return toWords(toBig(a, aLen).modPow(toBig(e, eLen), toBig(n, nLen)), nLen);
	}

	public int[] modReduction(int[] a, int aLen, int[] m, int mLen) {
		return toWords(toBig(a, aLen).mod(toBig(m, mLen)), mLen);
	}

	public int add(int[] a, int aLen, int[] b, int bLen) {
		// The extra word holds a carry: one-word 0xFFFFFFFF plus 1 gives size 2 and addResult {0,
		// 1}.
		int size = Math.max(aLen, bLen) + 1;
		addResult = toWords(toBig(a, aLen).add(toBig(b, bLen)), size);
		return size;
	}

	/** a - b for a >= b. */
	public int sub(int[] a, int aLen, int[] b, int bLen) {
		int size = Math.max(aLen, bLen);
		subResult = toWords(toBig(a, aLen).subtract(toBig(b, bLen)), size);
		return size;
	}

	public int[] mult(int[] a, int aLen, int[] b, int bLen) {
		// aLen + bLen words always fit the product, for example two one-word values give two
		// words.
		return toWords(toBig(a, aLen).multiply(toBig(b, bLen)), aLen + bLen);
	}

	public int compare(int[] a, int aLen, int[] b, int bLen) {
		return toBig(a, aLen).compareTo(toBig(b, bLen));
	}

	public static int getByteLength(int[] n, int nWordSize) {
		// Counts bytes up to the highest set bit: the single word 0x00010000 has bit length 17, so
		// (17 + 7) / 8 = 3.
		return (toBig(n, nWordSize).bitLength() + 7) / 8;
	}

	private static BigInteger toBig(int[] words, int len) {
		// A length larger than the array is clamped, so a caller's overstated count reads only the
		// words that exist.
		len = Math.min(len, words.length);
		byte[] mag = new byte[len * 4];
		for (int i = 0; i < len; i++) {
			int w = words[i];
			// Word i goes toward the end of the big-endian magnitude: words {1, 2} become bytes
			// 00000002 00000001, that is 0x0000000200000001.
			int p = mag.length - 4 * (i + 1);
			mag[p] = (byte) (w >>> 24);
			mag[p + 1] = (byte) (w >>> 16);
			mag[p + 2] = (byte) (w >>> 8);
			mag[p + 3] = (byte) w;
		}
		return new BigInteger(1, mag);
	}

	private static int[] toWords(BigInteger v, int minWords) {
		// The result takes the larger of the requested width and the value's own word count, and
		// at least one word, so zero gives {0}.
		int n = Math.max(minWords, (v.bitLength() + 31) / 32);
		int[] words = new int[Math.max(n, 1)];
		for (int i = 0; i < words.length; i++)
			words[i] = v.shiftRight(32 * i).intValue();
		return words;
	}
}
