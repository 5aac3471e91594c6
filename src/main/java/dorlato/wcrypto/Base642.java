/*
 * Converts byte arrays to and from Base64 text with '=' padding. encode packs each three input
 * bytes into four six-bit indexes into the character table and treats a one- or two-byte tail with
 * padding. decode reverses this and handles the final four characters apart, so the padding count
 * decides how many bytes come out. main round-trips short prefixes of a test string.
 */
package dorlato.wcrypto;

public class Base642 {

	/**
	 * Lookup table for six-bit values 0 to 63, read by encodeChar.
	 */
	private static byte[] ALPHABET = { 
		'A','B','C','D','E','F','G','H','I','J','K','L','M',
		'N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m',
		'n','o','p','q','r','s','t','u','v','w','x','y','z',		        
		'0','1','2','3','4','5','6','7','8','9','+','/', 
			};

	public static void main(String[] args) {
		// Lengths 1 to 7 leave tails of zero, one and two bytes, so every padding case is tried; a
		// mismatch prints nothing.
		for(int i = 1; i < "TEST..! ".length(); i++){
			String input = "TEST..! ".substring(0, i);
			String encoded = encode(input.getBytes());
			byte[] decoded = decode(encoded);
			if(new String(decoded).equals(input)){
				System.out.println("same ... [OK]");
			}
		}	
	}	
	
	public static String encode(byte[] array) {
		if(array == null){
			return null;
		}
		if(array.length == 0){
			return "";
		}
		int i, j;
		int al = array.length;
		// center_len is the largest multiple of three that fits, and a partial tail adds one
		// group: 7 bytes give center 6 and 3 groups, so 12 characters.
		int center_len = al - (al % 3);
		int cluster_num = center_len / 3 + (((al % 3) != 0) ? 1 : 0);
		byte[] result = new byte[cluster_num * 4]; 
		
		byte[] bc = new byte[4];
		
		for (i = 0, j = 0; i <= center_len - 3; i += 3) {
			// The byte is sign-extended to int, so each shift is followed by a mask that drops the
			// copied sign bits.
			bc[0] = (byte) ((array[i] >>> 2) & 63);
			bc[1] = (byte) ((((array[i] << 4) & 48) | ((array[i + 1] >>> 4) & 15)));
			bc[2] = (byte) ((((array[i + 1] << 2) & 60) | ((array[i + 2] >>> 6) & 3)));					
			bc[3] = (byte) (array[i + 2] & 63);		
			
			for(byte b: bc){
				result[j++] = encodeChar(b);
			}	
		}
		
		// For "M" (0x4D), case 1 gives indexes 19 and 16, so the output is "TQ==".
		switch (al - i) {
		case 1:
			result[j++] = encodeChar((byte) ((array[i] >>> 2) & 63));
			result[j++] = encodeChar((byte) ((array[i] << 4) & 48));
			result[j++] = '=';
			result[j] = '=';					
			break;
		case 2:
			result[j++] = encodeChar((byte) ((array[i] >>> 2) & 63));
			result[j++] = encodeChar((byte) (((array[i] << 4) & 48) | ((array[i + 1] >>> 4) & 15)));
			result[j++] = encodeChar((byte) ((array[i + 1] << 2) & 60));
			result[j] = '=';
			break;
		}
		
		return new String(result);
	}
		
	public static byte[] decode(String base64String) {
		byte[] source = base64String.getBytes();
		int al = source.length;
		// Empty input, or a length that is not a multiple of four, yields null.
		if(al == 0 || (al % 4) != 0) return null;
		
		int pad = 0;
		int clust_len = al / 4;
		int result_len = 3 * clust_len;
		if (source[al - 1] == (byte) '='){
			result_len--;
			pad++;
			if(source[al - 2] == (byte) '='){
				result_len--;
				pad++;
			}
		}		
		
		byte[] result = new byte[result_len];
		int codeword4 = 0;
		int codeword3 = 0;
		int counter4 = 0;
		int i, j;
		// all groups except the last one
		for (i = 0, j = 0; i < al - 4; ++i) {			
			if (source[i] == '+') {
				codeword4 = (codeword4 << 6) | 62;				
			} else if (source[i] == '/') {
				codeword4 = (codeword4 << 6) | 63;				
			} else if (isDigit(source[i])) {				
				codeword4 = (codeword4 << 6) + (source[i] + 52 - 48);					
			} else if(isUpperCase(source[i])){				
				codeword4 = (codeword4 << 6) + (source[i] - 65);
			} else if(isLowerCase(source[i])){				
				codeword4 = (codeword4 << 6) + (source[i] + 26 - 97);
			} else {
				// '=' and any other non-alphabet byte add six zero bits.
				codeword4 = codeword4 << 6;
			}

			if (++counter4 >= 4) {
				result[j++] = (byte) ((codeword4 & (255 << 16)) >>> 16);
				result[j++] = (byte) ((codeword4 & (255 << 8)) >>> 8);
				result[j++] = (byte) ((codeword4 & 255));
				counter4 = 0;
				codeword4 = 0;
			}			
		}
		
		// last group, which may carry padding
		for(; i < al; i++){
			if (source[i] == '+') {
				codeword3 = (codeword3 << 6) | 62;								
			} else if (source[i] == '/') {
				codeword3 = (codeword3 << 6) | 63;								
			} else if (isDigit(source[i])){
				codeword3 = (codeword3 << 6) + (source[i] + 52 - 48);				
			} else if(isUpperCase(source[i])){				
				codeword3 = (codeword3 << 6) + (source[i] - 65);
			} else if(isLowerCase(source[i])){				
				codeword3 = (codeword3 << 6) + (source[i] + 26 - 97);
			} else {
				codeword3 = codeword3 << 6;
			}
		}
		
		// pad tells how many top bytes of the last 24-bit word are data. For "TQ==", codeword3 is
		// 19<<18 | 16<<12, whose top byte is 0x4D.
		switch (pad) {
		case 0:
			result[j++] = (byte) ((codeword3 & (255 << 16)) >>> 16);
			result[j++] = (byte) ((codeword3 & (255 << 8)) >>> 8);
			result[j] = (byte) ((codeword3 & 255));
			break;
		case 1:
			result[j++] = (byte) ((codeword3 & (255 << 16)) >>> 16);
			result[j] = (byte) ((codeword3 & (255 << 8)) >>> 8);						
			break;
		case 2:
			result[j] = (byte) ((codeword3 & (255 << 16)) >>> 16);						
			break;
		}
		return result;
	}
	
	/**
	 * b must lie in 0..63, or the array lookup throws.
	 */
	public static byte encodeChar(byte b){
		return ALPHABET[b];
	}
	
	public static boolean isDigit(byte b){
		return b >= '0' && b <= '9';
	}
	public static boolean isUpperCase(byte b){
		return b >= 'A' && b <= 'Z';
	}	
	public static boolean isLowerCase(byte b){
		return b >= 'a' && b <= 'z';
	}		
}
