/*
 * Derives key bytes from a password and salt with the Spongy Castle PKCS#5 scheme 2 generator over
 * SHA-1; KSHsaNet asks it for 32 bytes.
 */
package com.selvetra.ks;

import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/** PKCS#5 v2 key derivation (PBKDF2 with HMAC-SHA1). */
public final class KSPkcs5 {

	public byte[] PBKDF2(byte[] password, byte[] salt, int iterations, int keyLength) throws KSException {
		if (password == null || salt == null || iterations < 1 || keyLength < 1)
			throw new KSException(KSException.CRYPTO_KEY_IS_NULL);
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
		gen.init(password, salt, iterations);
		// The generator takes a size in bits, hence keyLength * 8; 32 bytes means 256 bits, two
		// 20-byte SHA-1 blocks cut to 32.
		return ((KeyParameter) gen.generateDerivedParameters(keyLength * 8)).getKey();
	}
}
