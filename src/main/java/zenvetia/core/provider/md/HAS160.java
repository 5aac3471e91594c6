/*
 * Computes the HAS-160 hash as a MessageDigestSpi. engineUpdate gathers input in a 64-byte buffer
 * and hands each full block to compress, which folds it into the five-word state. engineDigest
 * sends the padding and the bit length through the same update path, then reads the state out
 * little-endian and resets, so the object can be reused. init and compress are static and work on
 * any caller-owned int[5], so they can run without an instance.
 */
package zenvetia.core.provider.md;

import zenvetia.core.javax.crypto.MessageDigestSpi;

/**
 * HAS-160 message digest (TTAS.KO-12.0011/R2): a 160-bit hash over 512-bit blocks. Words and the
 * bit length are little-endian; each block runs four rounds of twenty steps over the sixteen
 * message words and four words made per round by XOR of four of them.
 */
public final class HAS160 extends MessageDigestSpi implements Cloneable {

  /** Order of the message words in each round; they go four by four into X16..X19. */
  private static final int[][] ORDER = {
      {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
      {3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0},
      {12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3},
      {7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12}};

  /** Left rotation of A in step j (the same in every round). */
  private static final int[] S1 = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};

  /** Left rotation of B in each round. */
  private static final int[] S2 = {10, 17, 25, 30};

  /**
   * One constant per round, indexed by r, added in every step of that round.
   */
  private static final int[] K = {0x00000000, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC};

  /**
   * Five-word chaining value, changed only by compress and set back by init.
   */
  private int[] state = new int[5];
  /**
   * Holds a partial block; bufferLength (0..63 between calls) says how many of its bytes are
   * filled.
   */
  private byte[] buffer = new byte[64];
  private int bufferLength;
  /**
   * Total input bytes since the last reset; engineDigest turns it into the bit length.
   */
  private long byteCount;

  public HAS160() {
    // Loads the initial chaining value so the first update starts from it.
    engineReset();
  }

  /** Loads the initial chaining value (the same as SHA-1's). */
  public static void init(int[] h) {
    h[0] = 0x67452301;
    h[1] = 0xEFCDAB89;
    h[2] = 0x98BADCFE;
    h[3] = 0x10325476;
    h[4] = 0xC3D2E1F0;
  }

  /** Runs the compression function over the 64 bytes at in[off]. */
  public static void compress(int[] h, byte[] in, int off) {
    // Sixteen message words plus four slots, X16..X19, refilled every round.
    int[] x = new int[20];
    for (int i = 0; i < 16; i++) {
      int p = off + 4 * i;
      // Little-endian: the bytes 01 02 03 04 give the word 0x04030201.
      x[i] = (in[p] & 0xff) | (in[p + 1] & 0xff) << 8 | (in[p + 2] & 0xff) << 16 | (in[p + 3] & 0xff) << 24;
    }
    int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int r = 0; r < 4; r++) {
      int[] o = ORDER[r];
      for (int g = 0; g < 4; g++) {
        // X(16+g) is the XOR of positions 4g..4g+3 of the round's order; for example, in round 1
        // X16 = X3 ^ X6 ^ X9 ^ X12.
        x[16 + g] = x[o[4 * g]] ^ x[o[4 * g + 1]] ^ x[o[4 * g + 2]] ^ x[o[4 * g + 3]];
      }
      for (int j = 0; j < 20; j++) {
        // Steps 0, 5, 10 and 15 take X18, X19, X16 and X17; the others the next word in order.
        int w;
        if (j % 5 == 0) {
          w = x[16 + ((j / 5 + 2) & 3)];
        } else {
          // j - j/5 - 1 skips the slots taken by the extra words: j=1..4 read o[0..3], j=6..9 read
          // o[4..7], and j=19 reads o[15], so all sixteen words are used once per round.
          w = x[o[j - j / 5 - 1]];
        }
        int f;
        // Round 0 selects c or d by b, round 2 uses c ^ (b | ~d), and rounds 1 and 3 XOR all
        // three.
        if (r == 0) {
          f = (b & c) | (~b & d);
        } else if (r == 2) {
          f = c ^ (b | ~d);
        } else {
          f = b ^ c ^ d;
        }
        // Rotates a left by S1[j]; the sums wrap mod 2^32 as Java int arithmetic.
        int t = (a << S1[j] | a >>> (32 - S1[j])) + f + e + w + K[r];
        e = d;
        d = c;
        // Only b is rotated, by S2[r]: 10 bits in round 0, 30 bits in round 3.
        c = b << S2[r] | b >>> (32 - S2[r]);
        b = a;
        a = t;
      }
    }
    // Feed-forward: the result of the rounds is added to the incoming chaining value.
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;
  }

  @Override
  protected int engineGetDigestLength() {
    return 20;
  }

  @Override
  protected void engineUpdate(byte input) {
    engineUpdate(new byte[] {input}, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    // Counted before buffering, so byteCount includes the bytes still waiting in buffer.
    byteCount += len;
    while (len > 0) {
      int n = Math.min(len, 64 - bufferLength);
      System.arraycopy(input, offset, buffer, bufferLength, n);
      bufferLength += n;
      offset += n;
      len -= n;
      // A full block is compressed at once, so buffer never holds a whole block between calls.
      if (bufferLength == 64) {
        compress(state, buffer, 0);
        bufferLength = 0;
      }
    }
  }

  @Override
  protected byte[] engineDigest() {
    // Taken before the padding goes through engineUpdate, which adds the pad bytes to byteCount.
    long bits = byteCount << 3;
    // The pad brings the total to a multiple of 64 and ends with the 8-byte length: 10 buffered
    // bytes give 56 - 10 + 8 = 54 pad bytes and one block; 60 give 120 - 60 + 8 = 68 and two
    // blocks.
    byte[] pad = new byte[(bufferLength < 56 ? 56 : 120) - bufferLength + 8];
    pad[0] = (byte) 0x80;
    for (int i = 0; i < 8; i++) {
      // Bit count, low byte first, in the last eight pad bytes.
      pad[pad.length - 8 + i] = (byte) (bits >>> (8 * i));
    }
    engineUpdate(pad, 0, pad.length);
    byte[] out = new byte[20];
    for (int i = 0; i < 20; i++) {
      // Each state word is written low byte first, giving 20 bytes.
      out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
    }
    engineReset();
    return out;
  }

  @Override
  protected void engineReset() {
    init(state);
    bufferLength = 0;
    byteCount = 0;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies bufferLength and byteCount; the arrays are cloned so that the copy and
    // the original never share state.
    HAS160 copy = (HAS160) super.clone();
    copy.state = state.clone();
    copy.buffer = buffer.clone();
    return copy;
  }
}
