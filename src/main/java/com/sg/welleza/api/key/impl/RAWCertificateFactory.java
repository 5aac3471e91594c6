/*
 * RAW entry point of the certificate factory SPI; it expects DER SubjectPublicKeyInfo bytes.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Certificate factory SPI that creates RAWCertificate instances, rethrowing parse errors as
 * SGCryptoException.
 */
public class RAWCertificateFactory implements CertificateFactorySPI {

    @Override
    public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException {
        try {
            return new RAWCertificate(encoded);
        } catch (SGCertificateException e) {
            // Reuses the certificate exception's text as the message and keeps it as the cause, so
            // SPI callers only handle SGCryptoException.
            throw new SGCryptoException(e.getMessage(), e);
        }
    }

}
