/*
 * Decodes Base64 with one call to android.util.Base64 on the whole input. The finish flag is
 * ignored, and output is replaced by a new array rather than filled.
 */
package com.ellazo.android.exp.fido.uaf.util;

import android.util.Base64;

/**
 * Base64 디코더: android.util.Base64에 맡긴다 (flags도 같다).
 */
class Decoder extends Coder {
    private final int flags;

    public Decoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
    }

    /**
     * 입력 전체를 디코딩한다. 잘못된 Base64이면 false.
     */
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        try {
            output = Base64.decode(input, offset, len, flags);
        } catch (IllegalArgumentException e) {
            // On bad input, output and outputLength keep their earlier values.
            return false;
        }
        outputLength = output.length;
        return true;
    }
}
