/*
 * Asks the CA for its certificate before any certificate request. It builds a genm with empty
 * parameters, exchanges it with no issuer certificate because none is known yet, and requires a
 * genp back. The genp's info entries are scanned for the CAProtEncCert type. The first such entry
 * with a value becomes the issuer certificate; it is handed to the listener as a single
 * SGCertificate, not a map, and kept for getIssuerCert.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crmf.RequestBuilder;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIMessage;

/**
 * Command to fetch the CA's certificate (genm asking CAProtEncCert, answered by genp).
 */
public class General extends Command implements CMPCommand, PKIMessageType {
	private final UserInfo userInfo;
	private CMPConnection conn;
	private SGCertificate issuerCert;

	public General(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public void execute() throws CMPException {
		try {
			PKIMessage request = RequestBuilder.getInstance(21, userInfo).getRequest(new HashMap());
			PKIMessageParser response = exchange(conn, userInfo, null, request, 22);
			InfoTypeAndValue[] infos = GenRepContent.getInstance(response.getBody().getContent()).toInfoTypeAndValueArray();
			// The loop ends at the first matching entry, because issuerCert then stops being null.
			for (int i = 0; i < infos.length && issuerCert == null; i++) {
				// The OID is the CAProtEncCert info type; an entry of that type with no value is
				// skipped, and its value is re-encoded as DER for the certificate factory.
				if (infos[i].getInfoType().getId().equals("1.3.6.1.5.5.7.4.1") && infos[i].getInfoValue() != null)
					issuerCert = SGCertificateFactory.getInstance().generateCertificate(infos[i].getInfoValue().getDERObject().getDEREncoded());
			}
			if (issuerCert == null)
				throw new CMPException("the CA sent no certificate");
			eventOnSuccess(issuerCert);
		} catch (IOException e) {
			throw new CMPException(e);
		} catch (SGException e) {
			throw new CMPException(e);
		}
	}

	public void setConnection(CMPConnection conn) {
		this.conn = conn;
	}

	/** The CA certificate, after execute. */
	public SGCertificate getIssuerCert() {
		return issuerCert;
	}
}
