package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Base of the CMP commands: the request/response exchange with the CA, the confirmation, and
 * handing the result to the listener.
 */
public abstract class Command {
	private CMPEventListener listener;

	public void setListener(CMPEventListener listener) {
		this.listener = listener;
	}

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
		if (parser.getBody().getType() != responseType)
			throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getType());
		return parser;
	}

	/**
	 * Hands the issued certificates (sign first, then km) and the CA certificates to the listener
	 * as "signCert", "kmCert" and "caPubs", then confirms them to the CA: with a MAC keyed by the
	 * session key when there is one, else signed with the given key, else with the user's MAC.
	 */
	void issued(CMPConnection conn, UserInfo userInfo, PKIMessageParser response, CertRepMessageParser certs,
			Object signKey) throws CMPException, SGCryptoException {
		List list = certs.getCertificates();
		Map result = new HashMap();
		result.put("signCert", SGCertificateFactory.getInstance().generateCertificate((byte[]) list.get(0)));
		if (list.size() > 1)
			result.put("kmCert", SGCertificateFactory.getInstance().generateCertificate((byte[]) list.get(1)));
		result.put("caPubs", certs.getCaPubs());
		eventOnSuccess(result);

		Map conf = new HashMap();
		conf.put("SenderNonce", response.getHeader().getRecipNonce().getOctets());
		conf.put("RecipNonce", response.getHeader().getSenderNonce().getOctets());
		if (certs.getSessionKey() != null)
			conf.put("SessionKey", certs.getSessionKey());
		else if (signKey != null)
			conf.put("PrivateKey", signKey);
		conn.send(RequestBuilder.getInstance(19, userInfo).getRequest(conf).getDEREncoded());
	}
}
