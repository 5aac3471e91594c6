/*
 * Process-wide singleton around a TransKeyCMVP module. initilze_Module fetches a parameter from
 * the Context and initializes the module; after that, the encryption, decryption, seed-key and
 * random-number calls forward to it using the fixed static mode and key-size values. Debug logging
 * accompanies most calls, and printHex with dumpHex writes byte arrays to the log as hex-and-text
 * rows when Global.debug is set.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.util.Log;

import com.quarira.transkey.Global;
import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.k.DebugLog;

public class CMVP_Wrapper {
	private Boolean initialized;
	private static int keySize = 16;
	private static int mode = 2;
	private TransKeyCMVP module;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares one module and one initialized flag.
	 */
	private static CMVP_Wrapper instance = new CMVP_Wrapper();

	private CMVP_Wrapper(){
		initialized = false;
		module = null;
		if(module == null){
			DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
			module = new TransKeyCMVP();
		}
	}
		
	/**
	 * Returns the lowercase digit character for digit in the given radix, or char 0 when digit or
	 * radix is out of range; 11 in radix 16 gives 11 + 87, which is 'b'.
	 */
	private static char toDigitChar(int digit, int radix) {
		char result;
		char xorChars = 0;
		if((digit >= radix) || (digit < 0)) {
			result = xorChars;
		}
		else if((radix < 2) || (radix > 36)) {
			result = xorChars;
		}
		else {
			if(digit < 10) {
				result = (char)(digit + 48);
			}
			else {
				result = (char)(digit + 87);
			}
		}
	
		return result;
	}

	// Logs the bytes as rows of 16: hex values, padding, then printable characters
	private static void dumpHex(byte[] bytes) {
		if(Global.debug) {
			int length = bytes.length;
			// Each row covers 16 bytes starting at row * 16, and count is how many of them exist,
			// so 20 bytes give a row of 16 and then a row of 4.
			int rows = length / 16;
			Log.i(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
			Log.i(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
			int row;
			for(row = 0; row <= rows; ++row) {
				StringBuffer line = new StringBuffer(83);
				int offset = row * 16;
				int count = Math.min(16, length - offset);
				int column;
				for(column = 0; column < count; ++column) {
					char high = CMVP_Wrapper.toDigitChar(bytes[offset + column] >> 4 & 15, 16);
					char low = CMVP_Wrapper.toDigitChar(bytes[offset + column] & 15, 16);
					line.append(Character.toUpperCase(high));
					line.append(Character.toUpperCase(low));
					line.append(':');
				}

				// The number of padding strings grows as count shrinks, 13 for a 4-byte row and 1
				// for a full row, which lines up the text part of each row.
				for(column = 16; column >= count; --column) {
					line.append(PopupWindows.decodeString(""));
				}

				for(column = 0; column < count; ++column) {
					// Unprintable characters are shown as '.', char 46.
					line.append((!CMVP_Wrapper.isUnprintable(((char)bytes[offset + column])) ? ((char)bytes[offset + column]) : 46));
				}

				Log.i(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(line).toString());
			}
		}
	}

	public byte[] encryptData(byte[] indata, int indata_len, byte[] key) {
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
		DebugLog.logDebug(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(indata).toString());
		DebugLog.logDebug(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(indata_len).toString());
		DebugLog.logDebug(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(key).toString());
		DebugLog.logDebug(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(CMVP_Wrapper.keySize).toString());
		// mode and keySize come from the static fields, so every call uses the same values
		// whatever the key array's length.
		byte[] result = this.module.encryptData(indata, indata_len, CMVP_Wrapper.mode, key, CMVP_Wrapper.keySize);
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));	
		return result;
	}

	public byte[] decryptData(byte[] indata, int indata_len, byte[] key) {
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
		byte[] result = this.module.decryptData(indata, indata_len, CMVP_Wrapper.mode, key, CMVP_Wrapper.keySize);
		return result;
	}

	public static CMVP_Wrapper getInstance() {
		return instance;
	}

	private static boolean isUnprintable(char character) {
		boolean result = false;
		// Control characters 0–31 and 127–159 count as unprintable.
		if((character <= 159) && ((character <= 31) || (character >= 127))) {
			result = true;
		}

		return result;
	}

	public static void printHex(String label, byte[] bytes) {
		// A null array is logged with its label even when debug is off; the dump itself needs
		// Global.debug, a label and a non-null array.
		if(bytes == null) {
			Log.i(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(label).append(PopupWindows.decodeString("")).toString());
		}
		
		if((Global.debug) && (label != null) && (bytes != null)) {
			Log.i(PopupWindows.decodeString(""), new StringBuilder().insert(0, PopupWindows.decodeString("")).append(label).append(PopupWindows.decodeString("")).append(bytes.length).append(PopupWindows.decodeString("")).toString());
			CMVP_Wrapper.dumpHex(bytes);
		}
	}

	public Boolean initilze_Module(Context context) {
		String key = module.getModuleParameter(context);
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString("") + key);
		// The module reports success as 1; any other value leaves the wrapper uninitialized.
		if (module.InitModule(key) == 1)
			initialized = true;
		else
			initialized = false;
		return initialized;
	}
	
	public byte[] GenerateSecureKey() {
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
		return module.GenerateSeedKey();
	}

	public Boolean isInitialized() {
		return initialized;
	}
	
	public byte[] getRandomData(int size){
		byte [] result=null;
		result = module.getRandom(size);
		return result;
	}
	
	public int byteArrayToInt(byte[] date){
		int rt = 0;
		// Four bytes are read big-endian as a signed int and two bytes as an unsigned value, so
		// {0x01, 0x02} gives 258; any other length returns 0.
		if (date.length == 4)
			rt = date[0] << 24 | (date[1] & 0xFF) << 16 | (date[2] & 0xFF) << 8 | (date[3] & 0xFF);
		else if(date.length == 2)
			rt = 0 | (date[0] & 0xFF) << 8 | (date[1] & 0xFF);
		return rt;
	}

	public int getRandomIntData(int mod){
		DebugLog.logDebug(PopupWindows.decodeString(""), PopupWindows.decodeString(""));
		// Reads four random bytes as an int, drops the sign and reduces it modulo mod, so 1234
		// with a mod of 10 gives 4; a mod of 0 throws ArithmeticException.
		return Math.abs(byteArrayToInt(module.getRandom(4)))%mod;
	}
}
