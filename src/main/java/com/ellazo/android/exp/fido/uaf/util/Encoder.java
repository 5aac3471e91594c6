/*
 * Encodes all the input with one call to android.util.Base64 and ignores finish. The public
 * padding, newlines and useCrLf fields only report what the flags ask for.
 */
package com.ellazo.android.exp.fido.uaf.util;

import android.util.Base64;

/**
 * Base64 인코더: android.util.Base64에 맡긴다 (flags도 같다).
 */
class Encoder extends Coder {
    private final int flags;
    public final boolean padding;
    public final boolean newlines;
    public final boolean useCrLf;

    public Encoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
        // Example: flags NO_PADDING | NO_WRAP give padding false, newlines false and useCrLf
        // false.
        padding = (flags & Base64.NO_PADDING) == 0;
        newlines = (flags & Base64.NO_WRAP) == 0;
        useCrLf = (flags & Base64.CRLF) != 0;
    }

    /**
     * 입력 전체를 output에 인코딩한다.
     */
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] encoded = Base64.encode(input, offset, len, flags);
        // The caller's array is reused when it is large enough; otherwise it is replaced.
        // outputLength marks how many leading bytes are valid.
        if (output == null || output.length < encoded.length) {
            output = encoded;
        } else {
            System.arraycopy(encoded, 0, output, 0, encoded.length);
        }
        outputLength = encoded.length;
        return true;
    }
}
