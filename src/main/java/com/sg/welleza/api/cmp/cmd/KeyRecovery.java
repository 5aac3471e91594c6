package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.KeyRecRepContentParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Command to recover the certificates and the key management key (krr, answered by krp), then confirm them. The listener gets "signCert", "kmCert" and "caPubs".
 */
public class KeyRecovery extends Command implements CMPCommand, PKIMessageType {
	public static final int FROM_USER = 0;
	public static final int FROM_CA = 1;

	private final UserInfo userInfo;
	private CMPConnection conn;
	private SGCertificate issuerCert;
	private int keyGenPosition = FROM_USER;
	private boolean keyBackup = false;

	public KeyRecovery(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public void execute() throws CMPException {
		try {
			Map params = new HashMap();
			params.put("issuerCert", issuerCert);
			params.put("keyGenPosition", "" + keyGenPosition);
			params.put("keyBackup", Boolean.toString(keyBackup));
			PKIMessage request = RequestBuilder.getInstance(9, userInfo).getRequest(params);
			PKIMessageParser response = exchange(conn, userInfo, issuerCert, request, 10);
			KeyRecRepContentParser certs = new KeyRecRepContentParser(userInfo.getSignKeyPair().getPrivate(),
					userInfo.getKmKeyPair() != null ? userInfo.getKmKeyPair().getPrivate() : null);
			certs.parse(response.getBody().getContent());
			issued(conn, userInfo, response, certs, null);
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

	public void setKeyGenPosition(int keyGenPosition) {
		this.keyGenPosition = keyGenPosition;
	}
}
