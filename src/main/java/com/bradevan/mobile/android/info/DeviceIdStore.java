/*
 * Keeps one random identifier per app install. The first call encrypts a fresh UUID, hex-encodes
 * it and writes it to a file in the app's files directory. The file text is then held in the
 * static cachedId, so later calls in the process skip the file, but every call decrypts the cached
 * hex again. The class-level lock means only one caller at a time creates the file or fills the
 * cache.
 */
package com.bradevan.mobile.android.info;

import android.content.Context;
import android.util.Log;

import com.bradevan.mobile.android.util.ByteUtil;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.bradevan.mobile.android.util.HexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceIdStore
{
	private static final String FILE_NAME = "IPINSIDE_SECURE";
	private static final String LEGACY_FILE_NAME = "IPInside_Secure";
	/**
	 * Hex text from the file, or null until a read succeeds.
	 */
	private static String cachedId;

  private static String encryptionKey = "ENCRYPTION_KEY";
  private static long storedVersion = 12908759L;
	
	public static synchronized String getDeviceId(Context context)
	{
		if(cachedId == null)
		{
			File file = new File(context.getFilesDir(), FILE_NAME);
			
			try
			{
				// An existing file is reused as is, so the same ID comes back across calls and
				// process restarts.
				if(!file.exists())
				{
          FileOutputStream fos = new FileOutputStream(file);
          String value = encrypt(UUID.randomUUID().toString());
          fos.write(value.getBytes());
          fos.close();
				}

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int)raf.length()];
        raf.readFully(data);
        raf.close();
        cachedId = new String(data);
			}
			catch(Exception e)
			{
				// Any read or write failure propagates unchecked and leaves cachedId null, so the
				// next call tries again.
				throw new RuntimeException(e);
			}
		}

		return decrypt(cachedId);
	}

  private static String readFile(File file) throws IOException {
      RandomAccessFile raf = new RandomAccessFile(file, "r");
      byte[] data = new byte[(int)raf.length()];
      raf.readFully(data);
      raf.close();
      return new String(data);
  }
  
	private static String encrypt(String s)
	{
		String value;
		
		CryptoUtil cu = new CryptoUtil();
    cu.key = encryptionKey;
    cu.init();

		try 
		{
			byte[] bytes = cu.encrypt(ByteUtil.pad(s.getBytes(), s.getBytes().length));

			if(bytes == null)
			{
				value = null;
			}
			else
			{
				value = "";
				// Each byte becomes two lowercase hex digits: the mask maps negative bytes into
				// 0..255, and values below 0x10 get a leading zero, so byte -1 gives "ff" and byte
				// 5 gives "05".
				for(byte b : bytes)
				{
					if((0xFF & b) < 0x10)
					{
						value += "0" + Integer.toHexString(0xFF & b);
					}
					else
					{
						value += Integer.toHexString(0xFF & b);
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e("IPInside_Secure", "EncodingAES error", e.fillInStackTrace());
			value = "";
		}

		// A null cipher result and a caught failure both end as an empty string, so callers get ""
		// rather than null.
		if(value == null)
		{
			return "";
		}
		
		return value;
	}

	private static String decrypt(String s)
	{
		String value;
		
		CryptoUtil cu = new CryptoUtil();
    cu.key = encryptionKey;
    cu.init();

    HexUtil.toBytes(s);

		try 
		{
      // Hex is parsed back to bytes; a failure in parsing or decryption is logged and yields "".
      byte[] decrypted = cu.decrypt(HexUtil.toBytes(s));

			value = new String(decrypted);
		}
		catch(Exception e)
		{
			Log.e("IPInside_Secure", "DecodingAES error", e.fillInStackTrace());
			value = "";
		}

		return value;
	}

  private static void writeNewId(File file) throws IOException {

      FileOutputStream fos = new FileOutputStream(file);
      String value = encrypt(UUID.randomUUID().toString());
      fos.write(value.getBytes());
      fos.close();
      
  }
  
}
