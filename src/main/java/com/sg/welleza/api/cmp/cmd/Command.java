/*
 * Shared base of the cmp commands: it holds the optional result listener and runs one
 * request/response round trip. exchange DER-encodes the request and sends it over the connection.
 * It parses the reply with a fresh PKIMessageParser and returns it only when it verifies and
 * carries the expected body type. Subclasses then read the body and call eventOnSuccess.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Base of the CMP commands: the request/response exchange with the CA, and handing the result to
 * the listener.
 */
public abstract class Command {
	private CMPEventListener listener;

	public void setListener(CMPEventListener listener) {
		this.listener = listener;
	}

	/**
	 * With no listener set, the result is dropped silently.
	 */
	protected void eventOnSuccess(Object result) throws CMPException {
		if (listener != null)
			listener.onSuccess(result);
	}

	/**
	 * Sends the request and gives the verified response (protection, nonce, no error body) of the
	 * expected body type.
	 */
	PKIMessageParser exchange(CMPConnection conn, UserInfo userInfo, SGCertificate issuerCert, PKIMessage request,
			int responseType) throws IOException, SGException {
		if (conn == null)
			throw new IllegalStateException("Connection is not set");
		byte[] response = conn.sendAndReceive(request.getDEREncoded());
		PKIMessageParser parser = new PKIMessageParser(userInfo);
		parser.setIssuerCert(issuerCert);
		parser.setRequestMessage(request);
		parser.parse(response);
		parser.verify();
		// A wrong body type raises IllegalStateException, which the subclasses' catch blocks for
		// IOException and SGException do not wrap.
		if (parser.getBody().getType() != responseType)
			throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getType());
		return parser;
	}
}
