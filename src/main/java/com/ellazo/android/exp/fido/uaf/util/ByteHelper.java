/*
 * Byte-array utilities: a 32-bit big-endian packer, uppercase hex rendering, and copy and
 * concatenate helpers whose non-null results are always newly allocated arrays.
 */
package com.ellazo.android.exp.fido.uaf.util;

public class ByteHelper {

	/**
	 * Keeps only the low 32 bits, in big-endian order: 0x1122334455L gives {0x22, 0x33, 0x44,
	 * 0x55}.
	 */
	public static byte[] LongToByteArray(long l) {
		byte ret[] = new byte[4];

		ret[0] = (byte) ((l & 0xFF000000L) >> 24);
		ret[1] = (byte) ((l & 0x00FF0000L) >> 16);
		ret[2] = (byte) ((l & 0x0000FF00L) >> 8);
		ret[3] = (byte) ((l & 0x000000FFL));

		return ret;
	}

	public static String byteArrayToHexString(byte[] b) {
		// Null or empty input gives null, not an empty string.
		if (b == null || b.length <= 0)
			return null;

		String[] hexArray = {"0", "1", "2", "3", "4", "5", "6", "7","8", "9", "A", "B", "C", "D", "E", "F"};

		StringBuffer strbuft = new StringBuffer(b.length << 1);
		for (int i = 0; i < b.length; i++) {
			// Masking after the shift keeps the index in 0..15 even for negative bytes, so
			// (byte)0xFF yields "F" twice and {0x0A, (byte)0xFF} gives "0AFF".
			strbuft.append(hexArray[(byte) ((byte) ((byte) (b[i] & 0xF0) >>> 4) & 0x0F)]);
			strbuft.append(hexArray[(byte) (b[i] & 0x0F)]);
		}
		return new String(strbuft);
	}

	public static byte[] copyByteArray(byte[] a) {
		if (a == null)
			return null;

		int length = a.length;
		byte newpData[] = new byte[length];
		System.arraycopy(a, 0, newpData, 0, length);
		return newpData;
	}

	public static byte[] copyByteArray(byte[] a, int nOffset, int nLength)
	{
		if (a == null) return null;

		// Returns null instead of throwing when offset plus length runs past the end, for example
		// offset 6 and length 4 on an 8-byte array.
		if (a.length < nOffset + nLength) return null;

		byte newpData[] = new byte[nLength];
		System.arraycopy(a, nOffset, newpData, 0, nLength);
		return newpData;		
	}

	/**
	 * Concatenates the arrays in argument order by folding through mergeTwoByteArray; later null
	 * elements are skipped, but the first element must be non-null because its length is read.
	 */
	public static byte[] mergeMultipleByteArray(byte[]... arr)
	{
		if (arr == null) {
			return null;
		}

		if (arr.length == 1) {
			byte[] barr = new byte[arr[0].length];
			System.arraycopy(arr[0], 0, barr, 0, arr[0].length);
			return barr;
		}

		byte[] barr = new byte[arr[0].length];
		System.arraycopy(arr[0], 0, barr, 0, arr[0].length);

		for (int i=1;i<arr.length;i++) {
			barr = ByteHelper.mergeTwoByteArray(barr, arr[i]);
		}

		return barr;
	}

	/**
	 * Concatenates A then B into a new array; when one side is null the result is a copy of the
	 * other, and when both are null the result is null.
	 */
	public static byte[] mergeTwoByteArray(byte[] A, byte[] B) {
		if ((A == null) && (B == null)) {
			return null;
		}

		if(A == null){
			byte newpData[] = new byte[B.length];
			System.arraycopy(B, 0, newpData, 0, B.length);
			return newpData;
		}
		if(B == null){
			byte newpData[] = new byte[A.length];
			System.arraycopy(A, 0, newpData, 0, A.length);
			return newpData;
		}

		byte newpData[] = new byte[A.length + B.length];

		System.arraycopy(A, 0, newpData, 0, A.length);

		System.arraycopy(B, 0, newpData, A.length, B.length);

		return newpData;
	}
}
