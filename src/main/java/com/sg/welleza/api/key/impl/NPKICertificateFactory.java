/*
 * NPKI entry point of the certificate factory SPI; the bytes are parsed by the NPKICertificate
 * constructor.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Certificate factory SPI that creates NPKICertificate instances, rethrowing parse errors as
 * SGCryptoException.
 */
public class NPKICertificateFactory implements CertificateFactorySPI {

    @Override
    public SGCertificate engineGenerateCertificate(byte[] encoded) throws SGCryptoException {
        try {
            return new NPKICertificate(encoded);
        } catch (SGCertificateException e) {
            // Keeps the certificate exception's message and chains it as the cause, so SPI callers
            // only handle SGCryptoException.
            throw new SGCryptoException(e.getMessage(), e);
        }
    }

}
