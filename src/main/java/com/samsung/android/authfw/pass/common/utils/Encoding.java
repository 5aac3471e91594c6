/*
 * Wraps android.util.Base64 so that both directions use NO_WRAP.
 */
package com.samsung.android.authfw.pass.common.utils;

/**
 * Text encodings of binary data exchanged with the Pass service.
 */
public final class Encoding {
    private Encoding() {
    }

    /** Standard Base64 without line breaks. */
    public static final class Base64 {
        private Base64() {
        }

        public static String encode(byte[] data) {
            // NO_WRAP keeps the output on one line with no trailing newline.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }

        public static byte[] decode(String data) {
            // Malformed input makes android.util.Base64 throw IllegalArgumentException.
            return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
        }
    }
}
