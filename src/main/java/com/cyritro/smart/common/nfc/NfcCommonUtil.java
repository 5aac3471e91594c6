package com.cyritro.smart.common.nfc;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

/**
 * <pre>
 * com.cyritro.smart.common.nfc
 * NfcCommonUtil.java
 * </pre>
 *
 * @description : NFC 공통 util
 */
@SuppressLint("DefaultLocale")
public class NfcCommonUtil {
	
	/** 디버깅 용 TAG */
	private static final String TAG = "NfcCommonUtil";
	
	/**
	 * 디버깅 메시지를 처리한다. (현재는 아무것도 기록하지 않는다.)
	 * 
	 * @param message
	 */
	public static void debug(String message) {
	}

	/**
	 * 랜덤한 숫자의 문자열을 반환 한다.
	 * @param len
	 * @return 문자열
	 */
	public static String getRandomString(int len) {
		
		StringBuffer buffer = new StringBuffer();
		SecureRandom random = new SecureRandom();
		String chars[] = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		
		for (int i = 0; i < len; i++) {
			
			// Digits only, e.g. len 6 gives a string such as "408193"; len 0 or less gives an
			// empty string.
			buffer.append(chars[random.nextInt(chars.length)]);
		}
		debug(buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * HEX 문자열을 byte배열로 변환한다.
	 * 
	 * 예를 들어  "49545009"와 같은  문자열을
	 * {0x49, 0x54, 0x50, 0x09}와 같은 배열로 변경한다.

	 * @param args hex형태의 문자열
	 * @return 배열
	 */
	public static byte[] hexToByteArray(String args) {
		byte byteArray[] = null;
		
		if (args != null && args.length() != 0) {			
			
			// An odd-length input drops its final character, e.g. "49545" becomes {0x49, 0x54}.
			byteArray = new byte[args.length() / 2];
			for (int i = 0; i < byteArray.length; i++) {
				byteArray[i] = (byte) Integer.parseInt(args.substring(i * 2, (i * 2) + 2), 16);
			}
			debug(byteArray.toString());
		}
		
		return byteArray;
	}
	
	/**
	 * HEX 문자열을 일반 문자열로 변환한다.
	 * 
	 * @param hex hex형태의 문자열
	 * @return 변환된 문자열, 입력이 없으면 null
	 */
	public static String hexToString(String hex) {

		String str = null;
		
		if(!"".equals(hex) && hex != null) {
			
			//convert hex to byte
			byte[] bytes = new byte[hex.length() / 2];
			int index = 0;
			
			for (int i = 0; i < hex.length(); i += 2) {
				String curByte = hex.substring(i, i + 2);
				// Parsed as int and cast, so a pair such as "90" becomes a negative byte,
				// as in hexToByteArray.
				bytes[index] = (byte) Integer.parseInt(curByte, 16);
				index++;
			}
			// Decodes with the platform default charset.
			str = new String(bytes);
		}
		
		debug(str);
		return str;
	}
	
	/**
	 * Byte 배열을 HEX 문자열로 변환한다.
	 * @param data Byte Array
	 * @return hex string
	 */
	public static String byteArrayToHex(byte[] data) {
		
		StringBuffer buffer = null;
		
		// An empty array returns null, not "", so callers must check for null.
		if (data != null && data.length != 0) {
			
			buffer = new StringBuffer(data.length * 2);
			
			for (int i = 0; i < data.length; i++) {
				// Masking with 0xff avoids sign extension, and keeping the last two chars pads
				// single digits, e.g. byte 0x09 gives "09" and (byte)0x90 gives "90".
				String s = "0" + Integer.toHexString(data[i] & 0xff);
				buffer.append(s.substring(s.length() - 2));
			}
			debug(buffer.toString().toUpperCase());			
			
			return buffer.toString().toUpperCase();
		}
		
		return null;
	}
	
	/**
	 * 문자열을 HEX 문자열로 변환한다.
	 * 
	 * @param str 변환할 문자열
	 * @return 대문자 hex 문자열, 입력이 없으면 null
	 */
	public static String stringToHex(String str) {
		
		String tmp = null;
		
		if(!"".equals(str) && str != null) {
			tmp = "";
			for(int i = 0; i < str.length(); i++){
			    // Each char is formatted separately, so chars above 0xFF give four hex digits and
			    // the output cannot be read back by hexToString.
			    tmp += String.format("%02X", (int)str.charAt(i));
			}
			tmp = tmp.toUpperCase();
		}
		
		debug(tmp);
		return tmp;
	}
}
