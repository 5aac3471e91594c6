/*
 * Reads and writes little-endian 2-byte and 4-byte integers and raw byte ranges at a given offset
 * in a byte array, the pieces of a tag-length-value record. Tags and lengths are both 2-byte
 * shorts, so setTag and setLength delegate to setShortValue, and getTag and getLength perform the
 * same read as getShortValue with different error texts. Any failure inside a read or copy is
 * caught and rethrown as AuthException with a message, and the original exception is not attached.
 */
package com.ellazo.android.exp.fido.uaf.util;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TLV 데이터의 태그, 길이, 값을 Little Endian 방식으로 읽고 쓴다.
 */
public class TLVHelper {
	/** TLV 헤더 크기: 태그(2) + 길이(2) */
	public static final int HEADERSIZE = 4;

	/**
	 * The value is written least significant byte first, e.g. 0x01020304 becomes {0x04, 0x03,
	 * 0x02, 0x01}.
	 */
	public static byte[] convertBytes(int value) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
		b.putInt(value);
		return b.array();
	}

	public static byte[] convertBytes(short value) {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
		b.putShort(value);
		return b.array();
	}

	public static int getIntValue(byte[] value) throws AuthException {
		return getIntValue(value, 0);
	}

	public static int getIntValue(byte[] value, int offset) throws  AuthException {
		try {
			// wrap sets the position to offset and the limit to offset+4. A bad offset or fewer
			// than 4 remaining bytes makes wrap or getInt throw, and either error becomes an
			// AuthException.
			return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 int 값을 조회함");
		}
	}

	/**
	 * The result is a signed short, so bytes {0x10, 0x00} give 16, while stored lengths above
	 * 32767 come back negative.
	 */
	public static short getLength(byte[] data, int offset) throws AuthException {
		try {
			return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 길이(short) 값을 조회함");
		}
	}
	
	public static short getShortValue(byte[] value) throws AuthException {
		return getShortValue(value, 0);
	}

	public static short getShortValue(byte[] value, int offset) throws AuthException {
		try {
			return ByteBuffer.wrap(value, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 short 값을 조회함");
		}
	}

	public static short getTag(byte[] data, int offset) throws AuthException {
		try {
			return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 태그(2바이트) 값을 조회함");
		}
	}
	
	public static byte[] getValue(byte[] data, int offset, int length) throws AuthException {
		if(length < 0) throw new AuthException("입력한 length 값이 0보다 작음");
		// A zero length returns null, not an empty array, so callers must handle null.
		if(length == 0) return null;
		try {
			byte[] dst = new byte[length];
			System.arraycopy(data, offset, dst, 0, length);
			return dst;
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖의 값을 복사함");
		} 
	}

	/**
	 * System.arraycopy checks bounds before copying, so an offset that leaves fewer than 4 bytes
	 * throws without writing any bytes into data.
	 */
	public static void setIntValue(int value, byte[] data, int offset) throws AuthException {
		byte[] bvalue = convertBytes(value);
		try {
			System.arraycopy(bvalue, 0, data, offset, 4);
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}

	public static void setLength(short value, byte[] data, int offset) throws AuthException {
		setShortValue(value, data, offset);
	}

	public static void setShortValue(short value, byte[] data, int offset) throws AuthException {
		byte[] bvalue = convertBytes(value);
		try {
			System.arraycopy(bvalue, 0, data, offset, 2);
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}

	public static void setTag(short value, byte[] data, int offset) throws AuthException {
		setShortValue(value, data, offset);
	}
	
	/**
	 * The whole src array is copied. A null src fails at src.length inside the try and is reported
	 * as an AuthException.
	 */
	public static void setValue(byte[] src, byte[] dst, int offset) throws AuthException {
		try {
			System.arraycopy(src, 0, dst, offset, src.length);
		} catch(Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}
}
