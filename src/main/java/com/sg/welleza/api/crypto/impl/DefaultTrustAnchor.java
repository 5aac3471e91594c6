/*
 * Lazily builds one process-wide set of trust anchors from the certificate files named in the
 * CryptoConfig CertValidation settings. getInstance is synchronized, so only the first successful
 * caller reads the files. A missing configuration or missing CertValidation gives an empty set.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The trust anchors of the configuration: the TrustAnchor certificate files of the CertValidation
 * settings, read once. Empty without a configuration.
 */
public class DefaultTrustAnchor {
    private static DefaultTrustAnchor instance;

    private final Set trustAnchors = new HashSet();

    private DefaultTrustAnchor() {
        CryptoConfig config = CryptoConfig.getInstance();
        CertValidation cv = config == null ? null : config.getCertValidation();
        if (cv == null)
            return;
        List files = cv.getTrustAnchors();
        for (int i = 0; i < files.size(); i++) {
            try {
                InputStream in = new FileInputStream((String) files.get(i));
                try {
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                    // Each anchor is built with no name constraints, which is what the null second
                    // argument means.
                    trustAnchors.add(new TrustAnchor(cert, null));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // One unreadable file fails the whole build; because instance stays null, the next
                // getInstance tries again.
                throw new IllegalStateException("cannot read the trust anchor " + files.get(i) + ": " + e, e);
            }
        }
    }

    public static synchronized DefaultTrustAnchor getInstance() {
        if (instance == null)
            instance = new DefaultTrustAnchor();
        return instance;
    }

    /** Set of java.security.cert.TrustAnchor */
    public Set getTrustAnchors() {
        // The internal set itself is returned, so any change a caller makes is seen by every later
        // caller.
        return trustAnchors;
    }
}
