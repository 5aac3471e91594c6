/*
 * Contract for turning encoded certificate bytes into an SGCertificate, with any decoding failure
 * reported as SGCryptoException.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * Service provider interface of SGCertificateFactory, one implementation per certificate type.
 */
public interface CertificateFactorySPI {
    public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException;
}
