/*
 * Thin static wrappers over Base642 for both byte-array and String input: encoding passes
 * Base64.NO_WRAP and decoding passes Base64.DEFAULT.
 */
package com.ellazo.android.exp.fido.uaf.util;

import android.util.Base64;

public class Base64Helper 
{
	public Base64Helper()
	{

	}

	public static byte[] encode(byte[] in)
	{
		return Base642.encode(in, Base64.NO_WRAP);
	}
	public static String encodeToString(byte[] in)
	{
		return Base642.encodeToString(in, Base64.NO_WRAP);
	}

	public static byte[] decode(String b64Str)
	{
		return Base642.decode(b64Str, Base64.DEFAULT);
	}
	public static byte[] decode(byte[] b64)
	{		
		return Base642.decode(b64, Base64.DEFAULT);
	}



}
