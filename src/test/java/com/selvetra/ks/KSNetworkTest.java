package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x509.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Job 7: CRL check against a KS server on 127.0.0.1, chain check, RA request. */
@RunWith(RobolectricTestRunner.class)
public class KSNetworkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket server;
	private volatile String raRequest;

	@After
	public void tearDown() throws IOException {
		if (server != null)
			server.close();
	}

	/** A CRL server: key exchange, then an empty answer for a certificate whose serial is revoked. */
	private int startCrlServer(final BigInteger revoked) throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = server.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						OutputStream out = s.getOutputStream();
						KSClient session = new KSClient();
						byte[] clientKey = readToken(in);
						writeToken(out, session.keyInit());
						session.keyFinal(clientKey);
						byte[] msg = session.decrypt(readToken(in));
						byte[] cert = Arrays.copyOfRange(msg, 2, 2 + (((msg[0] & 0xff) << 8) | (msg[1] & 0xff)));
						boolean bad = Certificate.getInstance(cert).getSerialNumber().getValue().equals(revoked);
						writeToken(out, bad ? new byte[0] : session.encrypt("good".getBytes()));
					}
				}
			} catch (Exception e) {
				// server closed
			}
		}).start();
		return server.getLocalPort();
	}

	private static byte[] readToken(DataInputStream in) throws IOException {
		in.readByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	private static void writeToken(OutputStream out, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
		b.write(data);
		out.write(b.toByteArray());
		out.flush();
	}

	private KSCertificate certificate(String cn) throws Exception {
		byte[] der = TestPki.userCert(cn, 100);
		File f = TestPki.write(new File(tmp.getRoot(), cn), der);
		return new KSCertificate(der, tmp.getRoot().getPath(), f.getPath(), f.getPath());
	}

	@Test
	public void crlServerTellsValidFromRevoked() throws Exception {
		KSCertificate good = certificate("Good");
		KSCertificate revoked = certificate("Revoked");
		int port = startCrlServer(new KSX509Util(revoked.getCertByteArray()).serialNumberValue);
		assertEquals(KSException.SUCC_CRL_VALID_CERT, KSCertificateManager.crlVerify(good, "127.0.0.1", port));
		assertEquals(KSException.FAIL_CRL_INVALID_CERT, KSCertificateManager.crlVerify(revoked, "127.0.0.1", port));
	}

	@Test
	public void crlCheckWithoutServerOrCertificateFails() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(KSException.FAIL_CRL_CONNECT_SERVER, KSCertificateManager.crlVerify(certificate("Any"), "127.0.0.1", port));
		assertEquals(KSException.FAIL_CRL_READ_CERT,
				KSCertificateManager.crlVerify(new File(tmp.getRoot(), "none").getPath(), "127.0.0.1", port));
	}

	@Test
	public void chainMustLeadToASelfSignedCa() {
		byte[] user = TestPki.userCert("Chain", 100);
		byte[] ca = TestPki.caCert();
		byte[] chain = new byte[user.length + ca.length];
		System.arraycopy(user, 0, chain, 0, user.length);
		System.arraycopy(ca, 0, chain, user.length, ca.length);
		assertEquals(0, KSCertificateManager.chainVerify(chain));
		assertEquals(-325, KSCertificateManager.chainVerify(user));
	}

	@Test
	public void raRequestReadsReferenceAndAuthCode() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				byte[] buf = new byte[4096];
				int n = s.getInputStream().read(buf);
				raRequest = new String(buf, 0, n);
				String answer = "0000$ISSUE$12345678$ABCDEFGHIJ123456789$N$END";
				s.getOutputStream().write(String.format("%04d%s", answer.length(), answer).getBytes());
			} catch (IOException e) {
				// server closed
			}
		}).start();
		KSRmpYessign ra = new KSRmpYessign();
		ra.raProcIssue("127.0.0.1", server.getLocalPort());
		assertEquals("12345678", ra.getRefNum());
		assertEquals("ABCDEFGHIJ123456789", ra.getAuthCode());
		assertTrue(raRequest.contains("internet$"));
	}
}
