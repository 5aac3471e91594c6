/*
 * Stand-in for the bank's certificate relays (Constants.CERT_SERVER_URL), on 127.0.0.1. Each pairs a
 * sender and a receiver by the number it hands out and passes on what the sender sent.
 * - PC copy (HTTPS with relay.p12, CertRelayClient's protocol; the app's export and simple ports both point at pcPort): /cnum
 *   hands out a 12-digit number; /export keeps the pair sent for a number handed out (SC202, SC203
 *   with a KM pair; PT117 for any other number); /import gives what waits under a number once
 *   (SC201, SC203 with a KM pair; PT115 while nothing waits). The PC and the device make the same calls.
 * - QR copy (HTTPS with relay.p12, the key that assets/woori.bks trusts): GET /qr?code=<number> gives
 *   what waits under a number of the PC copy, as CODE=0 with CERT and KEY (PT115 while nothing waits).
 * - Registration number (KS tokens, KSHsaNet's protocol): after the key exchange (token 1), a
 *   receiver's token 2 gets an 8-digit connection number, then the sender's message (an empty token
 *   when none comes within a minute); a sender's token 3 carries SEQUENCE { OCTET STRING number,
 *   OCTET STRING message } and is answered with the number when passed on, an empty token otherwise.
 * Start: CertRelay.start() (the ports are in pcPort, qrPort, hsaPort); stop().
 */
package com.selvetra.standin;

import com.selvetra.ks.KSClient;
import com.selvetra.ks.KSDer;
import com.selvetra.ks.KSDerType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import standin.LocalHttpServer;
import standin.LocalTcpServer;

public final class CertRelay {
	private static final Map<String, String> NOTHING = Collections.emptyMap();
	private static final char[] KEY_PASSWORD = "relaypass".toCharArray();
	/** How long a receiver's connection number waits for the sender. */
	private static final int WAIT_SECONDS = 60;

	private final SecureRandom random = new SecureRandom();
	/** PC copy: the numbers handed out, with what was sent under each (NOTHING until then). */
	private final Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
	/** Registration number: the receivers waiting, by connection number. */
	private final Map<String, BlockingQueue<byte[]>> receivers = new ConcurrentHashMap<>();
	private final LocalHttpServer pc;
	private final LocalHttpServer qr;
	private final LocalTcpServer hsa;
	public final int pcPort;
	public final int qrPort;
	public final int hsaPort;

	private CertRelay() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = CertRelay.class.getResourceAsStream("relay.p12")) {
			ks.load(in, KEY_PASSWORD);
		}
		pc = new LocalHttpServer(0, ks, KEY_PASSWORD) {
			{
				server.createContext("/cnum", ex -> reply(ex, 200, utf8(number())));
				server.createContext("/export", ex -> reply(ex, 200, utf8(export(form(read(ex.getRequestBody()))))));
				server.createContext("/import", ex -> {
					Map<String, String> pair = take(form(read(ex.getRequestBody())).get("RANDOMNUMBER"));
					reply(ex, 200, utf8(pair == null ? "CODE=PT115\nMESSAGE=nothing sent for this number\n"
							: "CODE=" + (pair.containsKey("KMCERT") ? "SC203" : "SC201") + "\nMESSAGE=ok\n" + lines(pair)));
				});
			}
		};
		qr = new LocalHttpServer(0, ks, KEY_PASSWORD) {
			{
				server.createContext("/qr", ex -> {
					Map<String, String> pair = take(form(ex.getRequestURI().getRawQuery()).get("code"));
					reply(ex, 200, utf8(pair == null ? "CODE=PT115\n" : "CODE=0\n" + lines(pair)));
				});
			}
		};
		hsa = new LocalTcpServer(this::relay, true);
		pcPort = pc.port();
		qrPort = qr.port();
		hsaPort = hsa.port();
	}

	/** Starts the three relays on free ports of 127.0.0.1. */
	public static CertRelay start() throws Exception {
		return new CertRelay();
	}

	public void stop() throws IOException {
		pc.stop();
		qr.stop();
		hsa.stop();
	}

	// ---- PC and QR copy

	private String number() {
		String n = String.format("%012d", (random.nextLong() >>> 1) % 1000000000000L);
		return sent.putIfAbsent(n, NOTHING) == null ? "CODE=SC200\nMESSAGE=ok\nRANDOMNUMBER=" + n + "\n"
				: "CODE=PT118\nMESSAGE=ask again\n";
	}

	private String export(Map<String, String> form) {
		String n = form.remove("AUTHNUM");
		if (n == null || !form.containsKey("CERT") || !sent.replace(n, NOTHING, form))
			return "CODE=PT117\nMESSAGE=enter the number shown on the receiving side\n";
		return "CODE=" + (form.containsKey("KMCERT") ? "SC203" : "SC202") + "\nMESSAGE=sent\n";
	}

	/** What was sent under number n, handed over once; null while nothing waits. */
	private Map<String, String> take(String n) {
		Map<String, String> pair = n == null ? null : sent.get(n);
		return pair == null || pair.isEmpty() || !sent.remove(n, pair) ? null : pair;
	}

	private static String lines(Map<String, String> fields) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return b.toString();
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// ---- registration number

	private void relay(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			KSClient session = keyExchange(in, out);
			byte type = in.readByte();
			byte[] msg = session.decrypt(token(in));
			if (type == 2) {
				String n = String.format("%08d", random.nextInt(100000000));
				BlockingQueue<byte[]> inbox = new ArrayBlockingQueue<>(1);
				receivers.put(n, inbox);
				send(out, session.encrypt(n.getBytes()));
				byte[] message = inbox.poll(WAIT_SECONDS, TimeUnit.SECONDS);
				send(out, message == null || message.length == 0 ? new byte[0] : session.encrypt(message));
			} else if (type == 3) {
				int p = KSDer.dSEQUENCE(msg, 0).ret;
				KSDerType n = KSDer.dOCTETSTRING(msg, p);
				BlockingQueue<byte[]> inbox = receivers.remove(new String(n.dest));
				if (inbox != null)
					inbox.put(KSDer.dOCTETSTRING(msg, p + n.ret).dest);
				send(out, inbox == null ? new byte[0] : session.encrypt(n.dest));
			}
		} catch (Exception e) {
			// the connection ended or the relay stopped
		}
	}

	/** The server's side of the KS key exchange (token 1 each way). */
	static KSClient keyExchange(DataInputStream in, OutputStream out) throws Exception {
		KSClient session = new KSClient();
		if (in.readByte() != 1)
			throw new IOException("no key exchange");
		byte[] peerKey = token(in);
		send(out, session.keyInit());
		session.keyFinal(peerKey);
		return session;
	}

	static byte[] token(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	static void send(OutputStream out, byte[] data) throws IOException {
		int n = data.length;
		out.write(new byte[] { 0, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		out.write(data);
		out.flush();
	}
}
