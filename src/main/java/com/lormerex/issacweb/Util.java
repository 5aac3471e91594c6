package com.lormerex.issacweb;

import android.util.Log;

import java.io.File;

/**
 * class명 : Util <br/>
 * 기능설명 : <br/>
 * - issacweb method에서 사용하기위한 hash function, random number 생성, byte array를 위한 util method를 포함하는
 * class.
 */
public class Util {

	/**
	 * 
	 * [APP][CAN]getVersion() <br/>
	 * 기능 : issacweb library version 수행 <br/>
	 * 
	 * @return issacweb library version 정보 <br/>
	 */
	public String getVersion() {
		return IssacWebAPI.GetVersion();
	}

	/**
	 * 
	 * [APP][CAN]getRandomNumber() <br/>
	 * 기능 : 숫자 난수 생성 수행 <br/>
	 * 설명 : <br/>
	 * 
	 * @param size
	 *            난수생성길이(byte) <br/>
	 * @return 난수생성 값 <br/>
	 */

	public byte[] getRandomNumber(int size) {
		final String tag = "getRandomNumber";
		byte[] result = null;

		// Zero and negative sizes both return null without calling native code.
		if (size > 0) {
			try {
				result = IssacWebAPI.GenerateRandom(size);
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		} else {
			Log.e(tag, "input parameter is negative number!!");
		}

		return result;
	}

	/**
	 * 
	 * [APP][CAN]hashValue() <br/>
	 * 기능 : 해시 데이터 생성 수행 <br/>
	 * 설명 : <br/>
	 * ISSACWEB JNI call GetHashValue()함수를 통해 sha1 해시값 생성 <br/>
	 * 
	 * @param data
	 *            : in byte array로 표현된 원문 입력 <br/>
	 * @return : 생성된 해시값, 입력이 null이면 null <br/>
	 */
	public byte[] hashValue(byte[] data) {
		byte[] result = null;

		try {
			if (data != null) {
				// Always uses SHA-1 through GetHashValue.
				result = IssacWebAPI.GetHashValue(data, data.length,
						Signature.ALG_SHA1);
			}
		} catch (Exception e) {
			// On exception null is returned.
			result = null;
			Log.e("hashValue", "GetHashValue failed", e);
		}

		return result;

	}

	/**
	 * 
	 * [APP][CAN]hashValueWithAlg() <br/>
	 * 기능 : 해시 데이터 생성 수행 <br/>
	 * 설명 : <br/>
	 * ISSACWEB JNI call GetHashValueEx()함수를 통해 지정된 해시 알고리즘(sha1,sha256)을 통한 해시값
	 * 생성 <br/>
	 * 
	 * @param data
	 *            in byte array로 표현된 원문 입력
	 * @param algMode
	 *            sha1 / sha256 선택모드 <br/>
	 * @return sha1 또는 sha256으로 생성된 20bytes 또는 32 bytes 의 해시값 을 반환 <br/>
	 */
	public byte[] hashValueWithAlg(byte[] data, int algMode) {
		byte[] result = null;

		try {
			if (data != null) {
				// algMode is passed through unchecked; the documented values are 0 for SHA-1
				// (20-byte result) and 1 for SHA-256 (32-byte result).
				result = IssacWebAPI.GetHashValueEx(data, data.length, algMode);
			}
		} catch (Exception e) {
			result = null;
			Log.e("hashValueWithAlg", "GetHashValueEx failed", e);
		}

		return result;

	}

	/**
	 * 
	 * [APP][CAN]hashValueWithAlg_HEXA() <br/>
	 * 기능 : 해시 데이터 생성 수행 <br/>
	 * 설명 : <br/>
	 * 전달받은 원문의 hash값을 HEXADECIMAL 코드로 변환 후 반환 <br/>
	 * 
	 * @param data
	 *            원문 데이터(입력값) <br/>
	 * @param algType
	 *            (0 : sha-1, 1 : sha-256) <br/>
	 * @return HEXADECIMAL 변환된 해시값. <br/>
	 */
	public String hashValueWithAlg_HEXA(byte[] data, int algType) {
		String result;
		byte[] alg;

		alg = hashValueWithAlg(data, algType);
		// A null hash passes length 0, which makes byteArrayToHex return null.
		result = byteArrayToHex(alg, alg != null ? alg.length : 0);

		return result;
	}

	/**
	 * 
	 * [APP][VERI]hashValueWithAlg_BASE64() <br/>
	 * 기능 : 해시 데이터 생성 수행 <br/>
	 * 설명 : <br/>
	 * 전달받은 원문의 hash값을 Base64인코딩 후 반환 <br/>
	 * 
	 * @param data
	 *            원문 데이터(입력값) <br/>
	 * @param algType
	 *            (0 : sha-1, 1 : sha-256) <br/>
	 * @return Base64 Encoding된 해시값. <br/>
	 */
	public String hashValueWithAlg_BASE64(byte[] data, int algType) {
		// A null hash makes base64Encode log an error and return null.
		return base64Encode(hashValueWithAlg(data, algType));
	}

	/**
	 * 
	 * [APP][VERI]deleteDir() <br/>
	 * 기능 : 지정된 경로의 파일 리스트 삭제 <br/>
	 * 설명 : <br/>
	 * 하위 파일과 디렉토리를 재귀적으로 삭제한 후 지정된 경로를 삭제 <br/>
	 * 
	 * @param dir
	 *            총 path를 포함한 디렉토리명 <br/>
	 * @return 0 <br/>
	 */

	public int deleteDir(String dir) {
		File dirF = new File(dir);
		// A missing path returns 0, the same value as a completed delete.
		if (dirF.exists()) {
			File[] dirFiles = dirF.listFiles();
			if (dirFiles != null) {
				for (File file : dirFiles) {
					if (file.isDirectory()) {
						// Recurses into subdirectories first, because File.delete only removes
						// empty directories.
						deleteDir(file.getAbsolutePath());
					} else {
						// The delete result is ignored, so files that fail to delete stay and can
						// make the final directory delete fail silently.
						file.delete();
					}
				}
			}
			dirF.delete();
		} else {
			return 0;
		}

		return 0;
	}

	/**
	 * 
	 * [APP][VERI]hexToByteArray() <br/>
	 * 기능 : character String을 byte array 로 변환 <br/>
	 * 설명 : <br/>
	 * 입력 받은 Character String을 byte array 로 변환 (변환값은 n/2 array)<br/>
	 * 
	 * @param hex
	 *            input character string <br/>
	 * @return converted byte array <br/>
	 */
	public byte[] hexToByteArray(String hex) {
		byte[] bytes = null;

		// Null and empty input both return null, not an empty array.
		if (hex == null || hex.length() == 0) {
			return null;
		}

		// Two characters per byte; an odd trailing character is dropped, e.g. "0aF" gives one
		// byte.
		bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Reads pairs as base 16, e.g. "0aFF" gives {0x0a, (byte)0xff}. A non-hex pair throws
			// NumberFormatException, which is not caught here.
			bytes[i] = (byte) Integer.parseInt(
					hex.substring(2 * i, 2 * i + 2), 16);
		}

		return bytes;
	}

