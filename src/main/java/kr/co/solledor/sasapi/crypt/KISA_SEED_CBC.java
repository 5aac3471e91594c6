/*
 * Both directions share one routine, which builds a fresh spongycastle SEED-CBC cipher with
 * padding on each call, so no state is kept between calls.
 */
package kr.co.solledor.sasapi.crypt;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * SEED (KISA) in CBC mode with PKCS#5 padding; 16-byte key and IV. Returns null when the data
 * cannot be decrypted.
 */
public final class KISA_SEED_CBC {
	private KISA_SEED_CBC() {
	}

	public static byte[] SEED_CBC_Encrypt(byte[] key, byte[] iv, byte[] data, int offset, int length) {
		return run(true, key, iv, data, offset, length);
	}

	public static byte[] SEED_CBC_Decrypt(byte[] key, byte[] iv, byte[] data, int offset, int length) {
		return run(false, key, iv, data, offset, length);
	}

	private static byte[] run(boolean encrypt, byte[] key, byte[] iv, byte[] data, int offset, int length) {
		try {
			BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
			// getOutputSize is an upper bound. Encrypting 16 bytes gives 32, since padding always
			// adds 1 to 16 bytes, and decrypting leaves room that the padding removal does not
			// fill.
			byte[] out = new byte[cipher.getOutputSize(length)];
			int n = cipher.processBytes(data, offset, length, out, 0);
			n += cipher.doFinal(out, n);
			// Trimmed to the bytes actually written, which drops the removed padding after
			// decryption.
			return java.util.Arrays.copyOf(out, n);
		} catch (Exception e) {
			return null;
		}
	}
}
