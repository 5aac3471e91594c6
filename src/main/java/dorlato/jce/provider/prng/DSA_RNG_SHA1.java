/*
 * Supplies HashBlockPrng with a block transform built on the SHA-1 compression step: a message
 * schedule expanded from the block, four 20-round stages and a final add of the input words.
 */
package dorlato.jce.provider.prng;

public class DSA_RNG_SHA1 extends HashBlockPrng {

	private static final long SERIAL_VERSION = -7007141096025899791L;

	/**
	 * Eighty-word message schedule, allocated once and fully rewritten by each transformBlock
	 * call.
	 */
	private int[] schedule;

	public DSA_RNG_SHA1 () {
		super ();
		schedule = new int [80];
	}

	/**
		 * Implements the FIPS PUB 180-1 (SHA-1) compression function.
		 */

	  @Override
	  protected int[] transformBlock (
	  int a,
	  int b,
	  int c,
	  int d,
	  int e,
	  byte[] block,
	  int offset) {

		// Copies block into a zeroed 64-byte buffer, so a shorter block is padded with zeros and a
		// longer one makes arraycopy throw.
		byte[] cb = new byte [ 64 ];
		System.arraycopy(block, 0, cb, 0, block.length);

	  for (int t = 0, i = offset; t < 16; t++)
	      schedule[t] =
	          ((cb[i++] << 24) | ((cb[i++] & 0xff) << 16) | ((cb[i++] & 0xff) << 8)
	              | ((cb[i++] & 0xff)));

	      for (int t = 16; t < 80; t++) {
	        int x = ( schedule[t-3] ^ schedule[t-8] ^ schedule[t-14] ^ schedule[t-16] );
	        // Each later word is the XOR of four earlier ones rotated left by one bit.
	        schedule[t] = (x << 1) | (x >>> 31);
	      }

	    int ah = a, bh = b, ch = c, dh = d, eh = e, T = 0;

	    for (int t = 0; t < 20; t++) {
	      T =
	          ((ah << 5) | (ah >>> 27)) + ((bh & ch) | (~bh & dh)) + eh
	              + schedule[t] + 0x5a827999;

		  eh = dh;
		  dh = ch;
		  ch = (bh << 30) | (bh >>> 2);
		  bh = ah;
		  ah = T;
	    }

	    for (int t = 20; t < 40; t++) {
	      T = ((ah << 5) | (ah >>> 27))
	              + (bh ^ ch ^ dh) + eh + schedule[t] + 0x6ed9eba1;


		  eh = dh;
		  dh = ch;
		  ch = (bh << 30) | (bh >>> 2);
		  bh = ah;
		  ah = T;
	    }

	    for (int t = 40; t < 60; t++) {
	      T =
	          ((ah << 5) | (ah >>> 27)) + ((bh & ch) | (bh & dh) | (ch & dh)) + eh
	              + schedule[t] + 0x8f1bbcdc;


		  eh = dh;
		  dh = ch;
		  ch = (bh << 30) | (bh >>> 2);
		  bh = ah;
		  ah = T;
	    }

	    for (int t = 60; t < 80; t++) {
	      T = ((ah << 5) | (ah >>> 27))
	              + (bh ^ ch ^ dh) + eh + schedule[t] + 0xca62c1d6;

		  eh = dh;
		  dh = ch;
		  ch = (bh << 30) | (bh >>> 2);
		  bh = ah;
		  ah = T;
	    }
	    // Adds the working values to the input words, wrapping modulo 2^32, to give the new
	    // chaining words.
	    return (new int[] { ah + a, bh + b, ch + c, dh + d, eh + e });
	  }
}
