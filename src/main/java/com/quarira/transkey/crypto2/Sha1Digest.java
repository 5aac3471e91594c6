/*
 * Computes SHA-1 digests in plain Java. digest resets state from initState, and padMessage extends
 * the input to whole 64-byte blocks that end in its bit length. Each block is read as sixteen
 * big-endian words and mixed into state by compressBlock, and the five state words are then
 * written out as 20 bytes, which digestHex turns into 40 lowercase hex characters. state and words
 * are instance fields reused by every call, so one instance must not run two digests at once; the
 * synchronized helpers do not guard those fields. xorChars and decodeString are static string
 * helpers that the digest path does not call.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.pattern.zhanghai.StringDecoder;

/**
 * <p> SHA1 digest calculation algorithm implementation.
 * 
 */
public class Sha1Digest {

	/**
	 * Copied into state at the start of every processMessage call, so each digest starts from
	 * these five words whatever earlier calls left behind.
	 */
	private final int[]         initState           = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
	private int                 state[]             = new int[5];
	private int                 words[]             = new int[80];

	/**
	 * Rotates the 32-bit word left, and the unsigned >>> brings the high bits round to the bottom:
	 * rotateLeft(0x80000000, 1) gives 1. The only amounts passed here are 1, 5 and 30.
	 */
	private synchronized int rotateLeft(int a, int bits) {
		a = a << bits | a >>> (32 - bits);
		return a;
	}

	private synchronized int majority(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	private int processMessage(byte[] origMessage) {
		// Resetting state here is what lets one instance digest several messages one after
		// another.
		System.arraycopy(initState, 0, state, 0, initState.length);
		byte[] message = padMessage(origMessage);
		// padMessage always returns a multiple of 64 bytes, so this division leaves no remainder,
		// and even an empty input gives one block.
		int numBlocks = message.length / 64;
		for(int i=0; i<numBlocks; i++) {
			// Load in the words
			for(int j=0; j<16; j++) {
				// Word j of block i takes bytes i*64 + 4j through i*64 + 4j + 3. Only words 0 to
				// 15 come from the message; compressBlock derives the rest.
				words[j] = readIntBigEndian(message, i*64 + j*4);
			}
			// Compression
			compressBlock();
		}
		// Five state words of four bytes each make the returned length 20, and digest sizes its
		// output array from it.
		int digestLengthWords = state.length;
		return digestLengthWords * 4;
	}

	private int readIntBigEndian(byte[] buffer, int start) {
		int val = 0;
		// Masking with 0xff stops sign extension, so a byte 0x80 reads as 128 rather than -128 and
		// sets only bits 24 to 31.
		val |= (buffer[start + 0] & 0xff) << 24;
		val |= (buffer[start + 1] & 0xff) << 16;
		val |= (buffer[start + 2] & 0xff) << 8;
		val |= (buffer[start + 3] & 0xff);
		return val;
	}

	private static String byteToHex(byte b) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		// b is sign-extended to int before >>>, so the high nibble must be masked. For (byte)0xAB
		// the indexes are 10 and 11, which gives "ab".
		char[] array = { hexChars[(b >>> 4) & 0x0f], hexChars[b & 0x0f] };
		return new String(array);
	}

	// XORs the characters from the end, alternating between 0x11 and 0x5c
	public static String xorChars(String input) {
		char[] arr = new char[input.length()];
		// Runs from the last character down and handles two characters per pass, so each
		// character's mask depends on its distance from the end. For length 3, index 2 gets 0x11,
		// index 1 gets 0x5c and index 0 gets 0x11. An empty input returns an empty string.
		for(int i = arr.length-1; i >= 0; i--) {
			arr[i] = (char)(input.charAt(i) ^ 0x11);
			// This second decrement handles odd lengths: once index 0 has had 0x11 applied it has
			// no partner, so the loop stops here.
			if(--i < 0) {
				break;
			}
			arr[i] = (char)(input.charAt(i) ^ 0x5c);
		}
		return new String(arr);
	}

