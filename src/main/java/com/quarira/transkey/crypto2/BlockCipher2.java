/*
 * Holds one 16-byte key set by setKey and runs each encrypt or decrypt as a fresh CBC pass, so no
 * chaining state carries from one call to the next; the static process needs no instance.
 */
package com.quarira.transkey.crypto2;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.modes.CFBBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * SEED block cipher (128-bit key, 16-byte blocks) in CBC mode; spongycastle's SEEDEngine does the work.
 * The key is the first 16 bytes of the key given; an IV shorter than a block is filled up with zeros.
 */
public class BlockCipher2 {
	public static final int BLOCK_SIZE = 16;

	private byte[] key = new byte[BLOCK_SIZE];

	public void setKey(byte[] key) {
		this.key = fit(key);
	}

	public void encryptBlock(byte[] iv, byte[] in, int len, byte[] out) {
		run(true, iv, in, len, out);
	}

	public void decryptBlock(byte[] iv, byte[] in, int len, byte[] out) {
		run(false, iv, in, len, out);
	}

	public void encryptBlocks(byte[] iv, byte[] in, int len, byte[] out) {
		run(true, iv, in, len, out);
	}

	/** Encrypts len bytes of data in place with SEED in CFB mode, so any length works. */
	public static void process(byte[] data, byte[] key, byte[] iv, int len) {
		// An 8-bit segment makes each processBlock call consume and produce one byte, so len need
		// not be a multiple of 16.
		BlockCipher cfb = new CFBBlockCipher(new SEEDEngine(), 8);
		cfb.init(true, new ParametersWithIV(new KeyParameter(fit(key)), fit(iv)));
		byte[] out = new byte[1];
		// Byte i is read before it is overwritten, so the cipher text replaces the plain text in
		// data.
		for (int i = 0; i < len; i++) {
			cfb.processBlock(data, i, out, 0);
			data[i] = out[0];
		}
	}

	private void run(boolean encrypt, byte[] iv, byte[] in, int len, byte[] out) {
		BlockCipher cbc = new CBCBlockCipher(new SEEDEngine());
		cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key), fit(iv)));
		// Only whole blocks are processed: for len 40, blocks at 0 and 16 go to out at the same
		// offsets and its last 8 bytes are left as they were; a len below 16 writes nothing.
		for (int off = 0; off + BLOCK_SIZE <= len; off += BLOCK_SIZE) {
			cbc.processBlock(in, off, out, off);
		}
	}

	/**
	 * Copies at most 16 bytes into a new array, so a 24-byte value is cut to its first 16 and a
	 * shorter or null value leaves the rest zero; the caller's array is never kept.
	 */
	private static byte[] fit(byte[] value) {
		byte[] fitted = new byte[BLOCK_SIZE];
		if (value != null) {
			System.arraycopy(value, 0, fitted, 0, Math.min(value.length, BLOCK_SIZE));
		}
		return fitted;
	}
}
