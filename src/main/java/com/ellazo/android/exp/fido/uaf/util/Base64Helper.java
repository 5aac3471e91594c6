package com.ellazo.android.exp.fido.uaf.util;

public class Base64Helper 
{
	public Base64Helper()
	{

	}

	public static byte[] encode(byte[] in)
	{
		return Base642.encode(in, 2);
	}
	public static String encodeToString(byte[] in)
	{
		return Base642.encodeToString(in, 2);
	}

	public static byte[] decode(String b64Str)
	{
		return Base642.decode(b64Str, 0);
	}
	public static byte[] decode(byte[] b64)
	{		
		return Base642.decode(b64, 0);
	}



}
