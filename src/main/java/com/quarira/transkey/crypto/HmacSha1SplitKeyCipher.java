/*
 * Pins the MAC algorithm of the split-key cipher to HmacSHA1, inheriting its single-derivation key
 * split and state handling unchanged.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CipherState;

public class HmacSha1SplitKeyCipher extends SplitKeyCipher {
	@Override
	protected String getMacAlgorithm() {
		return "HmacSHA1";
	}

	@Override
	public KeyedCipherBase newInstance() {
		return new HmacSha1SplitKeyCipher();
	}

	@Override
	public String getAlgorithmName() {
		return CipherState.decode("");
	}
}
