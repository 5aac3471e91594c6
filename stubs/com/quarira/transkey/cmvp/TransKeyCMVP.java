/*
 * Stand-in for the keypad's validated (CMVP) native crypto module, used only when Global.useModule == 1:
 * SEED in CBC mode with a zero IV through the keypad's own BlockCipher2, and the JDK's SecureRandom for keys.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;

import com.quarira.transkey.crypto2.BlockCipher2;

import java.security.SecureRandom;

public class TransKeyCMVP {
	private final SecureRandom random = new SecureRandom();

	/** The module takes no parameter here. */
	public String getModuleParameter(Context context) {
		return context.getPackageName();
	}

	/** Returns 1 when the module is ready. */
	public int InitModule(String parameter) {
		return 1;
	}

	public byte[] encryptData(byte[] in, int len, int mode, byte[] key, int keySize) {
		return run(true, in, len, key, keySize);
	}

	public byte[] decryptData(byte[] in, int len, int mode, byte[] key, int keySize) {
		return run(false, in, len, key, keySize);
	}

	public byte[] GenerateSeedKey() {
		return getRandom(16);
	}

	public byte[] getRandom(int size) {
		byte[] out = new byte[size];
		random.nextBytes(out);
		return out;
	}

	private static byte[] run(boolean encrypt, byte[] in, int len, byte[] key, int keySize) {
		byte[] k = new byte[keySize];
		System.arraycopy(key, 0, k, 0, Math.min(key.length, keySize));
		BlockCipher2 cipher = new BlockCipher2();
		cipher.setKey(k);
		byte[] out = new byte[len];
		if (encrypt) {
			cipher.encryptBlocks(new byte[0], in, len, out);
		} else {
			cipher.decryptBlock(new byte[0], in, len, out);
		}
		return out;
	}
}
