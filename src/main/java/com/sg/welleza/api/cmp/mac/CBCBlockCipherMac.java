/*
 * Wraps BouncyCastle's CBC-MAC over DES, giving the PKI message protection an 8-byte tag and a key
 * length check.
 */
package com.sg.welleza.api.cmp.mac;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CBC-MACs of the PKI message protection.
 */
public class CBCBlockCipherMac {

	/**
	 * DES CBC-MAC (zero IV, zero padding) giving the whole last block, 8 bytes.
	 */
	public static class DES_MAC {
		/**
		 * 64 is the MAC size in bits, so the full 8-byte DES block is output.
		 */
		private final org.bouncycastle.crypto.macs.CBCBlockCipherMac mac =
				new org.bouncycastle.crypto.macs.CBCBlockCipherMac(new DESEngine(), 64);

		/** key: 8 bytes */
		public void init(KeyParameter key) throws InvalidKeyException {
			// A key of any other length, such as 16 bytes, is refused here before it reaches the
			// engine.
			if (key.getKey().length != 8)
				throw new InvalidKeyException("DES key must be 8 bytes");
			mac.init(key);
		}

		public void update(byte[] in) {
			mac.update(in, 0, in.length);
		}

		public int getMacSize() {
			return mac.getMacSize();
		}

		/**
		 * out needs 8 free bytes from outOff; the number of bytes written, 8, is returned.
		 */
		public int doFinal(byte[] out, int outOff) {
			return mac.doFinal(out, outOff);
		}
	}
}
