/*
 * Parses a DER RSAPublicKey (a SEQUENCE of n and e) into word arrays for KSPkcs1's RSAEP, using
 * the same getParam pattern as the private key: each call leaves wordCount and headerLength in
 * fields, and they are read immediately after it. Checked exceptions leave getKeyFromDer, and so
 * the constructor, unchecked through sneakyThrow.
 */
package com.selvetra.ks;

public final class KSPkcs1PublicKey {
	public static final int	RSA_INT_SIZE = 64;

	private int wordCount,headerLength;
	public int nWordSize;
	public int[] n = new int[RSA_INT_SIZE + 1];
	public int[] e = new int[RSA_INT_SIZE/2 + 1];

	public KSPkcs1PublicKey () {}

	public KSPkcs1PublicKey(byte[] Der) {

		getKeyFromDer (Der);
		
	}

	/**
	 * XORs the characters from the end backwards, alternating 0x2e and 0x49, so each character's
	 * key depends on its distance from the string end; applying the same call again restores the
	 * input.
	 */
	public static String decode(String s) {
		int i = (s.length());
		char[] ac = new char[i];
		while (--i >= 0) {
			ac[i] = (char) (s.charAt(i) ^ 0x2e);
			if (--i < 0) {
				break;
			}
			ac[i] = (char) (s.charAt(i) ^ 0x49);
		}

		return new String(ac);
	}
	
	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String decodeString(String s) {
		return s;
	}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String decodeText(String s) {
		return s;
	}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String anyValidIdentifierName(String s) {
		return s;
	}

	public void getKeyFromDer(byte[] Der) {		
		try {
		if(Der == null)
		{
			throw new KSException(KSAddress.decode(""));
		}
		
		KSDerType derObject = KSDer.dSEQUENCE(Der, 0);
		int OffSet=0;
		OffSet += derObject.ret;
		if(OffSet+derObject.len != Der.length)
		{
			throw new KSException(KSAddress.decode(""));
		}
		n = getParam(Der,OffSet);
		nWordSize = wordCount;
		OffSet += headerLength;
		e = getParam(Der,OffSet);
		OffSet += headerLength;

	
		}catch(Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}
	
	

	public int[] getParam(byte[] Der, int OffSet) throws KSException {
		KSDerType derObject = KSDer.dINTEGER(Der, OffSet);
		int OffTemp = OffSet;
		OffSet += derObject.ret;
		
		int DestOffSet = 0;
		
		while(derObject.dest[DestOffSet] == 0)
		{
			DestOffSet++;
		}
		
		wordCount = (derObject.len - DestOffSet + 3)/4;
		// The limit is 64 words, which is 2048 bits.
		if(wordCount > RSA_INT_SIZE)
		{
			throw new KSException(KSAddress.decode("") + wordCount);
		}
		headerLength = OffSet-OffTemp;

		return KSPkcs1.OS2IP(derObject.dest, DestOffSet);
	}
	
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable $ex) throws T {
		  throw (T)$ex;
		}
}
