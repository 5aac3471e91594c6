/*
 * Keeps one process-wide status and failure message in volatile fields that every facade call
 * reads. ensurePowerUp moves the status from NOT_TESTED through POWER_UP_TEST_PROCESSING to
 * GENERAL_MODE, or to ON_ERROR, running selfTest while holding LOCK. The self-test builds Ciphers
 * through the same facade, so the testing thread must pass its own checks. No code in this class
 * moves the status out of ON_ERROR, so a failed test or conditional test is permanent.
 */
package dorlato.xcrypto;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * State of the module. The first use runs the power-up self-tests (known-answer tests of the
 * digests, the HMAC and the block ciphers) while holding {@link #LOCK}; the module then works in
 * GENERAL_MODE, or stays ON_ERROR when a test fails. The conditional tests (a new key pair that
 * fails its sign/verify check, a generator that repeats a block) also put it ON_ERROR.
 */
public final class CryptoContext {

	/**
	 * Held for the whole self-test. Cipher and ensurePowerUp use Thread.holdsLock on it to
	 * recognise the testing thread.
	 */
	public static final Object LOCK = new Object();

	public static final int NOT_TESTED = 0;
	public static final int POWER_UP_TEST_PROCESSING = 2;
	public static final int GENERAL_MODE = 4;
	public static final int APPROVED_MODE = 5;
	public static final int ON_ERROR = 9;

	private static final CryptoContext INSTANCE = new CryptoContext();

	private volatile int status = NOT_TESTED;
	private volatile String message = "";

	private CryptoContext() {
	}

	public static CryptoContext getInstance() {
		return INSTANCE;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Runs the power-up tests once. Other threads wait for them; the testing thread itself (which
	 * holds LOCK) passes through.
	 */
	public void ensurePowerUp() {
		// Once the status has left NOT_TESTED and no test is running, no lock is taken. Another
		// thread that sees POWER_UP_TEST_PROCESSING blocks on LOCK until the test ends. The
		// testing thread skips this block, so its nested calls do not recurse.
		if (status == NOT_TESTED || (status == POWER_UP_TEST_PROCESSING && !Thread.holdsLock(LOCK))) {
			synchronized (LOCK) {
				// Checked again under the lock: a thread that waited finds the test finished and
				// returns without repeating it.
				if (status != NOT_TESTED)
					return;
				status = POWER_UP_TEST_PROCESSING;
				try {
					selfTest();
					status = GENERAL_MODE;
				} catch (Throwable t) {
					fail("power-up self-test failed: " + t);
				}
			}
		}
	}

	private void fail(String reason) {
		// The message is written before the status, so a thread that reads ON_ERROR also sees the
		// reason through the volatile ordering.
		message = reason;
		status = ON_ERROR;
	}

	private static byte[] hex(String s) {
		// Expects an even-length hex string, two characters per byte.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static void check(String name, byte[] expected, byte[] actual) {
		if (!Arrays.equals(expected, actual))
			throw new IllegalStateException(name + " known-answer test failed");
	}

	private static void selfTest() throws Exception {
		byte[] abc = "abc".getBytes("US-ASCII");
		check("SHA-1", hex("a9993e364706816aba3e25717850c26c9cd0d89d"), MessageDigest.getInstance("SHA-1").digest(abc));
		check("SHA-256", hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
				MessageDigest.getInstance("SHA-256").digest(abc));
		check("HAS-160", hex("975e810488cf2a3d49838478124afce4b1c78804"), MessageDigest.getInstance("HAS-160").digest(abc));

		// RFC 2202 test case 2
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("Jefe".getBytes("US-ASCII"), "HmacSHA1"));
		check("HmacSHA1", hex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"),
				mac.doFinal("what do ya want for nothing?".getBytes("US-ASCII")));

		// SEED: RFC 4269 appendix B; ARIA-128: RFC 5794 appendix A.1
		Cipher seed = Cipher.getInstance("SEED");
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SEED"));
		check("SEED", hex("5ebac6e0054e166819aff1cc6d346cdb"), seed.doFinal(hex("009e604a6e419cd6a010ed980eea3d8a")));
		Cipher aria = Cipher.getInstance("ARIA");
		aria.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "ARIA"));
		check("ARIA", hex("d718fbd6ab644c739da95f3be6451778"), aria.doFinal(hex("00112233445566778899aabbccddeeff")));
	}

	/** The result of a new key pair's sign/verify check; a failure puts the module ON_ERROR. */
	public boolean conditionalKeyPairTest(boolean result) {
		// Returns its argument, so callers can use the test inline.
		if (!result)
			fail("conditional key pair test failed");
		return result;
	}

	/** Whether a generator's new block differs from its previous one; a repeat puts the module ON_ERROR. */
	public boolean conditionalRNGTest(byte[] previous, byte[] next) {
		// Equal blocks set the module ON_ERROR and return false, and HashBlockPrng then throws.
		if (Arrays.equals(previous, next)) {
			fail("continuous random number generator test failed");
			return false;
		}
		return true;
	}
}
