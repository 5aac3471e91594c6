/*
 * Registers BouncyCastle service classes under the provider name KICA by class name only. JCA
 * loads each class when a KICA service of that type is requested, so the BouncyCastle classes must
 * be on the class path at that point.
 */
package com.ellazo.security;

import java.security.Provider;

/**
 * JCA provider "KICA": the X.509 certificate factory and the PKIX certificate path builder and
 * validator of the ASN.1 layer (BouncyCastle 1.46) under the name the SG API asks for.
 */
public final class KICAProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "KICA";

    public KICAProvider() {
        super(PROVIDER_NAME, 1.46, "KICA provider (X.509 certificates, PKIX certificate paths)");
        put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");
        // Alias entry: asking for X509 resolves to the X.509 factory registered above.
        put("Alg.Alias.CertificateFactory.X509", "X.509");
        put("CertPathBuilder.PKIX", "org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi");
        put("CertPathValidator.PKIX", "org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi");
        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
        put("X509Store.CERTIFICATE/COLLECTION", "org.bouncycastle.jce.provider.X509StoreCertCollection");
        put("X509Store.CRL/COLLECTION", "org.bouncycastle.jce.provider.X509StoreCRLCollection");
    }
}
