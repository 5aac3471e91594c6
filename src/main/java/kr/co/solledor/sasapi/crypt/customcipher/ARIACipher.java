/*
 * Builds a new spongycastle ARIA cipher on each call from the transformation, key and IV set on
 * the base class.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.ARIAEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * ARIA (spongycastle) in CBC or ECB, with PKCS#5/7 padding or none.
 */
public class ARIACipher extends AbstractCustomCipher {
	public ARIACipher(String transformation) {
		super(transformation);
	}

	private byte[] run(boolean encrypt, byte[] data) {
		try {
			BlockCipher engine = isCbc() ? new CBCBlockCipher(new ARIAEngine()) : new ARIAEngine();
			// Only a transformation ending in NOPADDING, in any case, runs without padding; the
			// data must then be a whole number of 16-byte blocks, or doFinal throws and null is
			// returned.
			BufferedBlockCipher cipher = transformation.toUpperCase().endsWith("NOPADDING")
					? new BufferedBlockCipher(engine) : new PaddedBufferedBlockCipher(engine);
			// The IV is used only in CBC; ECB takes the bare key.
			cipher.init(encrypt, isCbc() ? new ParametersWithIV(new KeyParameter(key), iv) : new KeyParameter(key));
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			// Cut to the bytes actually written, which drops the removed padding on decryption.
			return java.util.Arrays.copyOf(out, n);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return run(true, data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return run(false, data);
	}
}
