package com.ellazo.android.exp.fido.uaf.util;

import java.io.UnsupportedEncodingException;

class Base642 {
    public static byte[] decode(String str, int flags) {
        return decode(str.getBytes(), flags);
    }

    /**
     * Sizes the buffer at three quarters of the input length; for 8 input chars that is 6 bytes.
     * Padding or skipped characters can leave fewer bytes, so the result is trimmed.
     */
    public static byte[] decode(byte[] input, int flags) {
        // Allocate space for the most data the input could represent.
        // (It could contain less if it contains whitespace, etc.)
        Decoder decoder = new
                Decoder(flags, new byte[input.length*3/4]);

        if (!decoder.process(input, 0, input.length, true)) {
            throw new IllegalArgumentException("bad base-64");
        }

        // Maybe we got lucky and allocated exactly enough output space.
        if (decoder.outputLength == decoder.output.length) {
            return decoder.output;
        }

        // Need to shorten the array, so allocate a new one of the
        // right size and copy.
        byte[] temp = new byte[decoder.outputLength];
        System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
        return temp;
    }

    /**
     * Computes the exact output size before encoding. For 5 input bytes: 1 full group gives 4
     * chars, plus 4 with padding (8 in total), or plus 3 without padding (7 in total).
     */
    public static byte[] encode(byte[] input, int flags) {
        Encoder encoder = new
                Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = input.length / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.padding) {
            if (input.length % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (input.length % 3) {
                case 0: break;
                case 1: output_len += 2; break;
                case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.newlines && input.length > 0) {
            // One line break per 57 input bytes (76 output chars) or part of it; for 100 bytes
            // that is 2 breaks, each 2 bytes when CRLF is used.
            output_len += (((input.length-1) / 57) + 1) *
                    (encoder.useCrLf ? 2 : 1);
        }

        encoder.output = new byte[output_len];
        encoder.process(input, 0, input.length, true);

        // Checks that the size precomputed above matches what the encoder wrote. This check only
        // runs when assertions are enabled.
        assert encoder.outputLength == output_len;
        return encoder.output;
    }

    public static String encodeToString(byte[] input, int flags) {
        try {
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is guaranteed to be available.
            throw new AssertionError(e);
        }
    }
    private Base642() { }
}
