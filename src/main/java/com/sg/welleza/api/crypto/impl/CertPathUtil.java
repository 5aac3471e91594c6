/*
 * Converts an SGCertificate into a JCA X509Certificate by re-parsing its encoded bytes with the
 * KICA provider's X.509 factory; null yields null, and a missing provider or unparsable bytes
 * surface as the declared exceptions.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.security.KICAProvider;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertPathUtil {
	public X509Certificate getX509Certificate(SGCertificate cert) throws NoSuchProviderException, CertificateException {		
		if(cert == null) return null;
		CertificateFactory fact = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);					
		return (X509Certificate) (fact.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
	}
}
