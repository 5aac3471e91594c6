/*
 * Checks the dorlato.xcrypto classes MessageDigest, Mac, Signature, Cipher and PRNG. These are the
 * package's own classes, not the java.security ones, and they are tested against known answers,
 * the JDK's providers and spongycastle. One 1024-bit RSA pair is made once for the signature and
 * OAEP tests. The last two tests cover CryptoContext: a lookup leaves it in GENERAL_MODE, and a
 * repeated random block puts a separately loaded copy of the module into ON_ERROR, after which
 * that copy refuses to work.
 */
package dorlato.xcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.digests.MD4Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

import dorlato.jce.provider.key.EnhancedRawSecretKey;

public class XcryptoTest {

	/**
	 * Made by the JDK and shared by all tests, so the xcrypto RSA classes must accept JDK keys.
	 */
	private static KeyPair rsa;

	@BeforeClass
	public static void setUp() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		rsa = kpg.generateKeyPair();
	}

	private static byte[] hex(String s) {
		// Two hex digits make one byte, so "0aff" gives {10, -1}. A lone last digit is ignored,
		// and a non-hex digit throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void digestsGiveKnownValues() throws Exception {
		// Each row is an algorithm and its expected digest of the three bytes "abc", which are fed
		// below as "ab" and then 'c'.
		String[][] cases = {
				{ "SHA-1", "a9993e364706816aba3e25717850c26c9cd0d89d" },
				{ "SHA-256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" },
				{ "SHA-384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7" },
				{ "SHA-512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f" },
				{ "HAS-160", "975e810488cf2a3d49838478124afce4b1c78804" },
				{ "MD2", "da853b0d3f88d99b30283a69e6ded6bb" },
				{ "MD4", "a448017aaf21d8525fc10ae87aa6729d" },
				{ "MD5", "900150983cd24fb0d6963f7d28e17f72" } };
		for (int i = 0; i < cases.length; i++) {
			MessageDigest md = MessageDigest.getInstance(cases[i][0]);
			// getAlgorithm must return the requested name unchanged.
			assertEquals(cases[i][0], md.getAlgorithm());
			md.update("ab".getBytes());
			// The clone is taken after "ab", so it must carry that state and give the same digest
			// once "c" is added.
			MessageDigest copy = (MessageDigest) md.clone();
			md.update((byte) 'c');
			assertArrayEquals(cases[i][0], hex(cases[i][1]), md.digest());
			assertArrayEquals(cases[i][0] + " clone", hex(cases[i][1]), copy.digest("c".getBytes()));
		}
		// a message over several blocks, against another MD4
		byte[] long1 = new byte[1000];
		MD4Digest md4 = new MD4Digest();
		// 1000 zero bytes span more than fifteen of MD4's 64-byte blocks.
		md4.update(long1, 0, long1.length);
		byte[] expected = new byte[16];
		md4.doFinal(expected, 0);
		assertArrayEquals(expected, MessageDigest.getInstance("MD4").digest(long1));
	}

	@Test
	public void macsGiveKnownValues() throws Exception {
		// RFC 2202 / RFC 4231 test case 2
		byte[] msg = "what do ya want for nothing?".getBytes();
		String[][] cases = {
				{ "HmacSHA1", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79" },
				{ "HmacMD5", "750c783e6ab0b503eaa86e310a5db738" },
				{ "HmacSHA256", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843" },
				{ "HmacSHA384", "af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e8e2240ca5e69e2c78b3239ecfab21649" },
				{ "HmacSHA512", "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737" } };
		for (int i = 0; i < cases.length; i++) {
			Mac mac = Mac.getInstance(cases[i][0]);
			// Every case uses the key "Jefe" and the message above.
			mac.init(new SecretKeySpec("Jefe".getBytes(), cases[i][0]));
			assertArrayEquals(cases[i][0], hex(cases[i][1]), mac.doFinal(msg));
			// A second doFinal must give the same MAC, so doFinal leaves the MAC ready for reuse
			// with the same key.
			assertArrayEquals(cases[i][0] + " again", hex(cases[i][1]), mac.doFinal(msg));
		}
		String[] others = { "HmacMD2", "HmacMD4", "HmacHAS160" };
		for (int i = 0; i < others.length; i++) {
			Mac mac = Mac.getInstance(others[i]);
			mac.init(new SecretKeySpec("Jefe".getBytes(), others[i]));
			// These have no expected values; only the output length is checked against
			// getMacLength.
			assertEquals(others[i], mac.getMacLength(), mac.doFinal(msg).length);
		}
		HMac md4 = new HMac(new MD4Digest());
		md4.init(new KeyParameter(new byte[100])); // a key longer than the block is hashed first
		md4.update(msg, 0, msg.length);
		byte[] expected = new byte[16];
		md4.doFinal(expected, 0);
		// Compared with spongycastle's HMac over MD4 using the same 100 zero bytes as the key.
		Mac mac = Mac.getInstance("Hmac_MD4");
		mac.init(new SecretKeySpec(new byte[100], "HmacMD4"));
		assertArrayEquals(expected, mac.doFinal(msg));
	}

	/** A MAC re-initialised with a key longer than its block gives the standard MAC. */
	@Test
	public void macReinitialisedWithALongKey() throws Exception {
		byte[] msg = "what do ya want for nothing?".getBytes();
		byte[] longKey = new byte[100];
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("Jefe".getBytes(), "HmacSHA256"));
		// A MAC is computed under the short key first, so anything left from it must not change
		// the MAC under the long key.
		mac.doFinal(msg);
		mac.init(new SecretKeySpec(longKey, "HmacSHA256"));
		javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA256");
		jdk.init(new SecretKeySpec(longKey, "HmacSHA256"));
		// The JDK's HmacSHA256 with the same long key gives the expected value.
		assertArrayEquals(jdk.doFinal(msg), mac.doFinal(msg));
	}

	@Test
	public void rsaSignaturesSignAndVerify() throws Exception {
		// The last name is the PSS scheme; the JDK knows the others by the same names.
		String[] names = { "MD5withRSA", "SHA1withRSA", "SHA256withRSA", "SHA1withRSAandMGF1" };
		for (int i = 0; i < names.length; i++) {
			Signature s = Signature.getInstance(names[i]);
			s.initSign(rsa.getPrivate());
			s.update("message".getBytes());
			byte[] sig = s.sign();
			s.initVerify(rsa.getPublic());
			s.update("message".getBytes());
			assertTrue(names[i], s.verify(sig));
			// A new initVerify starts the check on the altered message.
			s.initVerify(rsa.getPublic());
			s.update("messagf".getBytes());
			assertFalse(names[i] + " tampered", s.verify(sig));

			java.security.Signature jdk = java.security.Signature.getInstance(i == 3 ? "RSASSA-PSS" : names[i]);
			if (i == 3)
				jdk.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1));
			jdk.initVerify(rsa.getPublic());
			jdk.update("message".getBytes());
			assertTrue(names[i] + " standard", jdk.verify(sig));
		}
	}

	@Test
	public void prngsGenerate() {
		String[] names = { "DSA-RNG-SHA1", "DSA-RNG-ARIA", "DSA-RNG-SEED", "KCDSA-RNG-HAS160" };
		for (int i = 0; i < names.length; i++) {
			PRNG prng = PRNG.getPRNGInstance(names[i]);
			byte[] a = new byte[45];
			byte[] b = new byte[45];
			prng.nextBytes(a);
			prng.nextBytes(b);
			// Only a sanity check, not a statistical test: the two outputs must differ, and the
			// first must not be all zero.
			assertFalse(names[i], java.util.Arrays.equals(a, b));
			assertFalse(names[i], java.util.Arrays.equals(a, new byte[45]));
		}
	}

	@Test
	public void dsaRngSha1KnownAnswer() {
		// FIPS 186-2 change notice 1, appendix 3.3 example: w0 and w1 for this XKEY
		PRNG prng = PRNG.getPRNGInstance("DSA-RNG-SHA1");
		// Outside KAT mode, a seed key chosen by the caller is refused with a RuntimeException.
		try {
			prng.setSeedKey(new byte[20]);
			fail("seed key accepted outside KAT mode");
		} catch (RuntimeException expected) {
		}
		prng.setKATTestMode(true);
		// With KAT mode on, this fixed 20-byte XKEY makes the output repeatable.
		prng.setSeedKey(hex("bd029bbe7f51960bcf9edb2b61f06f0feb5a38b6"));
		byte[] w = new byte[40];
		// 40 bytes are two 20-byte outputs, compared with the expected pair joined below.
		prng.nextBytes(w);
		assertArrayEquals(hex("2070b3223dba372fde1c0ffc7b2e3b498b260614" + "3c6c18bacb0f6c55babb13788e20d737a3275116"), w);
	}

	@Test
	public void blockCiphersRoundTrip() throws Exception {
		// Each algorithm appears twice: once in ECB with PKCS5 padding and once in CTR with no
		// padding.
		String[] names = { "SEED/ECB/PKCS5Padding", "ARIA/ECB/PKCS5Padding", "DESede/ECB/PKCS5Padding", "RC2/ECB/PKCS5Padding",
				"SEED/CTR", "ARIA/CTR", "DESede/CTR", "RC2/CTR" };
		byte[] plain = "0123456789abcdefghijklmnopqrstuvwxyz!".getBytes();
		for (int i = 0; i < names.length; i++) {
			String alg = names[i].substring(0, names[i].indexOf('/'));
			// DESede takes a 24-byte key; the others take 16 bytes.
			byte[] raw = new byte[alg.equals("DESede") ? 24 : 16];
			for (int j = 0; j < raw.length; j++)
				raw[j] = (byte) (7 * j + 1);
			Key key = new SecretKeySpec(raw, alg);
			// CTR needs an IV one block long: 8 bytes for DESede and RC2, 16 for SEED and ARIA.
			// ECB gets none.
			IvParameterSpec iv = names[i].endsWith("CTR") ? new IvParameterSpec(new byte[alg.equals("DESede") || alg.equals("RC2") ? 8 : 16]) : null;
			Cipher enc = Cipher.getInstance(names[i]);
			enc.init(Cipher.ENCRYPT_MODE, key, iv);
			// The 37-byte text goes in as 10 bytes and then 27, so data held back between update
			// and doFinal must be handled.
			byte[] head = enc.update(java.util.Arrays.copyOf(plain, 10));
			byte[] tail = enc.doFinal(java.util.Arrays.copyOfRange(plain, 10, plain.length));
			byte[] ct = new byte[head.length + tail.length];
			System.arraycopy(head, 0, ct, 0, head.length);
			System.arraycopy(tail, 0, ct, head.length, tail.length);
			Cipher dec = Cipher.getInstance(names[i]);
			dec.init(Cipher.DECRYPT_MODE, key, iv);
			// Decryption gets the whole ciphertext in one doFinal.
			assertArrayEquals(names[i], plain, dec.doFinal(ct));

			if (alg.equals("DESede") || alg.equals("RC2")) {
				// The JDK name needs "/NoPadding" for CTR; the ECB names are used as they are.
				javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance(names[i].endsWith("CTR") ? names[i] + "/NoPadding" : names[i]);
				jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, alg), iv);
				// The ciphertext must match the JDK's for the same key and IV.
				assertArrayEquals(names[i] + " standard", jdk.doFinal(plain), ct);
			}
		}
	}

	@Test
	public void blockCipherRefusesBadPadding() throws Exception {
		Cipher enc = Cipher.getInstance("SEED/ECB/PKCS5Padding");
		enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SEED"));
		byte[] ct = enc.doFinal("secret".getBytes());
		Cipher dec = Cipher.getInstance("SEED/ECB/PKCS5Padding");
		dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex("0156d6dfddd44cb66065d89a7e246919"), "SEED"));
		try {
			// Decrypting with a different key must end in a padding error, reported as
			// BadPaddingException.
			dec.doFinal(ct);
			fail("wrong key accepted");
		} catch (BadPaddingException expected) {
		}
		try {
			// Asking for padding with CTR is refused in getInstance itself, with
			// IllegalArgumentException.
			Cipher.getInstance("SEED/CTR/PKCS5Padding");
			fail("padding accepted for the counter mode");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void rsaOaepEncryptsAndWrapsKeys() throws Exception {
		// Plain "RSA" must be OAEP with SHA-1 and MGF1: the JDK decrypts its output, and it
		// decrypts the JDK's.
		Cipher enc = Cipher.getInstance("RSA");
		enc.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		byte[] ct = enc.doFinal("to the jdk".getBytes());
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertEquals("to the jdk", new String(jdk.doFinal(ct)));
		// The same JDK cipher is re-initialised to encrypt the reply.
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, rsa.getPublic());
		Cipher dec = Cipher.getInstance("RSA");
		dec.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertEquals("from the jdk", new String(dec.doFinal(jdk.doFinal("from the jdk".getBytes()))));

		Cipher wrap = Cipher.getInstance("RSA");
		wrap.init(Cipher.WRAP_MODE, rsa.getPublic());
		// A SEED key is wrapped, then unwrapped as a secret key named "SEED".
		byte[] wrapped = wrap.wrap(new EnhancedRawSecretKey("SEED", hex("00112233445566778899aabbccddeeff")));
		Cipher unwrap = Cipher.getInstance("RSA");
		unwrap.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
		Key key = unwrap.unwrap(wrapped, "SEED", Cipher.SECRET_KEY);
		Cipher seed = Cipher.getInstance("SEED");
		seed.init(Cipher.ENCRYPT_MODE, key);
		Cipher plainSeed = Cipher.getInstance("SEED");
		plainSeed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "SEED"));
		// The unwrapped key must encrypt a block exactly as the original bytes do, which shows the
		// key bytes survived.
		assertArrayEquals(plainSeed.doFinal(new byte[16]), seed.doFinal(new byte[16]));

		// One bit of the earlier ciphertext is flipped. The failure is reported as
		// IllegalArgumentException, not BadPaddingException.
		ct[3] ^= 1;
		dec.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		try {
			dec.doFinal(ct);
			fail("tampered OAEP block accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** A failed decryption leaves the cipher usable for the next message. */
	@Test
	public void rsaOaepDecryptsAfterAFailure() throws Exception {
		Cipher enc = Cipher.getInstance("RSA");
		enc.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		byte[] ct = enc.doFinal("again".getBytes());
		byte[] bad = ct.clone();
		bad[3] ^= 1;
		Cipher dec = Cipher.getInstance("RSA");
		dec.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		try {
			dec.doFinal(bad);
			fail("tampered OAEP block accepted");
		} catch (IllegalArgumentException expected) {
		}
		// The same cipher, with no re-initialisation, decrypts the intact ciphertext after the
		// failure.
		assertEquals("again", new String(dec.doFinal(ct)));
	}

	@Test
	public void selfTestsPutTheModuleInGeneralMode() {
		MessageDigest.getInstance("SHA-1");
		// A single algorithm lookup is enough for the shared CryptoContext to report GENERAL_MODE.
		assertEquals(CryptoContext.GENERAL_MODE, CryptoContext.getInstance().getStatus());
		// Two different blocks pass the repeated-output check.
		assertTrue(CryptoContext.getInstance().conditionalRNGTest(new byte[] { 1 }, new byte[] { 2 }));
	}

	@Test
	public void repeatedRandomBlockStopsTheModule() throws Exception {
		// a fresh copy of the module, so that this one stays usable
		URL classes = CryptoContext.class.getProtectionDomain().getCodeSource().getLocation();
		// The new loader needs the module's own classes, HAS160's and spongycastle's to load
		// CryptoContext.
		URL spongy = org.spongycastle.crypto.Digest.class.getProtectionDomain().getCodeSource().getLocation();
		URL has160 = zenvetia.core.provider.md.HAS160.class.getProtectionDomain().getCodeSource().getLocation();
		// The null parent keeps these classes apart from the copies the other tests use. Their
		// static state, including the error set here, is therefore separate.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes, has160, spongy }, null)) {
			Class<?> context = loader.loadClass(CryptoContext.class.getName());
			Object instance = context.getMethod("getInstance").invoke(null);
			context.getMethod("ensurePowerUp").invoke(instance);
			// Two identical 20-byte blocks fail the check, which returns false.
			assertEquals(false, context.getMethod("conditionalRNGTest", byte[].class, byte[].class)
					.invoke(instance, new byte[20], new byte[20]));
			assertEquals(CryptoContext.ON_ERROR, context.getMethod("getStatus").invoke(instance));
			try {
				// Reflection wraps the thrown exception in InvocationTargetException.
				loader.loadClass(MessageDigest.class.getName()).getMethod("getInstance", String.class).invoke(null, "SHA-1");
				fail("module used after an error");
			} catch (InvocationTargetException expected) {
				// Class names are compared because the exception class comes from the other
				// loader, so it is not the same CryptoContextException class this test sees.
				assertEquals(CryptoContextException.class.getName(), expected.getCause().getClass().getName());
			}
		}
	}
}