	private static String bytesToHex(byte[] data) {
		String result = "";
		for (final byte element : data) {
			// Each byte adds two hex characters, so a 20-byte digest yields 40 characters.
			result += byteToHex(element);
		}
		return result;
	}

	private void compressBlock()  {
		// Prepare the 16..79 blocks
		for(int i=16; i<=79; i++) {
			// Each of words 16 to 79 XORs four earlier words and rotates the result left by one,
			// so this step can only run after words 0 to 15 are loaded.
			words[i] = rotateLeft(words[i-3] ^ words[i-8] ^ words[i-14] ^ words[i-16], 1);
		}
		// Complete the remaining loop iterations using a copy of the existing state
		int[] copyState = new int[5];
		// The 80 rounds work on a copy, so the block's starting values stay in state for the final
		// addition.
		for(int k=0; k<copyState.length; k++) { copyState[k] = state[k]; }
		// The four stages of 20 rounds differ only in their mixing function and added constant:
		// choose, then parity, then majority, then parity again. Each round shifts the five words
		// down one place and puts the new value in slot 0.
		for(int i=0; i<=19; i++) {
			int temp = rotateLeft(copyState[0], 5) + choose(copyState[1], copyState[2], copyState[3]) + copyState[4] + words[i] + 0x5A827999;
			copyState[4] = copyState[3];
			copyState[3] = copyState[2];
			copyState[2] = rotateLeft(copyState[1], 30);
			copyState[1] = copyState[0];
			copyState[0] = temp;
		}
		for(int i=20; i<=39; i++) {
			int temp = rotateLeft(copyState[0], 5) + parity(copyState[1], copyState[2], copyState[3]) + copyState[4] + words[i] + 0x6ED9EBA1;
			copyState[4] = copyState[3];
			copyState[3] = copyState[2];
			copyState[2] = rotateLeft(copyState[1], 30);
			copyState[1] = copyState[0];
			copyState[0] = temp;
		}
		for(int i=40; i<=59; i++) {
			int temp = rotateLeft(copyState[0], 5) + majority(copyState[1], copyState[2], copyState[3]) + copyState[4] + words[i] + 0x8F1BBCDC;
			copyState[4] = copyState[3];
			copyState[3] = copyState[2];
			copyState[2] = rotateLeft(copyState[1], 30);
			copyState[1] = copyState[0];
			copyState[0] = temp;
		}
		for(int i=60; i<=79; i++) {
			int temp = rotateLeft(copyState[0], 5) + parity(copyState[1], copyState[2], copyState[3]) + copyState[4] + words[i] + 0xCA62C1D6;
			copyState[4] = copyState[3];
			copyState[3] = copyState[2];
			copyState[2] = rotateLeft(copyState[1], 30);
			copyState[1] = copyState[0];
			copyState[0] = temp;
		}
		// Add the original state back in
		for(int k=0; k<copyState.length; k++) { state[k] += copyState[k]; }
		// Clears the schedule after each block. Words 0 to 15 are overwritten by the next block
		// anyway, and words 16 to 79 are recomputed.
		for(int k=0; k<words.length; k++) { words[k] = 0; }
	}
	
	private void writeIntBigEndian(int word, byte[] buffer, int start) {
		buffer[start + 0] = (byte) (word >>> 24);
		buffer[start + 1] = (byte) (word >>> 16);
		buffer[start + 2] = (byte) (word >>> 8);
		buffer[start + 3] = (byte) (word >>> 0);
	}

