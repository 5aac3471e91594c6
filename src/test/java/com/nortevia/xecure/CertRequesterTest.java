/*
 * Runs CertRequester against a local XecureCa server that is started before each test and stopped
 * after it, so every test gets a fresh registration for DN. The registration's two codes feed a
 * first request. Later renewal and reissue calls change the key's password, and
 * CertMgr.verifyPassword confirms which password the stored key now opens. The last test sets a
 * licence attribute on a SessionBridge and shows EnvelopeSigner's signing calls failing on that
 * session.
 */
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
import com.nortevia.xecure.standin.XecureCa;
import com.nortevia.xecure.util.RecordParser;
import com.nortevia.xecure.util.SessionBridge;
import com.selvetra.ks.TestPki;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Certificate requests to the CA's stand-in on 127.0.0.1, and signing on a licensed session. */
@RunWith(RobolectricTestRunner.class)
public class CertRequesterTest {
	/**
	 * This must match the DN the certificates come back under, since the listing and the password
	 * checks look them up by it.
	 */
	private static final String DN = "cn=Applicant,ou=personal,o=yessign,c=KR";

	private final CertRequester requester = new CertRequester();
	private XecureCa ca;
	private String[] order;

	@Before
	public void startCa() throws Exception {
		ca = XecureCa.start();
		// register returns the reference and the authorisation code, used below as order[0] and
		// order[1].
		order = ca.register(DN);
	}

	@After
	public void stopCa() {
		ca.stop();
	}

	/**
	 * Only the reference, the authorisation code and the password vary. The port and the loopback
	 * host come from the running server, and the other arguments stay fixed for every request.
	 */
	private int request(String ref, String auth, String password) throws Exception {
		return requester.requestCertWithKdf(ca.port(), "127.0.0.1", MEDIA, ref, auth, 1, SALT, keypadText(password), 0, "", "");
	}

	@Test
	public void requestsRenewsAndReissues() throws Exception {
		// The issued certificate is stored under MEDIA with the requested password and is listed
		// with DN in field 2.
		assertEquals(0, request(order[0], order[1], "first123!"));
		CertMgr certMgr = CertMgr.getInstance();
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("first123!")));
		assertEquals(DN, RecordParser.parseRecords(certMgr.getCertTree(MEDIA, 2, 0, 5, "", null), 3).get(0).getValue(2));

		// Renewal takes the current password and a new one; afterwards the new one verifies.
		assertEquals(0, requester.renewCertWithKdf(ca.port(), "127.0.0.1", DN, MEDIA, 1, SALT, keypadText("first123!"),
				keypadText("second45#"), 0));
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("second45#")));

		// Reissue reuses the same registration codes and sets a third password without being given
		// the current one.
		assertEquals(0, requester.reissueCertWithKdf(ca.port(), "127.0.0.1", MEDIA, order[0], order[1], 1, SALT, keypadText("third678$")));
		assertEquals(0, certMgr.verifyPassword(MEDIA, DN, SALT, keypadText("third678$")));
	}

	@Test
	public void refusedRequestsAndWrongRenewalPassword() throws Exception {
		// A wrong authorisation code is refused. The CA's message "refused" becomes the last error
		// message, readable through a new SessionBridge.
		assertNotEquals(0, request(order[0], "9999", "first123!"));
		assertEquals("refused", new SessionBridge().getLastErrMsg());
		// The refusal does not use up the registration: the right codes still succeed afterwards.
		assertEquals(0, request(order[0], order[1], "first123!"));
		// A renewal with the wrong current password fails and leaves the key still opening with
		// "first123!".
		assertNotEquals(0, requester.renewCertWithKdf(ca.port(), "127.0.0.1", DN, MEDIA, 1, SALT, keypadText("wrong12!"),
				keypadText("second45#"), 0));
		assertEquals(0, CertMgr.getInstance().verifyPassword(MEDIA, DN, SALT, keypadText("first123!")));
	}

	/** The engine's licence check stays in force: the app's licence cannot be verified, so signing is refused. */
	@Test
	public void signingNeedsALicensedSession() throws Exception {
		SessionBridge session = new SessionBridge();
		// Setting the licence attribute for session id 7 fails with 10000101, and the same id is
		// then passed to both signer calls below.
		session.setAttribute(7L, "license", "3082072b020101");
		assertEquals(10000101, session.getLastErrCode());
		EnvelopeSigner signer = new EnvelopeSigner();
		// The identification number is stored and read back without a licence; only the signing
		// calls are refused.
		assertEquals(0, signer.setIdNumFromString(TestPki.IDN));
		assertEquals(TestPki.IDN, signer.getVidInfo());
		// signDataCms signals failure with an empty string, while envelopeIdNumWithKdf signals it
		// with a non-zero code.
		assertEquals("", signer.signDataCms(7L, "127.0.0.1:1", MEDIA, DN, SALT, keypadText("x"), "data", 0));
		assertTrue(signer.envelopeIdNumWithKdf(7L, "127.0.0.1:1", MEDIA, DN, SALT, keypadText("x"), "data") != 0);
	}
}
