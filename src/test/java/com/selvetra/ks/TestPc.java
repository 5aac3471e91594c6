/*
 * Acts as the PC end of two certificate relays in tests. export goes through CertRelayClient,
 * while sendToRelay speaks the KSNet token protocol directly. sendToRelay first completes a
 * KSClient key exchange. It then derives a SEED key and IV from the password with PBKDF2 and sends
 * the sealed certificate and key, addressed to cnum, over the encrypted session.
 */
package com.selvetra.ks;

import com.selvetra.a.CertRelayClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

/** The PC's side of the certificate relays (stubs' CertRelay), sending a certificate and its key. */
public final class TestPc {
	private TestPc() {
	}

	/** Sends the pair under number through the PC-copy relay on port, as the app's export does. */
	public static Hashtable<String, String> export(int port, String number, byte[] cert, byte[] key) throws Exception {
		// The KSCertificate is built from file paths, so the pair is first written into a new
		// temporary folder on each call.
		File dir = Files.createTempDirectory("pc").toFile();
		KSCertificate c = new KSCertificate(cert, dir.getPath(), TestPki.write(new File(dir, "cert"), cert).getPath(),
				TestPki.write(new File(dir, "key"), key).getPath());
		return new CertRelayClient("127.0.0.1", port).exportCert(c, number);
	}

	/**
	 * Sends the pair, sealed with password as KSHsaNet opens it, through the registration-number
	 * relay on port to the device showing cnum; true when the relay passed it on.
	 */
	public static boolean sendToRelay(int port, String cnum, String password, byte[] cert, byte[] key) throws Exception {
		KSNet net = new KSNet("127.0.0.1", port);
		KSClient session = new KSClient();
		// The order matters: keyInit goes out as token type 1, the server's reply must reach
		// keyFinal, and only after that can session.encrypt be used for the type 3 payload.
		net.writeToken(session.keyInit(), (byte) 1);
		session.keyFinal(net.readToken());
		// A fixed 16-byte salt is sent next to the sealed data, so the receiver can derive the
		// same key from the password.
		byte[] salt = "0123456789abcdef".getBytes();
		// With 1024 iterations PBKDF2 yields 32 bytes; bytes 0 to 15 become the SEED key and bytes
		// 16 to 31 the IV.
		byte[] k = new KSPkcs5().PBKDF2(password.getBytes(), salt, 1024, 32);
		byte[] sealed = KSUtil.encryptSeed(KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(cert), KSDer.OCTETSTRING(key))),
				Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32));
		byte[] message = KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(salt), KSDer.OCTETSTRING(sealed)));
		// The session-encrypted payload is SEQUENCE { OCTET STRING cnum, OCTET STRING message },
		// where message is SEQUENCE { salt, sealed }.
		net.writeToken(session.encrypt(KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(cnum.getBytes()), KSDer.OCTETSTRING(message)))),
				(byte) 3);
		// Any reply token counts as passed on; a null read counts as refused.
		boolean passed = net.readToken() != null;
		net.close();
		return passed;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
