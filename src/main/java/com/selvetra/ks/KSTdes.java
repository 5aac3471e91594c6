package com.selvetra.ks;

public final class KSTdes {
public static String anyValidIdentifierName(String s)
{
	int k;
	char[] rarg = new char[k=s.length()];
	while (k-->0) {
		rarg[k]=(char)(s.charAt(k)^13);
		if (k == 0)
			break;
		rarg[--k]=(char)(s.charAt(k)^44);
	}
	return new String(rarg);
}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String getString(String s) {
		return s;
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
	public static String unscramble(String s) {
		return s;
	}

public byte[] decryptCBC(byte[] encData, byte[] cbcVector, byte[] deskey) throws KSException {
 
	byte[] decData = new byte[encData.length];
	
	int decLength = KSNative.getInstance().TDESCBCdecrypt(decData, encData, encData.length, deskey, deskey.length, cbcVector,cbcVector.length);
	if(decLength < 0)
		throw new KSException(decLength);
	
	byte[] sendData = new byte[decLength];
	
	System.arraycopy(decData, 0, sendData, 0, decLength);
	
	return sendData;
}
}
