/*
 * Two key scheme strings and an exact-match test for them.
 */
package com.samsung.android.authfw.pass.common;

/**
 * Key schemes a relying party may ask for in AdditionalData: "1" RSA 2048, "2" ECC P-256.
 */
public final class KeyScheme {
    public static final String RSA_2048 = "1";
    public static final String ECC_P256 = "2";

    private KeyScheme() {
    }

    public static boolean contains(String keyScheme) {
        // Null gives false; only the exact strings "1" and "2" pass.
        return RSA_2048.equals(keyScheme) || ECC_P256.equals(keyScheme);
    }
}
