/*
 * Loads a native library and exposes three of its native byte-array functions through public
 * methods that pass their arguments straight through.
 */
package com.ellazo.android.exp.fido.authenticator.kernel;

import android.content.Context;

public class KernelUtil {
	public KernelUtil(Context context) {
		// 앱 데이터 경로의 라이브러리를 먼저 시도하고, 실패하면 기본 경로에서 로드한다.
		try {
			String libraryPath = context.getApplicationInfo().dataDir + "/lib/"; 
			System.load(libraryPath + "libkica-auth.so");
		} catch (UnsatisfiedLinkError e) {
			// Falls back to the default library path, where the short name resolves to
			// libkica-auth.so; if this fails too, the error propagates out of the constructor.
			System.loadLibrary("kica-auth");
		}
	}
	
	private native byte[] getWooriSecretKey(Context context, byte[] key, byte[] data);
	private native byte[] getWooriSecretKeyDevice(Context context, byte[] key, byte[] data, String camcardSn);
	private native byte[] getAttPriKey(byte[] key, byte[] data);

	public final byte[] deriveSecretKey(Context context, byte[] key, byte[] data) {
		return getWooriSecretKey(context, key, data);
	} // end of deriveSecretKey()

	public final byte[] deriveSecretKeyForDevice(Context context, byte[] key, byte[] data, String camcardSn) {
		return getWooriSecretKeyDevice(context, key, data, camcardSn);
	} // end of deriveSecretKeyForDevice()

	public final byte[] getAttestationPrivateKey(byte[] key, byte[] data) {
		return getAttPriKey(key, data);
	} // end of getAttestationPrivateKey()
}