	/**
	 * 
	 * [APP][VERI]byteArrayToHex() <br/>
	 * 기능 : byte array를 character String으로 변환 <br/>
	 * 설명 : <br/>
	 * 입력 받은 byte array 데이터의 length에 해당하는 데이터를 character String(length * 2)
	 * 으로 변환 <br/>
	 * 
	 * @param data
	 *            변환할 대상 byte array <br/>
	 * @param length
	 *            변환할 대상 길이(length <= data.length) <br/>
	 * @return converted character string <br/>
	 */
	public String byteArrayToHex(byte[] data, int length) {
		String result = null;

		// Null data or length 0 returns null. length must not exceed data.length, or the loop
		// throws ArrayIndexOutOfBoundsException.
		if (data != null && length != 0) {
			StringBuffer strBuf = new StringBuffer(length * 2);
			int i;

			for (i = 0; i < length; i++) {
				// Masking with 0xff stops negative bytes from sign-extending. The leading "0" pads
				// single digits, and the last two characters are kept: 0x0a gives "00a", trimmed
				// to "0a"; 0xff gives "0ff", trimmed to "ff".
				result = "0" + Integer.toHexString(0xff & data[i]);
				strBuf.append(result.substring(result.length() - 2));
			}
			result = strBuf.toString();
		}

		return result;
	}

	/**
	 * 
	 * [APP][VERI]base64Encode() <br/>
	 * 기능 : Base64 Encoding <br/>
	 * 설명 : <br/>
	 * 입력 받은 byte array 를 base64 Encoding 후 반환 <br/>
	 * 
	 * @param data
	 *            Base64 Encoding할 입력 byte array <br/>
	 * @return Base64 Encoding된 문자열 <br/>
	 */
	public static String base64Encode(byte[] data) {
		final String tag = "base64Encode";
		String result = null;

		// A null input logs an error and returns null, as does an exception from native code.
		if (data != null) {
			try {
				result = IssacWebAPI.Base64Encode(data, data.length);
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}

		else {
			Log.e(tag, "input parameter is null!!");
		}

		return result;
	}

	/**
	 * 
	 * [APP][VERI]base64Decode() <br/>
	 * 기능 : Base64 Decoding <br/>
	 * 설명 : <br/>
	 * 입력 받은 String을 Base64 Decoding 후 반환 <br/>
	 * 
	 * @param data
	 *            Base64 Decoding할 입력 character스트링 <br/>
	 * @return Base64 Decoding된 byte array <br/>
	 */
	public static byte[] base64Decode(String data) {

		final String tag = "base64Decode";
		byte[] result = null;

		// Same rules as base64Encode: a null input or an exception returns null.
		if (data != null) {
			try {
				result = IssacWebAPI.Base64Decode(data);
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}

		else {
			Log.e(tag, "input parameter is null!!");
		}

		return result;
	}
}
