/*
 * Robolectric tests that move a certificate and its key file from the TestPc sender to the app's
 * receiving clients through a CertRelay. The relay is started before each test and stopped after
 * it. The relay has three ports: CertRelayClient works on pcPort using an authentication number,
 * KSHsaNet on hsaPort using a connection number and a password, and QrCertCopy reads a QR URL on
 * qrPort. Each test checks the relay's result codes and compares the delivered bytes with der and
 * key.
 */
package com.selvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyritro.smart.common.network.LocalServer;
import com.selvetra.a.CertRelayClient;
import com.selvetra.c.QrCertCopy;
import com.selvetra.c.QrCertCopyException;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.selvetra.ks.TestPc;
import com.selvetra.ks.TestPki;
import com.selvetra.standin.CertRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Hashtable;

/** The app's certificate transfers through the relays' stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final byte[] der = TestPki.userCert("Mover", 100);
	/**
	 * JUnit builds a new instance for each test, so each test gets its own certificate and key
	 * file, and the received arrays are compared against them byte for byte.
	 */
	private final byte[] key = TestPki.userKeyFile(TestPki.PASSWORD);
	private CertRelay relay;

	@Before
	public void setUp() throws Exception {
		// Registers the test keys as trusted before the relay starts, so clients accept its
		// certificate, which the https QR URL depends on.
		LocalServer.trustTestKeys();
		relay = CertRelay.start();
	}

	@After
	public void tearDown() throws Exception {
		relay.stop();
	}

	/** The receiver's number carries the sender's export to it. */
	@Test
	public void pcRelayPassesAnExportToTheNumberItHandedOut() throws Exception {
		CertRelayClient receiver = new CertRelayClient("127.0.0.1", relay.pcPort);
		// The order matters: the receiver gets SC200 with a RANDOMNUMBER, the export to that
		// number gets SC202, and only then does fetchCert return SC201 with the same CERT and KEY
		// bytes.
		Hashtable<String, Object> number = receiver.requestAuthNumber();
		assertEquals("SC200", number.get("CODE"));
		assertEquals("SC202", TestPc.export(relay.pcPort, (String) number.get("RANDOMNUMBER"), der, key).get("CODE"));
		Hashtable<String, Object> copy = receiver.fetchCert();
		assertEquals("SC201", copy.get("CODE"));
		assertArrayEquals(der, (byte[]) copy.get("CERT"));
		assertArrayEquals(key, (byte[]) copy.get("KEY"));
	}

	@Test
	public void relayOutOfReachGivesNetworkCode() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a port that nothing listens on. The
		// connection is refused, and the client reports the code NETWORK in its table instead of
		// throwing.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals("NETWORK", new CertRelayClient("127.0.0.1", port).requestAuthNumber().get("CODE"));
	}

	/** The pair opens only with the shared password; storing it then fails on the hidden folder names. */
	@Test
	public void importsByConnectionNumberAndPassword() throws Exception {
		// Both clients use the relay's HSA port. Each gets its own number from getCnum, and the
		// sender always uses shared-pw, so typo's password does not match what reaches it.
		KSHsaNet net = new KSHsaNet("shared-pw", "127.0.0.1", relay.hsaPort, "127.0.0.1", 1, context);
		KSHsaNet typo = new KSHsaNet("typo-pw", "127.0.0.1", relay.hsaPort, "127.0.0.1", 1, context);
		assertTrue(TestPc.sendToRelay(relay.hsaPort, net.getCnum(), "shared-pw", der, key));
		assertTrue(TestPc.sendToRelay(relay.hsaPort, typo.getCnum(), "shared-pw", der, key));
		// net gets through decryption and stops at reading the certificate, while typo stops
		// earlier at decryption; the two codes show which step each reached.
		assertEquals(KSException.FAIL_HSA_READ_CERT, net.getCertificate());
		assertEquals(KSException.FAIL_HSA_DECRYPTION, typo.getCertificate());
		net.close();
		typo.close();
	}

	@Test
	public void copiesByQrCodeOverTheTrustedRelay() throws Exception {
		// The QR path reuses the PC relay: a number is requested and the export is sent to it
		// first, and the QR URL on qrPort carries that number as its code parameter.
		String number = (String) new CertRelayClient("127.0.0.1", relay.pcPort).requestAuthNumber().get("RANDOMNUMBER");
		TestPc.export(relay.pcPort, number, der, key);
		String qr = "https://127.0.0.1:" + relay.qrPort + "/qr?code=" + number;
		QrCertCopy copy = new QrCertCopy(qr, "woori.bks", context);
		assertArrayEquals(der, copy.getCert());
		assertArrayEquals(key, copy.getKey());

		// A string that is not a relay URL gives -3113. Using the same QR URL again after its copy
		// has been fetched gives -3107.
		assertQrFails("not a relay", "-3113");
		assertQrFails(qr, "-3107");
	}

	/**
	 * Expects the constructor to throw QrCertCopyException whose message is exactly the given
	 * code; any other exception ends the test as an error.
	 */
	private void assertQrFails(String qr, String code) {
		try {
			new QrCertCopy(qr, "woori.bks", context);
			fail();
		} catch (QrCertCopyException e) {
			assertEquals(code, e.getMessage());
		}
	}
}
