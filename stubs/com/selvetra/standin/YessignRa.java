/*
 * Stand-in for the yessign RA that KSRmpYessign.raProcIssue/raProcUpdateBill call, on 127.0.0.1:
 * a request is its length less one in 4 digits, a header that ends with the body length in 4 digits
 * and "$", and a body of "$"-separated fields starting with the channel type and the date; each
 * well-formed request gets a new
 * 8-digit reference number and 19-character authorisation code, answered as a 4-digit length and
 * "0000$<ref>$<auth>$N$END" (any other request: "9999$refused$N$END"). Start: YessignRa.start();
 * the port is in port; stop().
 */
package com.selvetra.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import standin.LocalTcpServer;

public final class YessignRa {
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private final SecureRandom random = new SecureRandom();
	private final LocalTcpServer server;
	public final int port;

	private YessignRa() throws IOException {
		server = new LocalTcpServer(this::answer, true);
		port = server.port();
	}

	public static YessignRa start() throws IOException {
		return new YessignRa();
	}

	public void stop() throws IOException {
		server.stop();
	}

	private void answer(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] request = new byte[Integer.parseInt(new String(length)) - 3];
			in.readFully(request);
			String text = new String(request, "ISO-8859-1");
			int fs = text.indexOf('$');
			String body = text.substring(fs + 1, fs + 1 + Integer.parseInt(text.substring(fs - 4, fs)));
			String answer = "9999$refused$N$END";
			if (body.matches("(?s)[a-z]+\\$[0-9]{8,14}\\$.*")) {
				StringBuilder auth = new StringBuilder();
				for (int i = 0; i < 19; i++)
					auth.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
				answer = String.format("0000$%08d$%s$N$END", random.nextInt(100000000), auth);
			}
			s.getOutputStream().write(String.format("%04d%s", answer.length(), answer).getBytes());
		} catch (Exception e) {
			// the connection ended or the request was not one
		}
	}
}
