package com.nortevia.xecure;

import static com.nortevia.xecure.XecureTestSupport.MEDIA;
import static com.nortevia.xecure.XecureTestSupport.SALT;
import static com.nortevia.xecure.XecureTestSupport.keypadText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.CertRequester;
import com.nortevia.xecure.crypto.EnvelopeSigner;
import com.nortevia.xecure.util.RecordParser;
import com.nortevia.xecure.util.SessionBridge;
import com.selvetra.ks.TestPki;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** Job 11: certificate requests to a CA on 127.0.0.1, and signing on a licensed session. */
@RunWith(RobolectricTestRunner.class)
public class CertRequesterTest {
	private static final String DN = "cn=Applicant,ou=personal,o=yessign,c=KR";

	private HttpServer ca;
	private PublicKey lastKey;
	private final CertRequester requester = new CertRequester();

	/** Issues for ref 1111/auth 2222 (request, reissue) or a renewal signed with the current key. */
	@Before
	public void startCa() throws IOException {
		ca = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ca.createContext("/", this::handle);
		ca.start();
	}

	@After
	public void stopCa() {
		ca.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String answer;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(f.get("key"))));
			boolean ok;
			if ("renew".equals(f.get("op"))) {
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(lastKey);
				s.update(Base64.getDecoder().decode(f.get("key")));
				ok = DN.equals(f.get("subject")) && s.verify(Base64.getDecoder().decode(f.get("proof")));
			} else {
				ok = "1111".equals(f.get("ref")) && "2222".equals(f.get("auth"));
			}
			if (ok) {
				lastKey = key;
				byte[] cert = TestPki.cert(TestPki.name("Applicant", "personal", "yessign"), TestPki.CA_NAME,
						TestPki.CA_KEY.getPrivate(), key, System.nanoTime() & 0xffff, -1, 365, TestPki.POLICY, null, false);
				answer = "code=0\ncert=" + Base64.getEncoder().encodeToString(cert) + "\n";
			} else {
				answer = "code=7\nmsg=refused\n";
			}
		} catch (Exception e) {
			answer = "code=9\nmsg=" + e + "\n";
		}
		byte[] out = answer.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private int port() {
		return ca.getAddress().getPort();
	}

	private int request(String ref, String auth, String password) throws Exception {
		return requester.requestCertWithKdf(port(), "127.0.0.1", MEDIA, ref, auth, 1, SALT, keypadText(password), 0, "", "");
	}

	@Test
	public void requestsRenewsAndReissues() throws Exception {
		assertEquals(0, request("1111", "2222", "first123!"));
		CertMgr certMgr = CertMgr.getInstance();
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("first123!")));
		assertEquals(DN, RecordParser.parseRecords(certMgr.getCertTree(MEDIA, 2, 0, 5, "", null), 3).get(0).getValue(2));

		assertEquals(0, requester.renewCertWithKdf(port(), "127.0.0.1", DN, MEDIA, 1, SALT, keypadText("first123!"),
				keypadText("second45#"), 0));
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("second45#")));

		assertEquals(0, requester.reissueCertWithKdf(port(), "127.0.0.1", MEDIA, "1111", "2222", 1, SALT, keypadText("third678$")));
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("third678$")));
	}

	@Test
	public void refusedRequestsAndWrongRenewalPassword() throws Exception {
		assertNotEquals(0, request("1111", "9999", "first123!"));
		assertEquals("refused", new SessionBridge().getLastErrMsg());
		assertEquals(0, request("1111", "2222", "first123!"));
		assertNotEquals(0, requester.renewCertWithKdf(port(), "127.0.0.1", DN, MEDIA, 1, SALT, keypadText("wrong12!"),
				keypadText("second45#"), 0));
		assertEquals(0, CertMgr.getInstance().verifyPassword(MEDIA, DN, SALT, keypadText("first123!")));
	}

	/** The engine's licence check stays in force: the app's licence cannot be verified, so signing is refused. */
	@Test
	public void signingNeedsALicensedSession() throws Exception {
		SessionBridge session = new SessionBridge();
		session.setAttribute(7L, "license", "3082072b020101");
		assertEquals(10000101, session.getLastErrCode());
		EnvelopeSigner signer = new EnvelopeSigner();
		assertEquals(0, signer.setIdNumFromString(TestPki.IDN));
		assertEquals(TestPki.IDN, signer.getVidInfo());
		assertEquals("", signer.signDataCms(7L, "127.0.0.1:1", MEDIA, DN, SALT, keypadText("x"), "data", 0));
		assertTrue(signer.envelopeIdNumWithKdf(7L, "127.0.0.1:1", MEDIA, DN, SALT, keypadText("x"), "data") != 0);
	}
}
