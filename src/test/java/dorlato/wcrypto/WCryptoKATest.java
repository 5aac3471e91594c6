/*
 * Exercises WCryptoKA against a KeypadServer. The key is either downloaded from the server's /cert
 * address or given as a key string or a Base64 certificate. Every envelope WCryptoKA produces must
 * open on the server back to the original bytes. A new server is made before each test and stopped
 * after it.
 */
package dorlato.wcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dorlato.wcrypto.standin.KeypadServer;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WCryptoKATest {

	private KeypadServer server;

	@Before
	public void setUp() throws Exception {
		server = new KeypadServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadsTheCertificateAndEncrypts() throws Exception {
		final String[] keyString = new String[1];
		WCryptoKA.getInstance().download_cert(server.base() + "/cert",
				new WCryptoKA.KeyCallBackListener() {
					public void onCallBack(String s) {
						keyString[0] = s;
					}
				});
		// Runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds. If the
		// callback never fires, keyString[0] stays null and the split below throws.
		for (int i = 0; i < 500 && keyString[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		RSAPublicKey pub = (RSAPublicKey) server.certificate().getPublicKey();
		// The callback string is the hex modulus, a "|" and the hex exponent. The pipe is escaped
		// because split takes a regular expression.
		assertEquals(pub.getModulus(), new BigInteger(keyString[0].split("\\|")[0], 16));
		assertEquals(pub.getPublicExponent(), new BigInteger(keyString[0].split("\\|")[1], 16));

		byte[] secret = "1234-5678".getBytes();
		// The one-argument encrypt uses the key downloaded above.
		String envelope = WCryptoKA.getInstance().encrypt(secret);
		assertArrayEquals("1234-5678".getBytes(), server.open(envelope));
		// Nine zero bytes, the length of "1234-5678": encrypt overwrites the caller's input array.
		assertArrayEquals("the caller's copy is wiped", new byte[9], secret);
	}

	@Test
	public void encryptsForAGivenKeyOrCertificate() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) server.certificate().getPublicKey();
		// Builds the same "modulus|exponent" hex string by hand.
		String keyString = pub.getModulus().toString(16) + "|" + pub.getPublicExponent().toString(16);
		String certBase64 = Base64.getMimeEncoder().encodeToString(server.certificate().getEncoded());
		assertArrayEquals("pin".getBytes(), server.open(WCryptoKA.getInstance().encrypt("pin".getBytes(), keyString)));
		assertArrayEquals("card".getBytes(), server.open(WCryptoKA.getInstance().encryptEx("card".getBytes(), certBase64)));
		// Null data gives an empty string rather than an exception.
		assertTrue(WCryptoKA.getInstance().encrypt(null, keyString).isEmpty());
	}
}
