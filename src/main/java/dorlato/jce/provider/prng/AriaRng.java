/*
 * Compresses five 32-bit chaining words and a 20-byte block into five new words for HashBlockPrng,
 * with ARIA encryption as the round function. The block's words are XORed with the chaining words.
 * Five ARIA encryptions follow, each keyed by four message words. A rotating XOR mix of the
 * ciphertexts gives the result, and toBytes and toInts convert between words and big-endian bytes.
 */
package dorlato.jce.provider.prng;

import dorlato.xcrypto.Cipher;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class AriaRng extends HashBlockPrng {

	private static final long SERIAL_VERSION = -4280686938946761907L;

	/**
	 * Writes each int as four big-endian bytes, so n ints give 4n bytes; e.g. 0x01020304 becomes
	 * 01 02 03 04.
	 */
	static byte[] toBytes (int[] ints) {
		byte[] bs = new byte[ints.length << 2];
		int b = 0;
		for (int i = 0; i < ints.length; i++) {
			bs [b++] = (byte) (ints[i] >>> 24);
			bs [b++] = (byte) (ints[i] >>> 16);
			bs [b++] = (byte) (ints[i] >>> 8);
			bs [b++] = (byte) (ints[i]);
		}
		return (bs);
	}

	/**
	 * Inverse of toBytes; the length is divided by four rounding down, so up to three trailing
	 * bytes are dropped.
	 */
	static int[] toInts (byte[] bs) {
		int[] ints = new int [bs.length >>> 2];
		int b = 0;
		for (int i = 0; i < ints.length; i++)
			ints[i] =
				(((bs[b++]&0xff) << 24) |
					 ((bs[b++]&0xff) << 16) |
					 ((bs[b++]&0xff) << 8) |
						bs[b++]&0xff);
		return (ints);
	}

	@Override
	protected int[] transformBlock (
    int a,
    int b,
    int c,
    int d,
    int e,
    byte[] block,
    int ignored)
  		throws
  			CloneNotSupportedException,
  			InvalidKeyException,
  			BadPaddingException,
  			IllegalBlockSizeException
  	{

	int hs[] = new int[5];
	hs[0] = a;
    hs[1] = b;
    hs[2] = c;
    hs[3] = d;
    hs[4] = e;
    int m[] = new int[5];
		// Reads the first 20 bytes of block as five big-endian words starting at index 0; the last
		// parameter plays no part, and block must hold at least 20 bytes.
		int k = 0;
		for (int i = 0; i < m.length; i++)
			m[i] =
				(((block[k++]&0xff) << 24) |
				 ((block[k++]&0xff) << 16) |
				 ((block[k++]&0xff) << 8) |
					block[k++]&0xff);
	int s[] = new int[5];
	for (int i = 0; i < 5; i++) {
	  	s[i] = (hs[i]^m[i]);
	}

    int[] t0 = new int[5];
    int[] t1 = new int[5];
    int[] t2 = new int[5];
    int[] t3 = new int[5];
		// For each i, the ARIA key is the four message words other than m[i], taken from index i+4
		// down to i+1, and the plaintext is four XOR combinations of the mixed words s, so key and
		// plaintext both differ per i.
		for (int i = 0; i < t0.length; i++) {
			int e0 = m[(i+4)%5];
      int e1 = m[(i+3)%5];
      int e2 = m[(i+2)%5];
      int e3 = m[(i+1)%5];
      int p0 = s[i];
      int p1 = s[(i+1)%5]^s[(i+3)%5];
      int p2 = s[i%5]^s[(i+2)%5]^s[(i+3)%5];
      int p3 = s[i%5]^s[(i+1)%5]^s[(i+2)%5]^ s[(i+4)%5];

			byte[] key =
				toBytes (new int[] {e0,e1,e2,e3});
			byte[] data = toBytes (new int[] { p0,p1,p2,p3 });

			byte[] cipher = null;
			SecretKeySpec skey = new SecretKeySpec (key, "ARIA");
			Cipher engine = Cipher.getInstance ("ARIA");
			// mode 1: encrypt
			engine.init (1, skey);
			cipher = engine.doFinal (data);
			// Only the first four words of the ciphertext are read.
			int[] ints = toInts (cipher);
			t0[i] = ints[0];
			t1[i] = ints[1];
			t2[i] = ints[2];
			t3[i] = ints[3];
		}
		int[] trans = new int[5];
		// Each output word XORs seven words taken from the four ciphertext columns at rotated
		// indexes, so each ARIA call feeds several output words.
		for (int i = 0; i < 5; i++) {
			int t1m = t0[i];
			int t2m = t1[(i+1)%5];
			int t3m = t2[(i+2)%5];
			int t3f = t3[(i+3)%5];
			int t2f = t2[(i+4)%5];
			int t1f = t1[i];
			int t1ff = t0[(i+1) % 5];
			trans[i] = t1m^t2m^t3m^t3f^t2f^t1f^t1ff;
		}
		return trans;
  }
}
