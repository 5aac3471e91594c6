/*
 * Stand-in for the KS CRL check server that KSCertificateManager.crlVerify calls, on 127.0.0.1:
 * after the KS key exchange the client sends one token holding a 2-byte length and a certificate;
 * the answer is an empty token when the certificate's serial number is on this server's revoked
 * list (revoke), else a token with the serial. Start: KsCrlServer.start(); the port is in port; stop().
 */
package com.selvetra.standin;

import com.selvetra.ks.KSClient;

import org.spongycastle.asn1.x509.Certificate;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.LocalTcpServer;

public final class KsCrlServer {
	private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
	private final LocalTcpServer server;
	public final int port;

	private KsCrlServer() throws IOException {
		server = new LocalTcpServer(this::check, true);
		port = server.port();
	}

	public static KsCrlServer start() throws IOException {
		return new KsCrlServer();
	}

	public void stop() throws IOException {
		server.stop();
	}

	/** Puts the certificate with this serial number on the revoked list. */
	public void revoke(BigInteger serial) {
		revoked.add(serial);
	}

	private void check(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			KSClient session = CertRelay.keyExchange(in, s.getOutputStream());
			in.readByte();
			byte[] msg = session.decrypt(CertRelay.token(in));
			byte[] cert = Arrays.copyOfRange(msg, 2, 2 + (((msg[0] & 0xff) << 8) | (msg[1] & 0xff)));
			BigInteger serial = Certificate.getInstance(cert).getSerialNumber().getValue();
			CertRelay.send(s.getOutputStream(), revoked.contains(serial) ? new byte[0] : session.encrypt(serial.toByteArray()));
		} catch (Exception e) {
			// the connection ended
		}
	}
}
