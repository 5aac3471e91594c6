/*
 * Thin subclass that hands an NPKI X509Certificate straight to the GPKI parent constructor, so the
 * GPKI extension parsing is reused.
 */
package com.sg.welleza.api.key.impl;

import java.security.cert.X509Certificate;

/**
 * X.509 v3 extensions of an NPKI certificate; they are read the same way as those of a GPKI
 * certificate.
 */
public class NPKICertificateExtension extends GPKICertificateExtension {
    public NPKICertificateExtension(X509Certificate x509Cert) {
        super(x509Cert);
    }
}
