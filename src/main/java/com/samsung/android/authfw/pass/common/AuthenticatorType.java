/*
 * Translates between authenticator names and integer codes through two parallel arrays, each
 * lookup a linear scan matching by position.
 */
package com.samsung.android.authfw.pass.common;

/**
 * Names of the authenticators Pass offers, with their user-verification codes (the FIDO UAF
 * USER_VERIFY_* values).
 */
public final class AuthenticatorType {
    public static final String NONE = "None";
    public static final String FINGERPRINT = "Fingerprint";
    public static final String IRIS = "Iris";
    public static final String FACEPRINT = "Faceprint";

    private static final String[] NAMES = {NONE, FINGERPRINT, IRIS, FACEPRINT};
    /**
     * Entry i of NAMES and CODES belong together, so both arrays must change together; the codes
     * are distinct, so each has one name.
     */
    private static final int[] CODES = {0x200, 0x02, 0x40, 0x10};

    private AuthenticatorType() {
    }

    public static boolean contains(String type) {
        // None maps to 0x200, not 0, so contains("None") is true; null or "iris" in lower case
        // gives false.
        return integerValueOf(type) != 0;
    }

    /** The verification code of the named authenticator, or 0 for an unknown name. */
    public static int integerValueOf(String type) {
        for (int i = 0; i < NAMES.length; i++) {
            // Exact, case-sensitive match; a null type never matches because equals is called on
            // NAMES[i].
            if (NAMES[i].equals(type)) return CODES[i];
        }
        return 0;
    }

    /** The name of a verification code, or null for an unknown code. */
    public static String stringValueOf(int code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) return NAMES[i];
        }
        return null;
    }
}
