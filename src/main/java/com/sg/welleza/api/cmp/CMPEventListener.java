/*
 * Callback the commands invoke once with their result; a CMPException it throws propagates out of
 * the command's execute.
 */
package com.sg.welleza.api.cmp;

/**
 * Told the result of a CMP command: a Map of "signCert", "kmCert" (SGCertificate) and "caPubs"
 * (byte[]) for issuance, renewal and recovery, null for a revocation.
 */
public interface CMPEventListener {
	public void onSuccess(Object result) throws CMPException;
}
