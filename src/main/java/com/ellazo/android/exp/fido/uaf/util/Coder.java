package com.ellazo.android.exp.fido.uaf.util;

/**
 * Common base class shared by each of the different encoders/decoders.
 */
abstract class Coder {
    // The output buffer.
    public byte[] output;

    // The number of bytes of output produced.
    public int outputLength;
}
