/*
 * Stand-in for the bank's certificate relays (Constants.CERT_SERVER_URL), on 127.0.0.1. Each pairs a
 * sender and a receiver by the number it hands out and passes on what the sender sent.
 * - PC copy (HTTP, a_2's protocol; the app's export and simple ports both point at pcPort): /cnum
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
	private final HttpServer pc;
	private final HttpsServer qr;
	private final ServerSocket hsa;
	public final int pcPort;
	public final int qrPort;
	public final int hsaPort;

	private CertRelay() throws Exception {
		pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pc.createContext("/cnum", ex -> answer(ex, number()));
		pc.createContext("/export", ex -> answer(ex, export(form(read(ex.getRequestBody())))));
		pc.createContext("/import", ex -> {
			Map<String, String> pair = take(form(read(ex.getRequestBody())).get("RANDOMNUMBER"));
			answer(ex, pair == null ? "CODE=PT115\nMESSAGE=nothing sent for this number\n"
					: "CODE=" + (pair.containsKey("KMCERT") ? "SC203" : "SC201") + "\nMESSAGE=ok\n" + lines(pair));
		});
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = CertRelay.class.getResourceAsStream("relay.p12")) {
			ks.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		qr = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		qr.setHttpsConfigurator(new HttpsConfigurator(ssl));
		qr.createContext("/qr", ex -> {
			Map<String, String> pair = take(form(String.valueOf(ex.getRequestURI().getRawQuery())).get("code"));
			answer(ex, pair == null ? "CODE=PT115\n" : "CODE=0\n" + lines(pair));
		});
		pc.start();
		qr.start();
		hsa = serve(this::relay);
		pcPort = pc.getAddress().getPort();
		qrPort = qr.getAddress().getPort();
		hsaPort = hsa.getLocalPort();
	}

	/** Starts the three relays on free ports of 127.0.0.1. */
	public static CertRelay start() throws Exception {
		return new CertRelay();
	}

	public void stop() throws IOException {
		pc.stop(0);
		qr.stop(0);
		hsa.close();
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

	/** name=value pairs joined by "&", values URL-encoded. */
	public static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	public static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), "UTF-8");
	}

	public static void answer(HttpExchange ex, String body) throws IOException {
		byte[] out = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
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

	/** Accepts connections on a free port of 127.0.0.1 and serves each on a thread of its own. */
	static ServerSocket serve(Consumer<Socket> handler) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					daemon(() -> handler.accept(s));
				}
			} catch (IOException e) {
				// stopped
			}
		});
		return server;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "ks-stand-in");
		t.setDaemon(true);
		t.start();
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
