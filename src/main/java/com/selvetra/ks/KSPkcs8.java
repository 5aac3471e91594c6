/*
 * Encrypting wraps the key in a PrivateKeyInfo, derives key and IV from a fresh 8-byte salt and
 * writes SEQUENCE { AlgorithmIdentifier { OID, SEQUENCE { salt, count } }, OCTET STRING }.
 * Decrypting walks that structure by hand with KSDer, rebuilds key and IV from the stored salt and
 * count, and hands the plaintext to KSPrivateKeyInfo. Both directions share deriveKeyIv, so keys
 * stored earlier open only while its steps stay as they are.
 */
package com.selvetra.ks;

import java.security.MessageDigest;

/**
 * Password protection of PKCS#8 private keys with pbeWithSHA1AndSEED-CBC: the password and an
 * 8-byte salt are hashed with SHA-1 iteration times; the first 16 bytes of the result are the
 * SEED key and SHA-1 of the last 4 bytes gives the IV. The plain PrivateKeyInfo carries the VID
 * random as its trailing attribute.
 */
public class KSPkcs8 {
	private static final int ITERATIONS = 2048;

	/** EncryptedPrivateKeyInfo DER of derPrivateKey (an RSAPrivateKey) under pwd, with random attached. */
	public byte[] EncryptedPrivateKeyInfo(byte[] derPrivateKey, byte[] pwd, byte[] random) throws KSException {
		if (derPrivateKey == null || pwd == null)
			throw new KSException(KSException.FAIL_PKCS_ETC);
		byte[] plain = new KSPrivateKeyInfo().EncodePrivateKeyInfo(derPrivateKey, random);
		byte[] salt = new KSRand().getRandByte(8);
		byte[][] keyIv = deriveKeyIv(pwd, salt, ITERATIONS);
		byte[] enc = KSUtil.encryptSeed(plain, keyIv[0], keyIv[1]);
		// Handed to removeBytes before the null check, so this happens whether or not encryption
		// worked.
		KSUtil.removeBytes(plain);
		if (enc == null)
			throw new KSException(KSException.FAIL_PKCS_ETC);

		// The count 2048 encodes as 02 02 08 00 after the salt's OCTET STRING.
		byte[] params = concat(KSDer.OCTETSTRING(salt), KSDer.INTEGER(ITERATIONS));
		byte[] algorithm = KSDer.SEQUENCE(concat(KSOid.pbeWithSHA1AndSEED, KSDer.SEQUENCE(params)));
		return KSDer.SEQUENCE(concat(algorithm, KSDer.OCTETSTRING(enc)));
	}

	/** The decrypted key, or null when pwd does not open it; KSException when the data is no encrypted key. */
	public KSPrivateKeyInfo dEncryptedPrivateKeyInfo(byte[] encrypted, byte[] pwd) throws KSException {
		if (encrypted == null || pwd == null)
			throw new KSException(KSException.FAIL_PKCS_DEC_PRIKEY);
		byte[] salt;
		int iterations;
		byte[] enc;
		try {
			int p = KSDer.dSEQUENCE(encrypted, 0).ret;
			p += KSDer.dSEQUENCE(encrypted, p).ret;
			// Matches the whole OID element in place rather than decoding it, then steps over its
			// length.
			if (KSDer.byteCompare(encrypted, p, KSOid.pbeWithSHA1AndSEED, 0, KSOid.pbeWithSHA1AndSEED.length) != 0)
				throw new KSException(KSException.FAIL_PKCS_DEC_PRIKEY);
			p += KSOid.pbeWithSHA1AndSEED.length;
			// Only the header of the parameter SEQUENCE is skipped, so p lands on the salt.
			p += KSDer.dSEQUENCE(encrypted, p).ret;
			KSDerType t = KSDer.dOCTETSTRING(encrypted, p);
			salt = t.dest;
			p += t.ret;
			t = KSDer.dINTEGER(encrypted, p);
			iterations = t.num;
			p += t.ret;
			enc = KSDer.dOCTETSTRING(encrypted, p).dest;
		} catch (Exception e) {
			throw new KSException(KSException.FAIL_PKCS_DEC_PRIKEY);
		}

		byte[][] keyIv = deriveKeyIv(pwd, salt, iterations);
		byte[] plain = KSUtil.decryptSeed(enc, keyIv[0], keyIv[1]);
		// A null from decryptSeed, or plaintext KSPrivateKeyInfo cannot parse, returns null rather
		// than throwing, which keeps a wrong password apart from a malformed key.
		if (plain == null)
			return null;
		try {
			return new KSPrivateKeyInfo(plain);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[][] deriveKeyIv(byte[] pwd, byte[] salt, int iterations) throws KSException {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(pwd);
			sha1.update(salt);
			byte[] dk = sha1.digest();
			// iterations SHA-1 passes in all: the first over pwd and salt, then iterations - 1
			// over the previous 20-byte digest; digest() resets sha1 each time.
			for (int i = 1; i < iterations; i++)
				dk = sha1.digest(dk);
			byte[] key = new byte[16];
			System.arraycopy(dk, 0, key, 0, 16);
			byte[] ivSource = new byte[4];
			// The key is bytes 0 to 15 of the final digest; bytes 16 to 19 are hashed again, and
			// the first 16 bytes of that hash are the IV.
			System.arraycopy(dk, 16, ivSource, 0, 4);
			byte[] iv = new byte[16];
			System.arraycopy(sha1.digest(ivSource), 0, iv, 0, 16);
			return new byte[][] { key, iv };
		} catch (Exception e) {
			throw new KSException(KSException.FAIL_PKCS_ETC);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
