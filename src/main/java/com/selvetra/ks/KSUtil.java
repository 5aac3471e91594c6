package com.selvetra.ks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final public class KSUtil {
	private static final byte[] xorKey = {};
	
	private static KSTranslator translator; 
	public static final String	ver	= "";
	
	public static final int		TYPE_LANGUAGE_KR	= 1;
	public static final int		TYPE_LANGUAGE_US	= 2;

	static byte[] xorBytes ( byte[] keyData ){
		byte[] result = new byte[keyData.length];

		byte[] key = {};
		
		int j = 0;
		for ( int i = 0 ; i < keyData.length ; i++ ){
			if ( j >= key.length )
				j = 0;
			result[i] = (byte)(keyData[i] ^ key[j]);
			j++;
		}
		return result;
	}

	public static boolean bytesCmp ( byte [] a, byte [] b ){
		int aLength 	= a.length;
		int bLength		= b.length;

		if ( aLength != bLength )
			return false;
		
		for ( int i = 0 ; i < aLength ; i++ ){
			if ( a[i] != b[i] )
				return false;
		}
		return true;		
	}
	
	public static byte[] decryptSeed ( byte[] ciphertext, byte[] key, byte[] iv ){
		byte[] plaintext = null;		
		
		try {
			KSSeed seed = new KSSeed();
			byte[] pad = seed.CBCDecrypt(ciphertext, key, iv);
        
			int padding = pad[pad.length - 1];
			if(padding > 16)
				System.out.println(KSAddress.unscramble(""));
			if(padding < 1 || padding > 16 || padding > pad.length)
				return null;
			for (int i = pad.length - padding; i < pad.length; i++) {
				if (pad[i] != padding)
					return null;
			}
        
			plaintext = new byte[pad.length - padding];
			System.arraycopy(pad, 0, plaintext, 0, pad.length - padding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plaintext;	
	}

	public static byte[] decryptSeedNoPadding ( byte[] ciphertext, byte[] key, byte[] iv ){
		try {
			KSSeed seed = new KSSeed();
			byte[] plaintext = seed.CBCDecrypt(ciphertext, key, iv);
        	return plaintext;
        } catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] encryptSeedNoPadding ( byte[] plaintext, byte[] key, byte[] iv ){
		if(plaintext.length % 16 != 0){
			System.out.println(KSX501Name.unscramble(""));
			return null;
		}
		try {
			KSSeed seed = new KSSeed();
			byte[] ciphertext = seed.CBCEncrypt(plaintext, key, iv);
        	return ciphertext;
        } catch (KSException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static int diffTime ( byte[] b_start, byte[] b_stop ) {
		int start = getTimeNum(b_start);
		int stop = getTimeNum(b_stop);

		return stop - start;
	}

	public static byte[] encryptSeed(byte[] plaintext, byte[] key, byte[] iv) {
		int numPad = plaintext.length % 16;
		numPad = 16 - numPad;

		byte[] pad = new byte[plaintext.length + numPad];
		System.arraycopy(plaintext, 0, pad, 0, plaintext.length);

		int i = 0;
		while (i < numPad) {
			pad[plaintext.length + i] = (byte) numPad;
			i++;
		}

		try {
			KSSeed seed = new KSSeed();
			byte[] ciphertext = seed.CBCEncrypt(pad, key, iv);
			return ciphertext;
		} catch (KSException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static char forDigit(int digit, int radix) {
		char c = '\u0000';
		if ((digit < radix) && (digit >= 0)) {
			if ((radix >= 2) && (radix <= 36)) {
				if ( digit < 10 )
					c = (char) (48 + digit);
				else c = (char) (87 + digit);
			}
		}
      return c;
	}

	public static byte[] getPasswdFromTranskeyEncData(final byte[] encData, final byte[] keyData) throws KSException {
		try {
			if ( encData == null || keyData == null )
				throw new KSException(KSException.FAIL_TRANSKEY_DECRYPT);			
			
			byte[] temp_key = xorBytes(xorKey);
			byte[] enc_key = deriveKey(encData);
			
			byte[] dec_data = null;
			
			try{
				KSSeed seed = new KSSeed();
				dec_data = seed.CBCDecrypt(keyData, temp_key, enc_key);
			
				// the password ends at the first zero byte
				int passwordLen = 0;
				while ( passwordLen < dec_data.length && dec_data[passwordLen] != 0 )
					passwordLen++;
			
				byte[] passwd = new byte[passwordLen];
				System.arraycopy(dec_data, 0, passwd, 0, passwd.length);
				
				removeBytes(dec_data);
				return passwd;
			}
			finally{
				removeBytes(temp_key);
				removeBytes(enc_key);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public static int getTimeNum(byte[] date) {
		int year = (date[0] - 48) * 10 + (date[1] - 48);
		int month = (date[2] - 48) * 10 + (date[3] - 48);
		int day = (date[4] - 48) * 10 + (date[5] - 48);

		int year_day = year * 365;
		int month_day = new int[] {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334}[(month - 1)];
		int year_leap;
		if (month > 2) {
			year_leap = year / 4 + 1;
		} else {
			year_leap = (year + 3) / 4;
		}		
		int expire_date_num = year_day + month_day + day + year_leap;
		return expire_date_num;
	}
	
	public static KSTranslator getTranslator() {
		if (translator == null)
			translator = KSTranslator.KOREAN;
		return translator;
	}

	public static String getVersion() {
		return ver;
	}

	private static byte[] deriveKey(byte[] password) {
		byte[] salt = {};
		KSPkcs5 pkcs = new KSPkcs5();
		try {
			return pkcs.PBKDF2(password, salt, 1024, 16);
		} catch (Exception ex) {
			if (!(ex instanceof KSException))
				throw sneakyThrow(ex);
			ex.printStackTrace();
		}
		return null;
	}
		
	public static byte[] intToByte ( int val ){
		return new byte[] {};
	}

	public static boolean isISOControl(char c) {
		return (c <= 159 && ((c >= 0 && c <= 31) || (c >= 127 && c <= 255)));
	}

	public static boolean isValidPassword(byte[] pass)
			throws KSException {
		if (pass.length < 10) {
			throw new KSException(-1501);
		}

		boolean eng = false;
		boolean num = false;
		boolean special = false;
		for (byte bcr : pass) {
			if (bcr == 39 || bcr == 92 || bcr == 124 || bcr == 34) {
				throw new KSException(-1505);
			}
			if (!eng)
				if ((bcr >= 97) && (bcr <= 122))
					eng = true;
			if (!eng)
				if ((bcr >= 65) && (bcr <= 90))
					eng = true;
			if (!num)
				if ((bcr >= 48) && (bcr <= 57))
					num = true;
			if (!special)
				if ((bcr >= 32) && (bcr <= 47))
					special = true;
			if (!special)
				if ((bcr >= 58) && (bcr <= 64))
					special = true;
			if (!special)
				if ((bcr >= 91) && (bcr <= 96))
					special = true;
			if (!special)
				if ((bcr >= 123) && (bcr <= 126))
					special = true;
		}
		if (!eng) {
			throw new KSException(-1502);
		}

		if (!num) {
			throw new KSException(-1503);
		}

		if (!special) {
			throw new KSException(-1504);
		}

		return (num) && (eng) && (special);
	}

	public static String makeCertFilePath(String fPath) {
		String strRet;
		
		if(fPath.contains(KSAddress.unscramble("")))
			fPath = fPath.replace(KSX501Name.unscramble(""), "");
		else if(fPath.contains(KSAddress.unscramble("")))
			fPath = fPath.replace(KSX501Name.unscramble(""), "");
		if(new File(fPath + KSAddress.unscramble("")).exists() && fPath.indexOf("") > -1)
			strRet = fPath + KSX501Name.unscramble("");
		else if(fPath.indexOf("") > -1){
			if(fPath.contains(KSAddress.unscramble("")))
				strRet = fPath.replace(KSX501Name.unscramble(""), KSAddress.unscramble(""));
			else
				strRet = fPath;
		}else
			strRet = null;
		
		if(strRet == null)
			strRet = fPath;
		return strRet;
	}

	public static String makeKeyFilePath(String fPath){
		String certpath = fPath;
		
		if(certpath.contains(KSX501Name.unscramble("")))
			certpath = certpath.replace(KSAddress.unscramble(""), "");
		else if(certpath.contains(KSX501Name.unscramble("")))
			certpath = certpath.replace(KSAddress.unscramble(""), "");
		
		if(new File(certpath + KSX501Name.unscramble("")).exists() && certpath.indexOf("") > -1){
			certpath += KSAddress.unscramble("");
		}else if(certpath.indexOf("") > -1){
			if(certpath.contains(KSX501Name.unscramble("")))
				certpath = certpath.replace(KSAddress.unscramble(""), KSX501Name.unscramble(""));
		}else
			certpath = null;
		return certpath;
	}

	public static byte[] readFile ( String fileName ) throws IOException{
	    if ( fileName == null || fileName.length() == 0 )
	    	throw new IOException(KSX501Name.unscramble(""));
	    File file = new File(fileName);
	    if ( ! file.exists() )
	    	throw new IOException(KSAddress.unscramble(""));
	    
	    int fileSize = (int)file.length();
	    if ( fileSize == 0 )
	    	return null;
    	byte[] buffer = new byte[fileSize];
    	FileInputStream input = new FileInputStream(fileName);
    	input.read(buffer);
    	input.close();
    	
    	return buffer;
	}
	
	public static void removeBytes ( byte[] buf ){
		if ( buf == null )
			return;
		for ( int i = 0 ; i < buf.length ; i++ )
			buf[i] = 0;
	}
	
	public static void saveFile(String fileName, byte[] buffer)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(fileName, true);
		fos.write(buffer);
		fos.close();
	}

	public static void saveFile ( String fileName, byte[] buffer, int off, int len ) throws IOException{
		FileOutputStream fos = new FileOutputStream(fileName, true);
    	fos.write(buffer, off, len);
    	fos.close();
	}

	public static void saveFileAppend ( String fileName, byte[] buffer, boolean isAppend ) throws IOException{
		FileOutputStream fos = new FileOutputStream(fileName, isAppend);
    	fos.write(buffer);
    	fos.close();
	}
	
	public static void setLanguage(int lang) {
		if (lang == 1)
			setTranslator(KSTranslator.KOREAN);
		if (lang == 2)
			setTranslator(KSTranslator.ENGLISH);
	}

	public static void setTranslator(KSTranslator trans) {
		translator = trans;
	}

	public String getSOVersion() {
		byte[] ver = new byte[50];
		int size = 0;
		size = KSNative.getInstance().getVersion(ver);
		String mod = new String(ver, 0, size);
		return mod;
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
