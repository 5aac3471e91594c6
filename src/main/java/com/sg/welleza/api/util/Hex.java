/*
 * Converts between byte arrays and lowercase two-digit-per-byte hexadecimal strings, and between
 * an int and four big-endian bytes.
 */
package com.sg.welleza.api.util;

public class Hex {

	public final static int byteArrayToInt(byte[] buff) {
		// Needs at least four bytes; {0x12,0x34,0x56,0x78} gives 0x12345678, and the first byte
		// needs no mask because shifting by 24 discards its sign-extended bits.
		return (buff[0] << 24) + ((buff[1] & 0xFF) << 16)
				+ ((buff[2] & 0xFF) << 8) + (buff[3] & 0xFF);
	}

	public static byte[] decode(String data) {
		// Odd lengths get a leading zero, so "abc" becomes "0abc" and decodes to {0x0a, 0xbc}.
		if (data.length() % 2 != 0)
			data = "0" + data;

		byte[] buff = new byte[data.length() / 2];

		for (int i = 0; i < buff.length; i++) {
			buff[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
					16);
		}
		return buff;
	}

	public static byte decodeOne(String data) {
		if (data == null)
			return 0;

		if (data.length() % 2 != 0)
			data = "0" + data;
		return (byte) Integer.parseInt(data, 16);
	}

	public static String encode(byte[] buff) {
		String ret = "";

		for (int i = 0; i < buff.length; i++) {
			int disp = buff[i];
			// Adding 256 maps the signed byte into 0..255, so -1 encodes as "ff", and values below
			// 16 get a leading zero, so 5 encodes as "05".
			if (disp < 0)
				disp = disp + 256;

			if (disp < 16)
				ret += "0" + Integer.toHexString(disp);
			else
				ret += Integer.toHexString(disp);
		}
		return ret;
	}

	public static String encodeOne(byte data) {
		int disp = data;
		if (disp < 0)
			disp = disp + 256;

		String ret = "";
		if (disp < 16)
			ret += "0" + Integer.toHexString(disp);
		else
			ret += Integer.toHexString(disp);

		return ret;
	}

	public final static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static void main(String[] args) {
		String pt = "0ff2456312e";

		System.out.println("\ufffd\u0537\u00b0\ufffd: " + pt);
		byte[] ptb = Hex.decode(pt);
		System.out.println("\ufffd\ufffd\ufffd\u06bf\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u01ae\ufffd\ufffd: " + Hex.encode(ptb));

		String ptb64 = Hex.encode(ptb);
		System.out.println("\ufffd\ufffd\ufffd\ufffd\u01ae\ufffd\ufffd \ufffd\ufffd\ufffd\u06bf\ufffd\ufffd\ufffd: " + ptb64);

	}
}
