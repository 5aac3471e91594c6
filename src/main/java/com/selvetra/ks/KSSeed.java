/*
 * Runs Spongy Castle's SEED engine in CBC mode through a BufferedBlockCipher built anew on each
 * call, so KSSeed holds no state. Inputs are checked in the order data, key, iv, block size, each
 * with its own error code.
 */
package com.selvetra.ks;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/** SEED in CBC mode without padding: data must be whole 16-byte blocks, key and iv 16 bytes. */
public final class KSSeed {

	public byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) throws KSException {
		return process(true, data, key, iv);
	}

	public byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) throws KSException {
		return process(false, data, key, iv);
	}

	private static byte[] process(boolean encrypt, byte[] data, byte[] key, byte[] iv) throws KSException {
		if (data == null)
			throw new KSException(KSException.CRYPTO_PLAINTEXT_IS_NULL);
		if (key == null || key.length != 16)
			throw new KSException(KSException.CRYPTO_KEY_IS_NULL);
		if (iv == null || iv.length != 16)
			throw new KSException(KSException.CRYPTO_IV_IS_NULL);
		// No padding is added or removed, so callers must pad; a zero-length array passes and
		// gives an empty result.
		if (data.length % 16 != 0)
			throw new KSException(KSException.CRYPTO_BLOCKSIZE_IS_INVALID);
		try {
			BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] out = new byte[data.length];
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			// processBytes may hold back the last block; doFinal writes it at n, and out is filled
			// exactly because the data is whole blocks.
			cipher.doFinal(out, n);
			return out;
		} catch (Exception e) {
			throw new KSException(encrypt ? KSException.CRYPTO_ENCRYPTING_IS_FAILED : KSException.CRYPTO_DECRYPTING_IS_FAILED);
		}
	}
}
