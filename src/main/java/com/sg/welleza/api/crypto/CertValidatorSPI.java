/*
 * Sets the validator call order: init must come before either validate. A List holds the
 * certificates of a chain, and every failure surfaces as CertValidatorException.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.util.List;

/**
 * Contract for certificate validators (CRL path validation, OCSP): init with the parameter, then
 * validate a certificate or a chain (end entity first); a certificate that does not validate
 * throws.
 */
public interface CertValidatorSPI {
	public void init(ValidateParameter param) throws CertValidatorException;

	public void validate(SGCertificate cert) throws CertValidatorException;

	public void validate(List certs) throws CertValidatorException;
}
