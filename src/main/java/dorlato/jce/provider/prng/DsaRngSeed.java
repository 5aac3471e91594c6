/*
 * Implements HashBlockPrng's block step with SEED. The five state words are mixed with the five
 * message words read from a 20-byte slice of the block. SEED then encrypts one 16-byte mix per
 * word under a key of four message words, and the four result words of each encryption are
 * combined into five new state words.
 */
package dorlato.jce.provider.prng;

import dorlato.xcrypto.Cipher;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DSA-RNG-SEED: the generator of {@link HashBlockPrng} with a G function built on SEED the way
 * {@link AriaRng} builds one on ARIA: for each of the five state words, a 128-bit SEED key from
 * four message words encrypts a mix of the state words, and the output words XOR results taken
 * at rotated positions.
 */
public class DsaRngSeed extends HashBlockPrng {

	@Override
	protected int[] transformBlock(int a, int b, int c, int d, int e, byte[] block, int offset)
			throws CloneNotSupportedException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		int[] h = { a, b, c, d, e };
		int[] m = AriaRng.toInts(java.util.Arrays.copyOfRange(block, offset, offset + 20));
		int[] s = new int[5];
		for (int i = 0; i < 5; i++)
			s[i] = h[i] ^ m[i];
		int[][] t = new int[4][5];
		for (int i = 0; i < 5; i++) {
			// For word i, the key takes the other four message words from i + 4 down to i + 1, so
			// i = 0 uses m[4], m[3], m[2] and m[1].
			byte[] key = AriaRng.toBytes(new int[] { m[(i + 4) % 5], m[(i + 3) % 5], m[(i + 2) % 5], m[(i + 1) % 5] });
			byte[] data = AriaRng.toBytes(new int[] { s[i], s[(i + 1) % 5] ^ s[(i + 3) % 5],
					s[i] ^ s[(i + 2) % 5] ^ s[(i + 3) % 5], s[i] ^ s[(i + 1) % 5] ^ s[(i + 2) % 5] ^ s[(i + 4) % 5] });
			Cipher engine = Cipher.getInstance("SEED");
			engine.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"));
			// Column i of t holds the four words of encryption i.
			int[] ints = AriaRng.toInts(engine.doFinal(data));
			for (int j = 0; j < 4; j++)
				t[j][i] = ints[j];
		}
		int[] trans = new int[5];
		for (int i = 0; i < 5; i++)
			trans[i] = t[0][i] ^ t[1][(i + 1) % 5] ^ t[2][(i + 2) % 5] ^ t[3][(i + 3) % 5] ^ t[2][(i + 4) % 5]
					^ t[1][i] ^ t[0][(i + 1) % 5];
		return trans;
	}
}
