/*
 * Implements the RC2 block cipher on 8-byte blocks. initKey expands the encoded key into 64 16-bit
 * words and fixes the direction. processBlock then runs encryptBlock or decryptBlock over one
 * block using those words. A block is held as four little-endian 16-bit words that go through 16
 * mixing rounds and two mashing steps, and decryption runs the same steps backwards.
 */
package dorlato.jce.provider.cipher;

import java.security.InvalidKeyException;
import java.security.Key;

public final class RC2Cipher extends BlockCipher2 {
	public static final int BLOCK_SIZE = 8;
		private static final int[] SBOX;
	private boolean decrypting;
	/**
	 * 64 16-bit key words, four used per mixing round.
	 */
	private int[] expandedKey = new int[32 * 2];

	static {
		SBOX = new int[]{
				217, 120, 249, 196, 25, 221, 181, 237, 40, 233, 253, 121, 74, 160, 216, 157,
				198, 126, 55, 131, 43, 118, 83, 142, 98, 76, 100, 136, 68, 139, 251, 162,
				23, 154, 89, 245, 135, 179, 79, 19, 97, 69, 109, 141, 9, 129, 125, 50,
				189, 143, 64, 235, 134, 183, 123, 11, 240, 149, 33, 34, 92, 107, 78, 130,
				84, 214, 101, 147, 206, 96, 178, 28, 115, 86, 192, 20, 167, 140, 241, 220,
				18, 117, 202, 31, 59, 190, 228, 209, 66, 61, 212, 48, 163, 60, 182, 38,
				111, 191, 14, 218, 70, 105, 7, 87, 39, 242, 29, 155, 188, 148, 67, 3,
				248, 17, 199, 246, 144, 239, 62, 231, 6, 195, 213, 47, 200, 102, 30, 215,
				8, 232, 234, 222, 128, 82, 238, 247, 132, 170, 114, 172, 53, 77, 106, 42,
				150, 26, 210, 113, 90, 21, 73, 116, 75, 159, 208, 94, 4, 24, 164, 236,
				194, 224, 65, 110, 15, 81, 203, 204, 36, 145, 175, 80, 161, 244, 112, 57,
				153, 124, 58, 133, 35, 184, 180, 122, 252, 2, 54, 91, 37, 85, 151, 49,
				45, 93, 250, 152, 227, 138, 146, 174, 5, 223, 41, 16, 103, 108, 186, 201,
				211, 0, 230, 207, 225, 158, 168, 44, 99, 22, 1, 63, 88, 226, 137, 169,
				13, 56, 52, 27, 171, 51, 255, 176, 187, 72, 12, 95, 185, 177, 205, 46,
				197, 243, 219, 71, 229, 165, 156, 119, 10, 166, 32, 104, 254, 127, 193, 173};
	}

	public RC2Cipher() {
		super(BLOCK_SIZE);
	}

	private void expandKey(Key userKey) throws InvalidKeyException {
		byte[] key = userKey.getEncoded();
		if (key == null) throw new InvalidKeyException("Null RC2 user key");

		int T, T8, TM;
		int klen = key.length;

		if (klen > 128) {
			throw new InvalidKeyException("Invalid RC2 user key size");
		}

		// effective key length in bits covers the whole user key
		T = klen * 8;

		int[] buffer = new int[128];
		int i;

		// copy the user key bytes
		{
			for (i = 0; i < klen; ++i) {
				buffer[i] = key[i] & 0xFF;
			}
		}

		// extend the key to 128 bytes through the S-box
		{
			for (i = klen; i < 128; ++i) {
				// Each new byte mixes the byte klen places back with the previous byte; for a
				// 5-byte key, buffer[5] comes from buffer[0] and buffer[4].
				buffer[i] = SBOX[0xFF & (buffer[i - klen] + buffer[i - 1])] & 0xFF;
			}
		}

		// reduce to the effective key length
		T8 = (T + 7) >> 3;

		// T is always a whole number of bytes, so T8 = (T + 7) >> 3 equals klen and the shift is
		// 8. TM is therefore 255 % 256 = 255, and the mask leaves the byte unchanged; e.g. a
		// 16-byte key gives T = 128 and T8 = 16.
		TM = 255 % (1 << (8 + T - T8 * 8));

		{
			buffer[128 - T8] = SBOX[buffer[128 - T8] & TM] & 0xFF;
		}

		// Rewrites bytes from 128 - T8 - 1 down to 0 using higher entries, so each byte depends on
		// those after it; the XOR of two bytes stays below 256, a valid table index.
		for (i = 128 - T8 - 1; i >= 0; i--) {
			buffer[i] = SBOX[buffer[i + T8] ^ buffer[i + 1]];
		}

		// convert to little endian word array
		for (i = 63; i >= 0; i--) {
			// Word i is byte 2i as its low byte and byte 2i+1 as its high byte.
			expandedKey[i] = buffer[2 * i] + (buffer[2 * i + 1] << 8);
			expandedKey[i] &= 0xFFFF;
		}
	}