	private byte[] padMessage(byte[] origMessage) {
		byte[] message;
		int messageNumBytes = origMessage.length;
		int padLength;
		int lengthFieldBytes = 8; // the bit length is stored as a 64-bit value
		int bytesPerBlock = 64;
		int overflowNumBytes = messageNumBytes % bytesPerBlock; // bytes past the last full block
		// Three cases depend on how many bytes spill past the last full block. Below 56, the 0x80
		// byte, the zeros and the 8-byte length fit in the same block; at 56 or more, one extra
		// block is needed. For a 3-byte input, padLength is 52 and the array is 64 bytes: 3 + 1 +
		// 52 + 8.
		if(overflowNumBytes < bytesPerBlock - lengthFieldBytes) {
			// 55 - overflowNumBytes
			padLength = (bytesPerBlock - lengthFieldBytes - 1) - overflowNumBytes;
			// existing bytes rounded up to the next block
			message = new byte[messageNumBytes + bytesPerBlock - overflowNumBytes];
		} else if(overflowNumBytes == bytesPerBlock - lengthFieldBytes) {
			// Fill the rest of this block and add one more block
			padLength = bytesPerBlock - 1;
			// With exactly 56 spilled bytes the total is n + 72, because 56 + 1 + 63 + 8 = 128,
			// which is two whole blocks past the last full one.
			message = new byte[messageNumBytes + lengthFieldBytes + bytesPerBlock];
		} else {
			// 119 - overflowNumBytes: the rest of this block plus a block without the length field
			padLength = bytesPerBlock - overflowNumBytes + bytesPerBlock - lengthFieldBytes - 1;
			// With more than 56 spilled bytes the total is n + 128 - o. For o = 60, padLength is
			// 59, giving 60 + 1 + 59 + 8 = 128 bytes past the last full block.
			message = new byte[messageNumBytes + bytesPerBlock - overflowNumBytes + bytesPerBlock];
		}
		System.arraycopy(origMessage, 0, message, 0, messageNumBytes);
		int index = messageNumBytes;
		// This single 1 bit marks where the padding begins, and it is written even for an empty
		// input.
		message[index] = (byte) 0x80;
		index++;
		for(int i=0; i<padLength; i++)  {
			message[index] = 0;
			index++;
		}
		// Message length in bits, big-endian
		long messageSizeInBits = messageNumBytes * 8L;
		// The two low bytes are held back and stored last at index + 6 and index + 7, while the
		// six higher bytes fill index + 0 to index + 5, giving a big-endian 64-bit count. For a
		// 3-byte input (24 bits), only index + 7 is nonzero, and it holds 0x18.
		byte lowByte = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		byte nextByte = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 5] = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 4] = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 3] = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 2] = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 1] = (byte) (messageSizeInBits & 0xff);
		messageSizeInBits = messageSizeInBits >> 8;
		message[index + 0] = (byte) (messageSizeInBits & 0xff);
		message[index + 6] = nextByte;
		message[index + 7] = lowByte;
		return message;
	}

	private synchronized int choose(int x, int y, int z) {
		return (x & y) | (~x & z);
	}

	private synchronized int parity(final int x, final int y, final int z) {
		return x ^ y ^ z;
	}

	/*
	 * Prints the digest of a sample string.
	 */	
	public static void main(String[] args) {
		String inputMsg = "";
		// The text comes from StringDecoder.decode and is hashed as default-charset bytes, so the
		// printed digest can change with the platform encoding.
		inputMsg = StringDecoder.decode(inputMsg);
		final String passMsg = inputMsg; 
		System.out.println(passMsg);
		Sha1Digest md = new Sha1Digest();
		String ret = md.digestHex(passMsg.getBytes());
		System.out.println(ret);
	}

	/** Stands in for the hidden-string decoder: decodes nothing and hands back what it is given. */
	public static String decodeString(String s) {
		return s;
	}

	public String digestHex(byte[] message) {
		byte[] res = digest(message);
		return bytesToHex(res);
	}

	public byte[] digest(byte[] message) {
		// processMessage leaves the final hash in state and returns its byte length, 20. Each
		// state word is then written big-endian at offset 4i.
		int len = processMessage(message);
		byte[] ret = new byte[len];
		for(int i=0; i<state.length; i++) {
			writeIntBigEndian(state[i], ret, i*4);
		}
		return ret;
	}
}
