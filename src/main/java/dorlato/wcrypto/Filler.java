/*
 * Zeroes a byte range, starting from a zero block and then repeatedly copying the part already
 * filled.
 */
package dorlato.wcrypto;

/**
 * Fast filling of byte array with zeros (default). 
 */

public class Filler {
	
	private static final int BLOCK_SIZE = 500;

	// all zeros by default
	private static byte[] buffer = new byte[BLOCK_SIZE];
	
	public static void fill(byte[] dst){
		fillRange(dst, 0, dst.length);
	}
	
	public static void fillRange(byte[] dst, int offset, int len) {
		if(len > BLOCK_SIZE){
			System.arraycopy(buffer, 0, dst, offset, BLOCK_SIZE);
			int next;
			int len_half = len / 2;
			// Each pass doubles the zeroed prefix until past half, then copies the rest: for len
			// 1300, 500 bytes are copied, then 300.
			for (int i = BLOCK_SIZE; i < len; i += next) {
				next = i > len_half ? len - i : i;
				System.arraycopy(dst, offset, dst, offset + i, next);
			}
		}else{
			System.arraycopy(buffer, 0, dst, offset, len);
		}
	}
}
