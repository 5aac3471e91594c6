/*
 * Lazily created singleton that passes block encryption, block decryption and hashing requests
 * unchanged to CoreWrapper and returns its strings. Only encryption also hands over the helper's
 * Context.
 */
package com.nortevia.xecure.crypto;

import android.content.Context;

import com.nortevia.xecure.core.CoreWrapper;

public class BlockCipherHelper {
	private static volatile BlockCipherHelper instance = null;
	private Context context = null;
	
	private BlockCipherHelper() {
		
	}
	
	/**
	 * Double-checked locking. The volatile field lets the unlocked first check see a fully built
	 * instance, and the second check inside the lock stops two threads from each creating one.
	 */
	public static BlockCipherHelper getInstance() {
		if (instance == null) {
			synchronized(BlockCipherHelper.class) {
				if (instance == null)
					instance = new BlockCipherHelper();
			}
		}
		
		return instance;
	}
	
	public String blockEncrypt(long uniquePointer, String alg, String plain, String keyInfo, String salt, String pad) {
		return CoreWrapper.blockEncEx(uniquePointer, alg, plain, keyInfo, salt, pad, getContext());
	}
	
	public String hashData(String data, int type) {
		return CoreWrapper.hashData(data, type);
	}
	
	public String blockDecrypt(String algo, String keyInfo, String salt) {
		return CoreWrapper.blockDecEx(algo, keyInfo, salt);
	}

	public Context getContext() {
		return context;
	}
}
