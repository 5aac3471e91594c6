/*
 * Reads one OcspValidation element into immutable settings, checking the tag name first. Only url
 * goes through GlobalProperties substitution; the other attributes are taken literally.
 */
package com.ellazo.crypto.config;

import org.w3c.dom.Element;

/**
 * OCSP settings read from an OcspValidation element:
 * &lt;OcspValidation url="..." timeout="4000" authType="none|sign|password" signCertId="..." password="..."/&gt;.
 */
public class OcspValidation {
	private final String connectionUrl;
	private final int connectionTimeout;
	private final String authenticationType;
	private final String signCertificateId;
	private final String password;

	public OcspValidation(Element element) {
		if (!element.getTagName().equals("OcspValidation")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not OcspValidation Element");
		}
		connectionUrl = GlobalProperties.getInstance().getGlobalValue(element.getAttribute("url"));
		String t = element.getAttribute("timeout");
		// An absent or empty timeout gives 4000; a non-numeric one throws NumberFormatException
		// out of the constructor.
		connectionTimeout = (t == null || t.length() == 0) ? 4000 : Integer.parseInt(t);
		String a = element.getAttribute("authType");
		authenticationType = (a == null || a.length() == 0) ? "none" : a;
		// signCertId and password become empty strings when absent, since DOM getAttribute returns
		// an empty string for a missing attribute.
		signCertificateId = element.getAttribute("signCertId");
		password = element.getAttribute("password");
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public String getSignCertificateId() {
		return signCertificateId;
	}

	public String getPassword() {
		return password;
	}
}