	private void encryptBlock(byte[] data, int offset,
							  byte[] result, int destOffset) {
		int x76 = ((data[offset+7] << 8) & 0xff00) | (data[offset+6] & 0xff);
		int x54 = ((data[offset+5] << 8) & 0xff00) | (data[offset+4] & 0xff);
		int x32 = ((data[offset+3] << 8) & 0xff00) | (data[offset+2] & 0xff);
		int x10 = ((data[offset+1] << 8) & 0xff00) | (data[offset] & 0xff);

		int k = 0;
		for (int i = 0; i < 16; i++) {
			// Words may carry bits above bit 15 after a rotation or a mash. Each sum is masked
			// before it is rotated, and the output casts keep only bits 0 to 15, so those bits
			// never reach the result.
			x10 = x10 + (x32 & ~x76) + (x54 & x76) + expandedKey[k++];
			x10 &= 0xFFFF;
			x10 = (x10 << 1) | (x10 >>> 15);
			x32 = x32 + (x54 & ~x10) + (x76 & x10) + expandedKey[k++];
			x32 &= 0xFFFF;
			x32 = (x32 << 2) | (x32 >>> 14);
			x54 = x54 + (x76 & ~x32) + (x10 & x32) + expandedKey[k++];
			x54 &= 0xFFFF;
			x54 = (x54 << 3) | (x54 >>> 13);
			x76 = x76 + (x10 & ~x54) + (x32 & x54) + expandedKey[k++];
			x76 &= 0xFFFF;
			x76 = (x76 << 5) | (x76 >>> 11);
			// After the 5th and 11th rounds, each word gains a key word chosen by the low 6 bits
			// of its neighbour.
			if (i == 4 || i == 10) {
				x10 += expandedKey[x76 & 63];
				x32 += expandedKey[x10 & 63];
				x54 += expandedKey[x32 & 63];
				x76 += expandedKey[x54 & 63];
			}
		}

		result[destOffset++] = (byte) x10;
		result[destOffset++] = (byte) (x10 >>> 8);
		result[destOffset++] = (byte) x32;
		result[destOffset++] = (byte) (x32 >>> 8);
		result[destOffset++] = (byte) x54;
		result[destOffset++] = (byte) (x54 >>> 8);
		result[destOffset++] = (byte) x76;
		result[destOffset++] = (byte) (x76 >>> 8);
	}

	private void decryptBlock(byte[] data, int offset,
							  byte[] result, int destOffset) {
		int x76 = ((data[offset+7] << 8) & 0xff00) | (data[offset+6] & 0xff);
		int x54 = ((data[offset+5] << 8) & 0xff00) | (data[offset+4] & 0xff);
		int x32 = ((data[offset+3] << 8) & 0xff00) | (data[offset+2] & 0xff);
		int x10 = ((data[offset+1] << 8) & 0xff00) | (data[offset] & 0xff);

		// Walks the key words from 63 down and undoes each step in reverse order: rotations by 11,
		// 13, 14 and 15 invert the left rotations by 5, 3, 2 and 1, and subtractions undo the
		// additions.
		int k = 63;
		for (int i = 15; i >= 0; i--) {
			x76 = (x76 << 11) | (x76 >>> 5);
			x76 &= 0xFFFF;
			x76 = x76 - (x10 & ~x54) - (x32 & x54) - expandedKey[k--];
			x76 &= 0xFFFF;
			x54 = (x54 << 13) | (x54 >>> 3);
			x54 &= 0xFFFF;
			x54 = x54 - (x76 & ~x32) - (x10 & x32) - expandedKey[k--];
			x54 &= 0xFFFF;
			x32 = (x32 << 14) | (x32 >>> 2);
			x32 &= 0xFFFF;
			x32 = x32 - (x54 & ~x10) - (x76 & x10) - expandedKey[k--];
			x32 &= 0xFFFF;
			x10 = (x10 << 15) | (x10 >>> 1);
			x10 &= 0xFFFF;
			x10 = x10 - (x32 & ~x76) - (x54 & x76) - expandedKey[k--];
			x10 &= 0xFFFF;
			// Rounds 5 and 11 come directly after the encryption mashes, so those mashes are
			// undone here, in the opposite word order.
			if (i == 5 || i == 11) {
				x76 -= expandedKey[x54 & 63];
				x76 &= 0xFFFF;
				x54 -= expandedKey[x32 & 63];
				x54 &= 0xFFFF;
				x32 -= expandedKey[x10 & 63];
				x32 &= 0xFFFF;
				x10 -= expandedKey[x76 & 63];
				x10 &= 0xFFFF;
			}
		}

		result[destOffset] = (byte) x10;
		result[1 + destOffset] = (byte) (x10 >>> 8);
		result[2 + destOffset] = (byte) x32;
		result[3 + destOffset] = (byte) (x32 >>> 8);
		result[4 + destOffset] = (byte) x54;
		result[5 + destOffset] = (byte) (x54 >>> 8);
		result[6 + destOffset] = (byte) x76;
		result[7 + destOffset] = (byte) (x76 >>> 8);
	}


    protected int keyLength(Key key) {
		// Length in bytes, not bits.
		return key.getEncoded().length;
    }

	@Override
	protected void initKey(Key key, boolean decrypt) throws InvalidKeyException {
		// Must run before processBlock, which depends on the key words and the direction set here.
		expandKey(key);
		decrypting = decrypt;
	}

	@Override
	protected void processBlock(byte[] inBytes, int inOffset,
								byte[] outBytes, int outOffset) {
		if (decrypting) decryptBlock(inBytes, inOffset, outBytes, outOffset);
		else encryptBlock(inBytes, inOffset, outBytes, outOffset);
	}

}
