/*
 * Static helpers for hex and byte-array conversion, for dp/pixel conversion at the device density,
 * and for storing integer lists in SharedPreferences. saveIntListPrefs saves a list as one string
 * in which each value is followed by a separator, and readIntArrayPrefs tokenizes and parses that
 * string back into a list. The dummy number, symbol and text load and save methods wrap this pair,
 * and the symbol variant also stores an int alongside its list.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarira.transkey.pattern.zhanghai.StringTable;
import com.quarira.transkey.crypto2.Sha1Digest;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * Returns -1 when the key is absent.
	 */
	private static int readIntPref(String key, Context context) {
		return context.getSharedPreferences(Sha1Digest.xorChars(""), 0).getInt(key, -1);
	}

	public static String byteArrayToHex(byte[] bytes) {
		// Null or empty input returns null rather than an empty string; masking with 255 maps a
		// signed byte into 0..255, so byte -1 becomes "ff" rather than a negative value.
		if((bytes != null) && (bytes.length != 0)) {
			StringBuffer buffer = new StringBuffer(bytes.length * 2);
			int index;
			for(index = 0; index < bytes.length; ++index) {
				// pad with the prefix and keep the last two hex digits
				String hex = new StringBuilder().insert(0, Sha1Digest.xorChars("")).append(Integer.toHexString(bytes[index] & 255)).toString();
				buffer.append(hex.substring(hex.length() - 2));
			}

			return buffer.toString();
		}

		return null;
	}

	public static float convertDpToPixel(float dp, Context context) {
		// densityDpi over 160 is the scale factor, so at 480 dpi, 10 dp gives 30 pixels;
		// convertPixelsToDp divides by the same factor.
		return ((float)context.getResources().getDisplayMetrics().densityDpi) / 160f * dp;
	}

	public static int[][] convertMapToArray(LinkedHashMap<Integer, Integer> map) {
		int[][] result;
		// A null map yields a 0x2 array instead of null; otherwise the rows follow the
		// LinkedHashMap's insertion order, with the key in column 0 and the value in column 1.
		if(map == null) {
			result = ((int[][])Array.newInstance(Integer.TYPE, new int[]{0, 2}));
		}
		else {
			result = ((int[][])Array.newInstance(Integer.TYPE, new int[]{map.size(), 2}));
			int row = 0;
			Iterator<Map.Entry<Integer, Integer>> iterator = map.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				result[row][0] = entry.getKey().intValue();
				result[row][1] = entry.getValue().intValue();
				++row;
			}
		}

		return result;
	}

	public static float convertPixelsToDp(float pixels, Context context) {
		return pixels / (((float)context.getResources().getDisplayMetrics().densityDpi) / 160f);
	}

	public static byte[] copyOfRange(byte[] source, int from, int to) {
		// Copies source[from, to), so from 2 to 5 gives 3 bytes; a to below from throws
		// NegativeArraySizeException.
		byte[] copy = new byte[to - from];
		System.arraycopy(source, from, copy, 0, copy.length);
		return copy;
	}
	
	public static byte[] hexToByteArray(String hex) {
		byte[] bytes;
		if((hex != null) && (hex.length() != 0)) {
			// Each pair of characters becomes one byte, so "0aff" gives {10, -1}; an odd trailing
			// character is dropped, and a non-hex pair throws NumberFormatException.
			bytes = new byte[hex.length() / 2];
			int index;
			for(index = 0; index < bytes.length; ++index) {
				bytes[index] = ((byte)Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16));
			}
		}
		else {
			bytes = null;
		}
	
		return bytes;
	}
	
	public static ArrayList<Integer> loadDummyNumberIndexList(Context context) {
        ArrayList<Integer> list = Utils.readIntArrayPrefs(StringTable.decode(""), context);
        if(list == null) {
            list = new ArrayList<Integer>();
        }

        return list;
    }

    public static ArrayList<Integer> loadDummySymbolIndexList(Context context, int symbolType) {
        ArrayList<Integer> list;
        // The list is read only when symbolType equals the stored int; a mismatch, or a missing
        // int read as -1, leads to an empty list.
        if(symbolType == Utils.readIntPref(Sha1Digest.xorChars(""), context)) {
            list = Utils.readIntArrayPrefs(StringTable.decode(""), context);
        }
        else {
            list = null;
        }

        if(list == null) {
            list = new ArrayList<Integer>();
        }

        return list;
    }

    public static ArrayList<Integer> loadDummyTextIndexList(Context context) {
        ArrayList<Integer> list = Utils.readIntArrayPrefs(Sha1Digest.xorChars(""), context);
        if(list == null) {
            list = new ArrayList<Integer>();
        }

        return list;
    }

    public static ArrayList<Integer> readIntArrayPrefs(String key, Context context) {
        String stored = context.getSharedPreferences(StringTable.decode(""), 0).getString(key, "");
        // Empty tokens are skipped, so the trailing separator adds no element and a missing key
        // gives an empty list; a non-numeric token throws NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(stored, Sha1Digest.xorChars(""));
        ArrayList<Integer> list = new ArrayList<Integer>();
        while(tokenizer.hasMoreTokens()) {
            list.add(Integer.parseInt(tokenizer.nextToken()));
        }

        return list;
    }

    public static void saveDummyNumberIndexList(Context context, List<Integer> list) {
        Utils.saveIntListPrefs(StringTable.decode(""), context, list);
    }

    public static void saveDummySymbolIndexList(Context context, List<Integer> list, int symbolType) {
        Utils.saveIntListPrefs(StringTable.decode(""), context, list);
        Utils.saveIntPrefs(Sha1Digest.xorChars(""), context, symbolType);
    }

    public static void saveDummyTextIndexList(Context context, List<Integer> list) {
        Utils.saveIntListPrefs(StringTable.decode(""), context, list);
    }

    public static void saveIntListPrefs(String key, Context context, List<Integer> list) {
        SharedPreferences preferences = context.getSharedPreferences(StringTable.decode(""), 0);
        String joined = "";
        Iterator<Integer> iterator = list.iterator();
        while(iterator.hasNext()) {
            // Each value is followed by the separator, so [3, 7] becomes 3, separator, 7,
            // separator.
            joined = new StringBuilder().insert(0, joined).append(iterator.next()).append(Sha1Digest.xorChars("")).toString();
        }

        preferences.edit();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, joined);
        // commit writes synchronously and reports success only after the value is stored.
        editor.commit();
    }

    public static void saveIntPrefs(String key, Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Sha1Digest.xorChars(""), 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
