/*
 * Static keypad helpers. getKeyLabel maps a keypad type and key position to a label, after
 * decoding the key code with TransKeyCipher.DEC_WORD. getDeviceHash derives a hex string from the
 * SIM serial and device id.
 */
package com.quarira.transkey;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quarira.transkey.crypto2.BlockCipher2;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

public class ITranskeyCommon {
	static String defaultString = "";

	static String[] labelPrefixes =
		{
		StringDecoder.decode(""),
		PopupWindows.decodeString(""),
		StringDecoder.decode(""),
		PopupWindows.decodeString(""),
		StringDecoder.decode(""),};

	public static String getKeyLabel(int keyType, int position) {		
		if (position == -4) 
			return PopupWindows.decodeString("");
		
        int letterInt;
		
		// Types 4 to 9 each select one TransKeyActivity code table, indexed by position; any other
		// type yields code 0.
		switch(keyType) {
		case 4:
			letterInt = TransKeyActivity.lowerKeyCodes[position];
			break;
		case 5:
			letterInt = TransKeyActivity.upperKeyCodes[position];
			break;
		case 6:
			letterInt = TransKeyActivity.specialKeyCodes[position];
			break;
		case 7:
			letterInt = TransKeyActivity.qwertyKeyCodes[position];
			break;
		case 8:
			letterInt = TransKeyActivity.qwertyShiftKeyCodes[position];
			break;
		case 9:
			letterInt = TransKeyActivity.numberKeyCodes[position];
			break;
		default:
			letterInt = 0;
			break;
		}
		char letter = (char)TransKeyCipher.DEC_WORD(letterInt);
        
        // char minus char is an int, so the label ends in the letter's offset: 'c' gives
        // labelPrefixes[0] + 2.
        if (Character.isLowerCase(letter))  
        	return labelPrefixes[0] + (letter-'a');
        
        if (Character.isUpperCase(letter))
        	return labelPrefixes[1] + (letter-'A');
        
        if (Character.isDigit(letter))
        	return labelPrefixes[2] + position;
        
        if (Character.isSpace(letter))
        	return StringDecoder.decode("");
        
        // For other symbols, positions below 10 keep their number and positions from 21 up drop
        // 11, so position 23 gives labelPrefixes[3] + 12. Positions 10 to 20 fall through to
        // labelPrefixes[2].
        if (position < 10 || position >= 21 )
        	return labelPrefixes[3] + ((position >= 21)? position-11 : position);
	
        return labelPrefixes[2] + position;
	}
	
	public static String getDeviceHash(Context ctx) {
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(PopupWindows.decodeString(""));
		String tmSimSerial = tm.getSimSerialNumber();
		String tmDeviceId = tm.getDeviceId();
		
		// If either identifier is missing, no hash is computed and an empty string is returned.
		if (tmSimSerial == null) {
			return "";
		}
		if (tmDeviceId == null) {
			return "";
		}
		
		// The key and IV buffers hold at least 20 bytes and are zero-padded past the copied
		// identifier. pbIn starts as 20 zero bytes and is hex-encoded after process.
		byte []pbIn = new byte[20];
		byte []pbKey = new byte[(tmSimSerial.length() < 20)? 20 : tmSimSerial.length()];
		byte []pbIv = new byte[(tmDeviceId.length() < 20)? 20 : tmDeviceId.length()];
		
		System.arraycopy(tmSimSerial.getBytes(), 0, pbKey, 0, tmSimSerial.length());
		System.arraycopy(tmDeviceId.getBytes(), 0, pbIv, 0, tmDeviceId.length());
		
		BlockCipher2.process(pbIn, pbKey, pbIv, 20);
		
		return TransKeyCipher.asHexString(pbIn);
	}
}
