/*
 * Robolectric tests of the certificate manager's network and chain checks and of the RA request
 * client. Each network test starts its own local server and stops it at the end. A CRL server
 * revokes one serial number, and crlVerify tells a good certificate from the revoked one; chain
 * verification takes DER certificates joined end to end. The RA tests check the reference number
 * and auth code read back, and split the issue and update messages on '$' to inspect two fields.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvetra.standin.KsCrlServer;
import com.selvetra.standin.YessignRa;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

/** CRL check against the KS CRL server's stand-in, chain check, request to the yessign RA's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KSNetworkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The certificate is written to a file named after cn in the temporary folder; the same path
	 * is passed as both of the last two constructor arguments.
	 */
	private KSCertificate certificate(String cn) throws Exception {
		byte[] der = TestPki.userCert(cn, 100);
		File f = TestPki.write(new File(tmp.getRoot(), cn), der);
		return new KSCertificate(der, tmp.getRoot().getPath(), f.getPath(), f.getPath());
	}

	@Test
	public void crlServerTellsValidFromRevoked() throws Exception {
		KSCertificate good = certificate("Good");
		KSCertificate revoked = certificate("Revoked");
		KsCrlServer crl = KsCrlServer.start();
		// Revokes by the serial number KSX509Util parses from the certificate, so only that one
		// certificate should be reported invalid.
		crl.revoke(new KSX509Util(revoked.getCertByteArray()).serialNumberValue);
		assertEquals(KSException.SUCC_CRL_VALID_CERT, KSCertificateManager.crlVerify(good, "127.0.0.1", crl.port));
		assertEquals(KSException.FAIL_CRL_INVALID_CERT, KSCertificateManager.crlVerify(revoked, "127.0.0.1", crl.port));
		crl.stop();
	}

	@Test
	public void crlCheckWithoutServerOrCertificateFails() throws Exception {
		int port;
		// Closing the socket frees a port the system just assigned, so no server answers there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(KSException.FAIL_CRL_CONNECT_SERVER, KSCertificateManager.crlVerify(certificate("Any"), "127.0.0.1", port));
		// The String overload takes a file path; for a file never written it reports
		// FAIL_CRL_READ_CERT, not the connection failure, even though no server is listening.
		assertEquals(KSException.FAIL_CRL_READ_CERT,
				KSCertificateManager.crlVerify(new File(tmp.getRoot(), "none").getPath(), "127.0.0.1", port));
	}

	@Test
	public void chainMustLeadToASelfSignedCa() {
		byte[] user = TestPki.userCert("Chain", 100);
		byte[] ca = TestPki.caCert();
		// The chain is the user certificate followed by the CA certificate in one array. It
		// verifies with 0, while the user certificate alone, with no self-signed CA to end at,
		// gives -325.
		byte[] chain = new byte[user.length + ca.length];
		System.arraycopy(user, 0, chain, 0, user.length);
		System.arraycopy(ca, 0, chain, user.length, ca.length);
		assertEquals(0, KSCertificateManager.chainVerify(chain));
		assertEquals(-325, KSCertificateManager.chainVerify(user));
	}

	@Test
	public void raRequestReadsReferenceAndAuthCode() throws Exception {
		YessignRa ra = YessignRa.start();
		KSRmpYessign request = new KSRmpYessign();
		request.raProcIssue("127.0.0.1", ra.port);
		// The reference number must be exactly eight digits and the auth code nineteen characters
		// long.
		assertTrue(request.getRefNum().matches("[0-9]{8}"));
		assertEquals(19, request.getAuthCode().length());
		ra.stop();
	}

	/** The body's seventh field is "04", a digit and the 12 session digits; the 13 time digits follow. */
	@Test
	public void raMessagesKeepTheSequenceField() {
		for (byte[] msg : new byte[][] { new KSRmpYessign().makeMSGIssue(), new KSRmpYessign().makeMSGUpdate() }) {
			String text = new String(msg);
			// Fields are counted from after the first '$'. The -1 limit keeps empty fields,
			// including trailing ones, instead of dropping them.
			String[] fields = text.substring(text.indexOf('$') + 1).split("\\$", -1);
			// Passing the field as the assertion message shows its actual text when the pattern
			// fails.
			assertTrue(fields[6], fields[6].matches("04[0-9]{13}"));
			assertTrue(fields[7], fields[7].matches("[0-9]{13}"));
		}
	}
}
