/*
 * Collects OCSP settings through setters before a validator reads them. The login type follows the
 * last setter called: setSigner sets 1 and setLogin sets 2. Neither clears the other's fields, so
 * after setSigner then setLogin the type is 2 while the certificate and key stay set.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of an OCSP validation: the responder URL (one for all, or one per issuer DN), the
 * connection timeout, and how the request is authenticated (login type 0 none, 1 signed with the
 * OCSP certificate and key, 2 id and password).
 */
public class OCSPValidateParameter extends ValidateParameter {
	private final String url;
	private final Map issuerUrls = new HashMap();
	/**
	 * Stays 0 until setTimeout is called; no unit is fixed here.
	 */
	private int timeout = 0;
	private int loginType = 0;
	private SGCertificate ocspCertificate;
	private SGPrivateKey ocspPrivateKey;
	private String id;
	private String password;

	public OCSPValidateParameter(String url) {
		// The inherited address and port are set to null and -1; the responders live in url and
		// issuerUrls instead.
		super(null, -1);
		this.url = url;
	}

	/** The responder for all certificates, or null to use each certificate's own. */
	public String getURL() {
		return url;
	}

	/** The responder set for the issuer DN, or null. */
	public String getURL(String issuerDN) {
		// The lookup matches the exact string, so a DN written with other spacing or case finds
		// nothing.
		return (String) issuerUrls.get(issuerDN);
	}

	public void setURL(String issuerDN, String url) {
		issuerUrls.put(issuerDN, url);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getLoginType() {
		return loginType;
	}

	/** Requests are signed with this certificate and key (login type 1). */
	public void setSigner(SGCertificate cert, SGPrivateKey key) {
		this.loginType = 1;
		this.ocspCertificate = cert;
		this.ocspPrivateKey = key;
	}

	/** Requests carry this id and password (login type 2). */
	public void setLogin(String id, String password) {
		this.loginType = 2;
		this.id = id;
		this.password = password;
	}

	public SGCertificate getOcspCertificate() {
		return ocspCertificate;
	}

	public SGPrivateKey getOscpPrivateKey() {
		return ocspPrivateKey;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}
}
