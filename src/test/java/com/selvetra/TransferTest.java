package com.selvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selvetra.a.a_2;
import com.selvetra.c.b;
import com.selvetra.c.c;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSClient;
import com.selvetra.ks.KSDer;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.selvetra.ks.KSPkcs5;
import com.selvetra.ks.KSUtil;
import com.selvetra.ks.TestPki;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Job 8: the app's certificate transfers against relays on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/** PKCS#12 (password "relaypass") of the relay whose certificate assets/woori.bks trusts. */
	private static final String RELAY_P12 = "MIIKUgIBAzCCCfwGCSqGSIb3DQEHAaCCCe0EggnpMIIJ5TCCBawGCSqGSIb3DQEHAaCCBZ0EggWZMIIFlTCCBZEGCyqGSIb3DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFIiQ6RhQv5ULAiMwTS3wmffJu7NmAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQx/aSnLOgx6dfjkmCYIzMWgSCBNBuZA2DUTdmEKiTsAiOwz9B+r8kMNWtdh+vEJ+fnSliE4EiOiBvCWusFSNPN3QSNR3HpCel0AQbLqZdofVz+2g/HK82mGa7qO+wpjY8YNLlBF267irdTjXLqQr/GN62dNI5dYgTcqFC+qYcNU63yj90oDwQOY3dYwjRgsg0q+blcrj05wAC1O5U8NuRnTBZ+QCqpjllxdS0ZxLVwAezx0/4mOjaLCl9oSwW8YaPVhsWptJ4kWq0K1lePa8TPTxC/0o+tyfeaniZMPAh8/Rz3nCgL+aUBKtgAEKApIlGv6JfdxZdx7gpddszQKaPaHPUtVgoD0j/oRvWNAVAwJLknmhI/LTx0hYdXdSH6lVL6VAWIQw/ucMTOnVgzOSXFppkWiDLL9eI/tPoNwJL3Jaoye1MFctjITuRfohsiHu+kuXSyGQ59BUSHhcoodJmrT54AdpeZJnuvKF/7Gxy6z4UMuf0YFs7nqIX+ZMEsI9+KPbO/U6GV/B+3Re9S/65RSMPZGAWh4lK51bDB+Pir4aGhd3bwQeyeSvdKkV5WkI/bI/Df69U8tGneE+khF2sxle9u5e95mjjNiGEDlnW358NhQan/YwJ1AKvsgUGHAefa31qcP5DonUcMt9BXVK+r2jb6NF/hg3lf1tXPxSRxvyjGazqRn2mNUcj/xfp7NguzOXbOEaNPCGHX5anx77OtsV/iFmA7oq56kqH7HIjJV7iBfGRHZSLzU80lOGScooFqkVb5xASToNyvxFBkFu4OWUBpq/7kiGJRFYqTO8sTe3bnDicUBK4vGqr9gAA6RUKheMkI6T4l1TJcdDMjB0e9kDXk745sgrjElgbyWFNt4+GyC/g3jOm5Wv4MGhbnNNoo3TP0EL7TmT+oTeA4L7FSkfaycqXkxebWI4IgxIP2bjy2D9pxzfoxwwEUHRU7TKYzc598EzUZAM9HpZmS/WK4jpMLDKZHq/EIAmUKPzrMBs1B678gn07eyVpzPXuAuK0Jtm2liKCmnp1sk3/bBIuEDxOwxECSAmFrMJOcaPrKKWyZE8bhUjR+v2bkDdvJFlRqLf4x1TwRWdSnWdHy6OMbQVwILy1Cg53+aEchxxNNgxRCF2SprD8H1HgRfkZCqmKjfJ10GKXi5sloRCgkWzQ7ixx/oIYodPx/Ns774SPbJ90esR/MmN3TvStqkmcc9nYcBnpDYatUcjoQK1OM2TgzTGXKm1d5QVLEWIA/KFoosIXJ8piyeQPsX8uCnP8FdZplCHEiYmHGZpIoHcPKkRW8Vx+b9lumRcNuuKx5/SYcHFSP/BnClrJctewqPsGfscEP/uJuLGy9AUYr35q4xPoN3PtKes4mbB91vGMV7/HH4bTwYt5H6syXDKu08Pbj+1DGuryCvZpk2EA+1tTCsRa7GXPfV4o0d2JEPoH7eswOQNizut70xbmXi89iw7uRMhTY1QolVX2uoTFHUPxo2vpLrVC/MlhxlM79fg1QRUhuJjF2E/qtgVjwEC0cUuscdKWWhQBoCoph3Er0itOHAgM4g/BWSKRzYl39keVSMTZAZ8H0ZfXZILkL/dm0+s48txsHIHq/3KCxUVPqxk55Tl1SxpNHrjxCKtm34OUXUu7avoPa0wfeNZlfkBq9MTzjwL8nBBcqDE+MBkGCSqGSIb3DQEJFDEMHgoAcgBlAGwAYQB5MCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTcyMzU5MTU3MzcwggQxBgkqhkiG9w0BBwagggQiMIIEHgIBADCCBBcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUxsaYKIJ7a8jXhzpsFUPryq/ZZQYCAicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBDo0ethByAK8dPm2M7lqlqLgIIDoMFtyVq8c6NG1l1nO9XJs0lDo/DYavJKENOlTL/kk4EGbdWSSAyp1HLKSJCYcSHcXJJhv2EmskQ3bJ2uaT9HgjCC4vDbv0DCo/YY1DBg5d7TlINuXhs+A+EIqxerFoyGpryQi5hOdyLhm3r+SvBf9NiPKipaLTiNCPWlB/oNbYehMke4/Was4YMI/TTWtqm3N4S18MnkrD8NqrP7h+WeuqgH/mrpt/Wcy+0BroBN5FRJLRZnTCaLT+/H3h0DI2Ha8lFpjYhnjy4rpY9VnPuf2njTIB+OTM0Q3vTLvoDVit2GY0BHnj0nc28bwGYWeKQ69YlCN3XTDMmTPWymk4nkzDg98qJqrFT2vu/472jiFBIaFqy1GTBZ6sTCqVZ4sg5W145OkH71ySN4qDq0pQowXcnyhATttydxV7Uhjf97BLiTBt/J6W+Z488FjpXxZ7aK/rbOTAu8IDY/hRp5kOCJu4/kQFKBkQV0e2ZhClnkxUu//NtKaFHhgFkRuOx5mG2UxlC7gGMzJgJ9Biv/OkBJjyFrzqrywIUwuhp1f5gEuqGkj098FuY3mMBDhB1IGyT2dNGXgCC9o6IJiuLR6V9oKCvb5fC66MsQIbN1Bvh9JtLvs9Vn8W+n8O0xBHRZuIWXscW+exNy4U2UoR/8CA3Pk7djzv0Ly106hZ5XcM+VGu7zzURnzVFy31/fcScIf6Dde70SDunyNvXTDmnnS4W/saKBgYm1S6xzKiatge0+VhvFjgbDUdBoQTTk77bLgqDhf/53VEXYgSJcOfctpapLunWINWyI6PG4WScQc9/VDuG6s0qQIS/403Ot5Qw/XcGH8lLZB+UVMcghgKf4O/ItsRIrluZJ++SN6HZUvJTwA1sDMrZUidz6nbQ6lrclDmREHzyyKpqLbYPnJQ8Kd8BI71XvFStTlkaTlGRnaUi6/1pxyTmFo+ke7QTLvFGen7ofoP7E68iFgtUuX0qQ8ZOOFM0P8ioVqCgpJQ4EJCwKgcPh6VNj4kc0LFZx1Qygv9qenYZtqKHId65P1UOFfcmML1yrUvSK7x0ov0LNlVBdilbp3V5df0HP52PbxVDuV35cqa7YiBlMpeWP1QJtOeWIxouhBKMNDv2D1fhZ/rAbU6PnSDtHYvPKIVWfJsDVS/CyDynZmMTGqFB7lrxsBb3azlp+KZyC5dsuwsVAn7qL6juamHtDK18PUzRQiE9vvAOoL1M2GVWoes/Wpzb0JzpF34AwTTAxMA0GCWCGSAFlAwQCAQUABCABV4zriPIp3666htZ2/w7DKgKFBSvRIOGVZwCS5HW3eQQUWXIUqpCKivR/rSAqpOR4h0n9JhsCAicQ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final byte[] der = TestPki.userCert("Mover", 100);
	private final byte[] key = TestPki.userKeyFile(TestPki.PASSWORD);
	private final Map<String, Map<String, String>> received = new HashMap<>();
	private HttpServer http;
	private ServerSocket socket;

	@After
	public void tearDown() throws IOException {
		if (http != null)
			http.stop(0);
		if (socket != null)
			socket.close();
	}

	private void answer(HttpExchange ex, String body) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		received.put(ex.getRequestURI().getPath(), fields);
		byte[] out = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private int startRelay() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String b64Cert = Base64.getEncoder().encodeToString(der);
		String b64Key = Base64.getEncoder().encodeToString(key);
		http.createContext("/export", ex -> answer(ex, "CODE=SC202\nMESSAGE=sent\n"));
		http.createContext("/cnum", ex -> answer(ex, "CODE=SC200\nMESSAGE=ok\nRANDOMNUMBER=123456789012\n"));
		http.createContext("/import", ex -> answer(ex, "CODE=SC201\nMESSAGE=ok\nCERT=" + b64Cert + "\nKEY=" + b64Key + "\n"));
		http.start();
		return http.getAddress().getPort();
	}

	@Test
	public void exportsToThePcRelay() throws Exception {
		File certFile = TestPki.write(new File(tmp.getRoot(), "cert"), der);
		File keyFile = TestPki.write(new File(tmp.getRoot(), "key"), key);
		KSCertificate cert = new KSCertificate(der, tmp.getRoot().getPath(), certFile.getPath(), keyFile.getPath());

		Hashtable<String, String> result = new a_2("127.0.0.1", startRelay()).a(cert, "123456");
		assertEquals("SC202", result.get("CODE"));
		Map<String, String> sent = received.get("/export");
		assertEquals("123456", sent.get("AUTHNUM"));
		assertArrayEquals(der, Base64.getDecoder().decode(sent.get("CERT")));
		assertArrayEquals(key, Base64.getDecoder().decode(sent.get("KEY")));
	}

	@Test
	public void importsWithAnAuthNumber() throws Exception {
		a_2 client = new a_2("127.0.0.1", startRelay());
		Hashtable<String, Object> number = client.b();
		assertEquals("SC200", number.get("CODE"));
		assertEquals("123456789012", number.get("RANDOMNUMBER"));

		Hashtable<String, Object> copy = client.a();
		assertEquals("SC201", copy.get("CODE"));
		assertEquals("123456789012", received.get("/import").get("RANDOMNUMBER"));
		assertArrayEquals(der, (byte[]) copy.get("CERT"));
		assertArrayEquals(key, (byte[]) copy.get("KEY"));
	}

	@Test
	public void relayOutOfReachGivesNetworkCode() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals("NETWORK", new a_2("127.0.0.1", port).b().get("CODE"));
	}

	/** A relay speaking KS tokens: key exchange, the connection number, then the password-sealed pair. */
	private int startHsaRelay(final String password) throws IOException {
		socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = socket.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				KSClient session = new KSClient();
				byte[] clientKey = token(in);
				send(out, session.keyInit());
				session.keyFinal(clientKey);
				token(in);
				send(out, session.encrypt("87654321".getBytes()));
				byte[] salt = "0123456789abcdef".getBytes();
				byte[] k = new KSPkcs5().PBKDF2(password.getBytes(), salt, 1024, 32);
				byte[] pair = KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(der), KSDer.OCTETSTRING(key)));
				byte[] sealed = KSUtil.encryptSeed(pair, java.util.Arrays.copyOf(k, 16), java.util.Arrays.copyOfRange(k, 16, 32));
				send(out, session.encrypt(KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(salt), KSDer.OCTETSTRING(sealed)))));
			} catch (Exception e) {
				// server closed
			}
		}).start();
		return socket.getLocalPort();
	}

	private static byte[] token(DataInputStream in) throws IOException {
		in.readByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	private static void send(OutputStream out, byte[] data) throws IOException {
		out.write(new byte[] { 0, (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
		out.write(data);
		out.flush();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** The pair opens with the shared password; storing it then fails on the hidden folder names. */
	@Test
	public void importsByConnectionNumberAndPassword() throws Exception {
		KSHsaNet net = new KSHsaNet("shared-pw", "127.0.0.1", startHsaRelay("shared-pw"), "127.0.0.1", 1, context);
		assertEquals("87654321", net.getCnum());
		assertEquals(KSException.FAIL_HSA_READ_CERT, net.getCertificate());
		net.close();
	}

	@Test
	public void wrongTransferPasswordIsRefused() throws Exception {
		KSHsaNet net = new KSHsaNet("typo-pw", "127.0.0.1", startHsaRelay("shared-pw"), "127.0.0.1", 1, context);
		assertEquals(KSException.FAIL_HSA_DECRYPTION, net.getCertificate());
		net.close();
	}

	private int startQrRelay(final String code) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(RELAY_P12)), "relaypass".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "relaypass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/qr", ex -> answer(ex, "CODE=" + code + "\nCERT=" + Base64.getEncoder().encodeToString(der)
				+ "\nKEY=" + Base64.getEncoder().encodeToString(key) + "\n"));
		https.start();
		http = https;
		return https.getAddress().getPort();
	}

	@Test
	public void copiesByQrCodeOverTheTrustedRelay() throws Exception {
		b copy = new b("https://127.0.0.1:" + startQrRelay("0") + "/qr?code=AB12", "woori.bks", context);
		assertArrayEquals(der, copy.b());
		assertArrayEquals(key, copy.a());
	}

	@Test
	public void qrErrors() throws Exception {
		assertQrFails("not a relay", "-3113");
		assertQrFails("https://127.0.0.1:" + startQrRelay("5") + "/qr?code=AB12", "-3107");
	}

	private void assertQrFails(String qr, String code) {
		try {
			new b(qr, "woori.bks", context);
			fail();
		} catch (c e) {
			assertEquals(code, e.getMessage());
		}
	}
}
