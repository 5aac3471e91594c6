/*
 * Hands out one shared factory that opens plain TCP sockets. The protected constructor lets
 * subclasses override createSocket.
 */
package com.sg.welleza.api.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the plain TCP sockets the CMP connection talks over.
 */
public class SGSocketFactory {
	private static final SGSocketFactory instance = new SGSocketFactory();

	protected SGSocketFactory() {
	}

	public static SGSocketFactory getInstance() {
		return instance;
	}

	public Socket createSocket(String host, int port) throws IOException {
		// The Socket constructor connects immediately and throws IOException if it cannot.
		return new Socket(host, port);
	}
}
