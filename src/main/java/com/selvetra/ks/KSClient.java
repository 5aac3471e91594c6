/*
 * Holds one session's state across calls, so the order matters: keyInit must run before keyFinal,
 * and keyFinal must succeed before encrypt or decrypt, both of which otherwise throw
 * KS_FAIL_EXCHANGE_KEY. Each keyInit replaces the key pair, so keyFinal always uses the most
 * recent one. The session key stays until a later keyFinal succeeds.
 */
package com.selvetra.ks;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * The client side of a KS session: keyInit gives an ephemeral P-256 public key (X.509 DER) to
 * send, keyFinal takes the server's and derives a SEED session key from the ECDH secret
 * (the first 16 bytes of its SHA-256). Messages are then a random 16-byte IV followed by
 * SEED-CBC with PKCS#5 padding.
 */
public final class KSClient {
	/** keyFinal's answer when the server sent no key: the caller may run the exchange again. */
	public static final int RETRY = -100;

	private KeyPair keyPair;
	/**
	 * Null until the first successful keyFinal, and used as the flag that a session exists.
	 */
	private byte[] sessionKey;

	public byte[] keyInit() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			keyPair = gen.generateKeyPair();
			return keyPair.getPublic().getEncoded();
		} catch (Exception e) {
			// Failures are checked exceptions wrapped as unchecked, so callers of keyInit see no
			// KSException.
			throw new IllegalStateException(e);
		}
	}

	/** 0 when the session key is set, RETRY for an empty answer, KS_FAIL_EXCHANGE_KEY otherwise. */
	public int keyFinal(byte[] serverKey) {
		// An empty answer returns RETRY before any parsing, and the existing session key is left
		// unchanged.
		if (serverKey == null || serverKey.length == 0)
			return RETRY;
		try {
			PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(serverKey));
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			// If keyInit was never called, keyPair is null and the NullPointerException is caught
			// below as KS_FAIL_EXCHANGE_KEY.
			ka.init(keyPair.getPrivate());
			ka.doPhase(peer, true);
			byte[] secret = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
			sessionKey = new byte[16];
			// Keeps only the first 16 bytes of the 32-byte digest, the size of a SEED key.
			System.arraycopy(secret, 0, sessionKey, 0, 16);
			return 0;
		} catch (Exception e) {
			return KSException.KS_FAIL_EXCHANGE_KEY;
		}
	}

	public byte[] encrypt(byte[] plain) throws KSException {
		if (sessionKey == null)
			throw new KSException(KSException.KS_FAIL_EXCHANGE_KEY);
		// A fresh random IV for every message means that equal plaintexts give different
		// ciphertexts.
		byte[] iv = new KSRand().getRandByte(16);
		byte[] enc = KSUtil.encryptSeed(plain, sessionKey, iv);
		byte[] out = new byte[16 + enc.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(enc, 0, out, 16, enc.length);
		return out;
	}

	public byte[] decrypt(byte[] message) throws KSException {
		if (sessionKey == null)
			throw new KSException(KSException.KS_FAIL_EXCHANGE_KEY);
		// 32 is the minimum length: a 16-byte IV plus at least one 16-byte SEED block, since
		// padding always adds a block.
		if (message == null || message.length < 32)
			throw new KSException(KSException.CRYPTO_DECRYPTING_IS_FAILED);
		byte[] iv = new byte[16];
		byte[] enc = new byte[message.length - 16];
		System.arraycopy(message, 0, iv, 0, 16);
		System.arraycopy(message, 16, enc, 0, enc.length);
		byte[] plain = KSUtil.decryptSeed(enc, sessionKey, iv);
		// decryptSeed signals failure with null, which is turned into CRYPTO_DECRYPTING_IS_FAILED
		// here.
		if (plain == null)
			throw new KSException(KSException.CRYPTO_DECRYPTING_IS_FAILED);
		return plain;
	}
}
