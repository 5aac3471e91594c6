package dorlato.wcrypto;

import java.math.BigInteger;

public final class ByteArrays {
	
	private ByteArrays(){}
	public static final BigInteger ZERO = BigInteger.valueOf(0);
	public static final BigInteger ONE = BigInteger.valueOf(1);

	/**
	 * Concatenates two byte arrays.
	 * Ex: a = [XX, YY, ZZ] 
	 *     b = [PP, QQ]
	 *     result = [XX, YY, ZZ, PP, QQ]
	 */
	public static byte[] concat(byte[] a, byte[] b){
		// When one side is null the other array itself is returned, not a copy, so later writes to
		// the result reach the caller's array.
		if(a == null && b == null) return null;
		if(a == null && b != null) return b;
		if(a != null && b == null) return a;
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	
	/**
	 * Appends <code>len</code> bytes of the second array, starting at <code>off</code>, to the first array.
	 * Ex: a = [XX, YY, ZZ] 
	 *     b = [PP, QQ]
	 *     off = 1;
	 *     len = 1;
	 *     result = [XX, YY, ZZ, QQ]
	 */
	public static byte[] append(byte[] a, byte[] b, int off, int len){
		// With a null first array the whole of b is returned and off and len are ignored.
		if(a == null && b == null) return null;
		if(a == null && b != null) return b;
		if(a != null && b == null) return a;
		byte[] result = new byte[a.length + len];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, off, result, a.length, len);
		return result;
	}

	/**
	 * Returns a copy of the given array, starting at <code>from</code> and continuing to the end of array.  
	 */
	public static byte[] copyFrom(byte[] src, int from) {
		return copyRange(src, from, src.length);
	}	

	/**
	 * Returns a copy of the given array, starting at <code>from</code> and continuing to <code>to</code> exclusively.
	 */
	public static byte[] copyRange(byte[] src, int from, int to) {
		// Returns null instead of throwing for any out-of-range or inverted bounds; from equal to
		// to yields an empty array.
		if(from < 0 || (to - from) > src.length || to > src.length || to < 0 || from > to) return null;
		byte[] result = new byte[to - from];
		System.arraycopy(src, from, result, 0, to - from);
		return result;
	}	
	
	/**
	 * Searches for the first occurrence of the given pattern. 
	 * 
	 * @param data  byte array in which pattern is searched.
	 * @param patten byte array that is searched for.
	 * @param start the index in this byte array to start searching from
	 * @return the index of the begin of the first occurrence, or -1 if this byte array does not
     *         occur in this array. 
	 */
	public static int indexOfFrom(byte[] data, byte[] patten, int start){
		if(data.length < patten.length) return -1;
		// The last valid start is data.length - patten.length; anything past it cannot hold a full
		// match.
		if(start < 0 || start > data.length - patten.length) return -1;
		
		byte[] dataPart = new byte[patten.length];
		for(int i = start; i <= data.length - patten.length; i++){
			System.arraycopy(data, i, dataPart, 0, patten.length);
			if(arraysEqual(dataPart, patten)) return i;
		}
		return -1;		
	}

	/**
	 * Searches for the first occurrence of the given pattern. 
	 * 
	 * @param data  byte array in which pattern is searched.
	 * @param patten byte array that is searched for.
	 * @return the index of the begin of the first occurrence, or -1 if this byte array does not
     *         occur in this array. 
	 */
	public static int indexOf(byte[] data, byte[] patten){
		return indexOfFrom(data, patten, 0);		
	}
	
	/**
	 * Tests if an array starts with the given prefix. 
	 */
	public static boolean startsWith(byte[] data, byte[] patten){
		// The caller must ensure data is at least as long as the prefix; a shorter data makes
		// arraycopy throw.
		byte[] dataPart = new byte[patten.length];
		System.arraycopy(data, 0, dataPart, 0, patten.length);
		if(arraysEqual(dataPart, patten)) return true;
		return false;		
	}
	
	/**
	 * Tests if an array ends with the given suffix. 
	 */
	public static boolean endsWith(byte[] data, byte[] patten){
		byte[] dataPart = new byte[patten.length];
		System.arraycopy(data, data.length - patten.length, dataPart, 0, patten.length);
		if(arraysEqual(dataPart, patten)) return true;
		return false;		
	}	

	/**
	 * Searches for the last occurrence of the given pattern. 
	 * 
	 * @param data  byte array in which pattern is searched.
	 * @param patten byte array that is searched for.
	 * @return the index of the begin of the last occurrence, or -1 if this byte array does not
     *         occur in this array. 
	 */
	public static int lastIndexOf(byte[] data, byte[] patten){
		return lastIndexOfFrom(data, patten, data.length - 1);		
	}

	/**
	 * Searches backward for the last occurrence of the given pattern. 
	 * 
	 * @param data  byte array in which pattern is searched.
	 * @param patten byte array that is searched for.
	 * @param start the index in this byte array to start searching from 
	 * @return the index of the begin of the last occurrence, or -1 if this byte array does not
     *         occur in this array. 
	 */
	public static int lastIndexOfFrom(byte[] data, byte[] patten, int start){
		if(data.length < patten.length) return -1;
		if(start < 0) return -1;
		
		byte[] dataPart = new byte[patten.length];
		// Starting positions too close to the end to fit the pattern are skipped, so start may be
		// as large as data.length - 1.
		for(int i = start; i >= 0; i--){
			if(i <= data.length - patten.length){
				System.arraycopy(data, i, dataPart, 0, patten.length);
				if(arraysEqual(dataPart, patten)) return i;
			}
		}
		return -1;		
	}	
	
	public static byte[] toFixedBytes(BigInteger bi, int byteSize){
		// Zero and negative values are rejected, so the output is always a big-endian unsigned
		// value of exactly byteSize bytes.
		if(!(bi.signum() == 1)){
			throw new IllegalArgumentException("BigInteger not positive.");
		}
		byte[] result = bi.toByteArray();
		// toByteArray adds a leading zero byte when the top bit of the magnitude is set, so it is
		// skipped here. Example: 255 gives [0x00, 0xFF], len 1.
		int len = result.length - ((result[0] == 0) ? 1 : 0);
		if(len <= 0){
			throw new IllegalArgumentException("BigInteger too small.");
		}
		if(len > byteSize){
			throw new IllegalArgumentException("BigInteger too large.");
		}
		byte[] out = new byte[byteSize];
		// Right-aligns the magnitude and leaves the leading bytes zero. Example: 255 with byteSize
		// 4 gives [00, 00, 00, FF].
		System.arraycopy(result, result.length - len, out, byteSize - len, len);
		return out;
	}
	
	public static boolean arraysEqual(byte[] a, byte[] b){
	      if(a == null && b == null) return true;
	      // True exactly when one side is null and the other is not.
	      if((a == null) ^ (b == null)) return false;
	      int len = a.length;
	      if(len != b.length) return false;
	      for(int i = 0; i < len; i++){
	         if(a[i] != b[i]){
	            return false;
	         }   
	      }
	      return true;
	}	
}
