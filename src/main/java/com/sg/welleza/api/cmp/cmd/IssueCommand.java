/*
 * Runs the issue exchange shared by ir, kur and krr. The subclass picks the request body type and
 * the parser for the answer. This class builds the request from the issuer certificate and key
 * backup flag and expects an answer type one above the request type. It turns the returned
 * certificates into a result map for the listener, then sends a pkiconf. The listener runs before
 * the confirmation, so if it throws, no confirmation is sent.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Base of the commands that have certificates issued (ir, kur, krr; the CA answers with the next
 * body type): the listener gets "signCert", "kmCert" and "caPubs", then the certificates are
 * confirmed.
 */
public abstract class IssueCommand extends Command implements CMPCommand, PKIMessageType {
	final UserInfo userInfo;
	private CMPConnection conn;
	private SGCertificate issuerCert;
	private boolean keyBackup = false;

	IssueCommand(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/** The request body type. */
	abstract int requestType();

	/** The parser of the answer's body. */
	abstract CertRepMessageParser parser(SGPrivateKey signKey, SGPrivateKey kmKey);

	/** The key that signs the confirmation when the answer brings no session key; null for the user's MAC. */
	SGPrivateKey confirmKey() {
		return null;
	}

	@Override
	public void execute() throws CMPException {
		try {
			Map params = new HashMap();
			params.put("issuerCert", issuerCert);
			// keyBackup travels as the string "true" or "false", not as a Boolean.
			params.put("keyBackup", Boolean.toString(keyBackup));
			PKIMessage request = RequestBuilder.getInstance(requestType(), userInfo).getRequest(params);
			// The expected answer is requestType()+1: 0 gives 1 (ip), 7 gives 8 (kup), 9 gives 10
			// (krp).
			PKIMessageParser response = exchange(conn, userInfo, issuerCert, request, requestType() + 1);
			// The sign key pair must be set; the key management key pair is optional, and null is
			// passed when it is absent.
			CertRepMessageParser certs = parser(userInfo.getSignKeyPair().getPrivate(),
					userInfo.getKmKeyPair() != null ? userInfo.getKmKeyPair().getPrivate() : null);
			certs.parse(response.getBody().getContent());

			List list = certs.getCertificates();
			Map result = new HashMap();
			// The first certificate is always taken as the sign certificate, and a second one, if
			// present, as the key management certificate.
			result.put("signCert", SGCertificateFactory.getInstance().generateCertificate((byte[]) list.get(0)));
			if (list.size() > 1)
				result.put("kmCert", SGCertificateFactory.getInstance().generateCertificate((byte[]) list.get(1)));
			result.put("caPubs", certs.getCaPubs());
			eventOnSuccess(result);

			Map conf = new HashMap();
			// The nonces are swapped: the reply's recipient nonce, which echoes ours, becomes the
			// sender nonce, and its sender nonce becomes the recipient nonce.
			conf.put("SenderNonce", response.getHeader().getRecipNonce().getOctets());
			conf.put("RecipNonce", response.getHeader().getSenderNonce().getOctets());
			if (certs.getSessionKey() != null)
				conf.put("SessionKey", certs.getSessionKey());
			else if (confirmKey() != null)
				conf.put("PrivateKey", confirmKey());
			// The confirmation is sent without waiting for an answer.
			conn.send(RequestBuilder.getInstance(19, userInfo).getRequest(conf).getDEREncoded());
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		}
	}

	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}

	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setKeyBackup(boolean keyBackup) {
		this.keyBackup = keyBackup;
	}
}
