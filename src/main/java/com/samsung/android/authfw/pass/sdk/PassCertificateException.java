/*
 * Checked exception carrying a numeric reason code.
 */
package com.samsung.android.authfw.pass.sdk;

/**
 * Thrown when Pass refuses to sign with a certificate: the user verification index or method no
 * longer matches the one the certificate was issued for.
 */
public class PassCertificateException extends Exception {
    public static final int DEFAULT = 0;
    public static final int UVI_MISMATCH = 1;
    public static final int VERIFICATION_METHOD_MISMATCH = 2;

    private final int mErrorCode;

    public PassCertificateException(int errorCode) {
        // The code appears in the message, so UVI_MISMATCH gives "PassCertificateException(1)";
        // any int is accepted.
        super("PassCertificateException(" + errorCode + ")");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
