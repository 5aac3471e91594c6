/*
 * Two certificate scheme strings and an exact-match test for them.
 */
package com.samsung.android.authfw.pass.common;

/**
 * Certificate schemes a relying party may ask for in AdditionalData: "1" self-signed, "2" signed
 * by the Pass attestation key.
 */
public final class CertificateScheme {
    public static final String SELF_SIGNED = "1";
    public static final String ATTESTATION = "2";

    private CertificateScheme() {
    }

    public static boolean contains(String certificateScheme) {
        // equals is called on the constants, so null gives false; "01" is rejected too.
        return SELF_SIGNED.equals(certificateScheme) || ATTESTATION.equals(certificateScheme);
    }
}
