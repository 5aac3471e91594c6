/*
 * Wraps one blocking socket with fixed timeouts. writeToken and readToken frame data on top of
 * write and readFully, which turn every IOException into a KSNetException carrying its message. An
 * instance cannot reconnect, and close ends both streams.
 */
package com.selvetra.ks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a KS server (CRL check, certificate relay, RA). Besides raw writes and
 * reads, it carries tokens: one type byte, a 4-byte big-endian length and the data. A token of
 * length 0 is read as null, the server's way of answering "no".
 */
public final class KSNet {
	/**
	 * Milliseconds: 10 s to connect and 30 s for each blocking read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public KSNet(String host, int port) throws KSNetException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// A read that waits longer throws SocketTimeoutException, which surfaces as
			// KSNetException.
			socket.setSoTimeout(READ_TIMEOUT);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException | IllegalArgumentException e) {
			throw new KSNetException(host + ":" + port + " " + e.getMessage());
		}
	}

	public void writeToken(byte[] data, byte type) throws KSNetException {
		byte[] head = new byte[5];
		// Null and empty arrays both send a bare header, which readToken returns as null.
		int len = data == null ? 0 : data.length;
		head[0] = type;
		head[1] = (byte) (len >>> 24);
		head[2] = (byte) (len >>> 16);
		head[3] = (byte) (len >>> 8);
		head[4] = (byte) len;
		write(head);
		if (len > 0)
			write(data);
	}

	/** The data of the next token, or null for an empty one. */
	public byte[] readToken() throws KSNetException {
		byte[] head = new byte[5];
		readFully(head);
		int len = ((head[1] & 0xff) << 24) | ((head[2] & 0xff) << 16) | ((head[3] & 0xff) << 8) | (head[4] & 0xff);
		// A length with the top bit set reads as negative and is rejected; 00 00 01 00 gives 256.
		if (len < 0)
			throw new KSNetException("bad token length " + len);
		if (len == 0)
			return null;
		byte[] data = new byte[len];
		readFully(data);
		return data;
	}

	public void write(byte[] data) throws KSNetException {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new KSNetException(e.getMessage());
		}
	}

	public void readFully(byte[] buf) throws KSNetException {
		try {
			// Blocks until buf is full; if the stream ends first, EOFException is raised.
			in.readFully(buf);
		} catch (IOException e) {
			throw new KSNetException(e.getMessage());
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
