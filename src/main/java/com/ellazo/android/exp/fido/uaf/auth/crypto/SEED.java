/*
 * Encrypts or decrypts a whole message with SEED in one doFinal call, using the key, opMode and
 * mode set through the Cipher base class. Encryption pads the input first and decryption unpads
 * the output last. Every call builds a new engine, so no chaining state carries over from one call
 * to the next.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto;

import com.ellazo.android.exp.fido.uaf.auth.crypto.sign.AlgorithmException;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 블록 암호 (spongycastle SEEDEngine). CBC 모드의 IV는 0, 패딩은 Cipher.padData/unpadData.
 */
public class SEED extends Cipher {

	public SEED() {
		blockSize = 16;
		algorithmName = "SEED";
	}

	@Override
	public byte[] doFinal(byte[] data) throws AlgorithmException {
		// SEED takes only a 128-bit (16-byte) key.
		if (key == null || key.length != 16) {
			throw new AlgorithmException("Invalid SEED key");
		}
		boolean encrypt = opMode == ENCRYPT_MODE;
		byte[] in = encrypt ? padData(data) : data;
		// Decryption input must already be a whole number of 16-byte blocks.
		if (in.length % blockSize != 0) {
			throw new AlgorithmException("Invalid data length");
		}
		BlockCipher engine;
		// Any mode value other than ECBmode runs as CBC.
		if (mode == ECBmode) {
			engine = new SEEDEngine();
			engine.init(encrypt, new KeyParameter(key));
		} else {
			engine = new CBCBlockCipher(new SEEDEngine());
			engine.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[blockSize]));
		}
		byte[] out = new byte[in.length];
		for (int off = 0; off < in.length; off += blockSize) {
			engine.processBlock(in, off, out, off);
		}
		return encrypt ? out : unpadData(out);
	}
}
