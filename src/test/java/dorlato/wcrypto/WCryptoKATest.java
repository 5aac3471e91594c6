package dorlato.wcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.x509.X509V3CertificateGenerator;

@RunWith(RobolectricTestRunner.class)
public class WCryptoKATest {

	private KeyPair pair;
	private String certBase64;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		pair = kpg.generateKeyPair();
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(BigInteger.TEN);
		cg.setIssuerDN(new X500Principal("CN=keypad server"));
		cg.setSubjectDN(new X500Principal("CN=keypad server"));
		cg.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		cg.setPublicKey(pair.getPublic());
		cg.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate cert = cg.generate(pair.getPrivate());
		certBase64 = Base64.getMimeEncoder().encodeToString(cert.getEncoded());

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cert", exchange -> {
			byte[] body = certBase64.getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The data inside a "WSKIT_ENCC|rsa(nonce)|aes(data)" envelope. */
	private static byte[] open(String envelope, PrivateKey key) throws Exception {
		String[] parts = envelope.split("\\|");
		assertEquals("WSKIT_ENCC", parts[0]);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] both = MessageDigest.getInstance("SHA-256").digest(rsa.doFinal(Base642.decode(parts[1])));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(both, 0, 16, "AES"), new IvParameterSpec(both, 16, 16));
		return aes.doFinal(Base642.decode(parts[2]));
	}

	@Test
	public void downloadsTheCertificateAndEncrypts() throws Exception {
		final String[] keyString = new String[1];
		WCryptoKA.getInstance().download_cert("http://127.0.0.1:" + server.getAddress().getPort() + "/cert",
				new WCryptoKA.KeyCallBackListener() {
					public void onCallBack(String s) {
						keyString[0] = s;
					}
				});
		for (int i = 0; i < 500 && keyString[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		assertEquals(pub.getModulus(), new BigInteger(keyString[0].split("\\|")[0], 16));
		assertEquals(pub.getPublicExponent(), new BigInteger(keyString[0].split("\\|")[1], 16));

		byte[] secret = "1234-5678".getBytes();
		String envelope = WCryptoKA.getInstance().encrypt(secret);
		assertArrayEquals("1234-5678".getBytes(), open(envelope, pair.getPrivate()));
		assertArrayEquals("the caller's copy is wiped", new byte[9], secret);
	}

	@Test
	public void encryptsForAGivenKeyOrCertificate() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		String keyString = pub.getModulus().toString(16) + "|" + pub.getPublicExponent().toString(16);
		assertArrayEquals("pin".getBytes(), open(WCryptoKA.getInstance().encrypt("pin".getBytes(), keyString), pair.getPrivate()));
		assertArrayEquals("card".getBytes(), open(WCryptoKA.getInstance().encryptEx("card".getBytes(), certBase64), pair.getPrivate()));
		assertTrue(WCryptoKA.getInstance().encrypt(null, keyString).isEmpty());
	}
}
