/*
 * Wraps android.util.Log so that nothing is written unless the static flag has been turned on with
 * setFLAG; it starts false, as any unassigned static boolean does. Every logging method checks
 * isFLAG() first, directly or through the overload it delegates to, and otherwise returns
 * silently. Besides the level wrappers, which take the caller's tag, it offers a hex dump of a
 * byte array and a stack-trace dump, both written at info level under LOGKEY.
 */
package com.dalleria.license;

import android.util.Log;

public final class RSLLog {
	private static RSLLog instance = new RSLLog();
	private static boolean enabled;

	public static final String LOGKEY = "";

	private RSLLog()
	{
		super();
	}

	/**
	 * Maps a digit value to its character: 0–9 give '0'–'9' (48 is '0') and 10–35 give 'a'–'z' (97
	 * is 'a'), e.g. 11 in radix 16 gives 'b'. A value outside [0, radix) or a radix outside 2–36
	 * gives '\0'.
	 */
	private static char digitChar(int i, int radix)
	{
		if(i < radix && i >= 0)
		{
			if(radix < 2 || radix > 36)
				return '\0';
			char c;
			if(i < 10)
				c = (char)(i + 48);
			else
				c = (char)((i - 10) + 97);
			return c;
		} else
		{
			return '\0';
		}
	}

	// Hex dump: 16 bytes per row, hex part followed by the printable characters
	private static void dumpBytes(byte abyte0[])
	{
		if(isFLAG())
		{
			int i = 16;
			int j = 16;
			int k = abyte0.length;
			// l counts the full 16-byte rows; the loop runs l + 1 times so a trailing partial row
			// is printed, e.g. 20 bytes give rows of 16 and 4. When the length is a multiple of
			// 16, the extra pass has k1 = 0 and writes padding only.
			int l = k / i;
			Log.i(LOGKEY, TextDecoder.decode(""));
			Log.i(LOGKEY, TextDecoder.decode(""));
			for(int i1 = 0; i1 <= l; i1++)
			{
				StringBuffer stringbuffer = new StringBuffer(83);
				int j1 = j * i1;
				int k1 = Math.min(j, k - j1);
				for(int l1 = 0; l1 < k1; l1++)
				{
					int i2 = j1 + l1;
					// Shift binds tighter than &, so this is (b >> 4) & 15; the mask drops the
					// sign bits a negative byte keeps after the shift, e.g. 0xAF (-81) >> 4 is -6,
					// and -6 & 15 is 10, printed as 'A'.
					char c = digitChar(15 & abyte0[i2] >> 4, 16);
					char c2 = digitChar(15 & abyte0[i2], 16);
					stringbuffer.append(Character.toUpperCase(c));
					stringbuffer.append(Character.toUpperCase(c2));
					stringbuffer.append(':');
				}

				// Runs 17 - k1 times, from 16 down to k1 inclusive, so shorter rows get more
				// padding before the character column.
				for(int i3 = i; i3 >= k1; i3--)
					stringbuffer.append(TextDecoder.decode(""));

				for(int j3 = 0; j3 < k1; j3++)
				{
					int k3 = j1 + j3;
					stringbuffer.append(isUnprintable((char)abyte0[k3]) ? '.' : (char)abyte0[k3]);
				}

				Log.i(LOGKEY, TextDecoder.decode("") + stringbuffer);
			}

		}
	}

	private static boolean isUnprintable(char c)
	{
		// True for the control ranges 0–31 and 127–159 (octal 037, 177, 237); anything above 159
		// counts as printable.
		return c <= '\237' && (c <= '\037' || c >= '\177');
	}

	public static void d(String s, String s2)
	{
		if(isFLAG())
			Log.d(s, s2);
	}

	public static void e(String s, String s2)
	{
		if(isFLAG())
			Log.e(s, s2);
	}

	public static RSLLog getInstance()
	{
		return instance;
	}

	public static void i(String s, String s2)
	{
		if(isFLAG())
			Log.i(s, s2);
	}

	public static boolean isFLAG()
	{
		return enabled;
	}

	public static void printHex(String s, byte abyte0[])
	{
		if(!isFLAG())
			return;
		// A null array logs the label alone; a non-null array with a null label logs nothing.
		if(abyte0 == null)
			Log.i(LOGKEY, TextDecoder.decode("") + s + TextDecoder.decode(""));
		else if(s != null)
		{
			Log.i(LOGKEY, TextDecoder.decode("") + s + TextDecoder.decode("") + abyte0.length + TextDecoder.decode(""));
			dumpBytes(abyte0);
		}
	}

	public static void printStackTrace(Exception exception)
	{
		printStackTrace(null, exception);
	}

	public static void printStackTrace(String s, Exception exception)
	{
		if(!isFLAG())
			return;
		String s2;
		// A null label gives an empty prefix, so the frame lines carry no label.
		if(s == null)
			s2 = "";
		else
			s2 = TextDecoder.decode("") + s + TextDecoder.decode("");
		Log.i(LOGKEY, s2 + TextDecoder.decode("") + exception.toString() + TextDecoder.decode("") + exception.getMessage());
		StackTraceElement astacktraceelement[] = exception.getStackTrace();
		StackTraceElement astacktraceelement1[] = astacktraceelement;
		int i = astacktraceelement1.length;
		// One info line per frame, each with the same prefix.
		for(int j = 0; j < i; j++)
		{
			StackTraceElement stacktraceelement = astacktraceelement1[j];
			Log.i(LOGKEY, s2 + TextDecoder.decode("") + stacktraceelement.getClassName() + TextDecoder.decode("") + stacktraceelement.getMethodName() + TextDecoder.decode("") + stacktraceelement.getFileName() + TextDecoder.decode("") + stacktraceelement.getLineNumber() + TextDecoder.decode(""));
		}

	}

	public static void setFLAG(boolean flag)
	{
		enabled = flag;
	}

	public static void v(String s)
	{
		v(LOGKEY, s);
	}

	public static void v(String s, String s2)
	{
		if(isFLAG())
			Log.v(s, s2);
	}

	public static void w(String s, String s2)
	{
		if(isFLAG())
			Log.w(s, s2);
	}
}
