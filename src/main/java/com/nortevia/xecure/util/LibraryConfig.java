/*
 * Public static settings: three native library file names, an initialized flag starting false, and
 * a code array.
 */
package com.nortevia.xecure.util;

public class LibraryConfig {
	public static final int[] codes = {0, 1, 2};
	
	public static boolean initialized = false;
	
	public static String jniLibName = "libXWClientSM_jni.so";
	public static String cryptoLibName = "libXecureCrypto.so";
	public static String keySharpLibName = "libKeySharp_Android_Core.so";
}
