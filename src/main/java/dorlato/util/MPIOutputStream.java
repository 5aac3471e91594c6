/*
 * Encodes a BigInteger as a 16-bit bit count followed by its minimal unsigned magnitude, written
 * straight to the wrapped stream.
 */
package dorlato.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Writes non-negative integers as multi-precision integers (MPI): a 2-byte big-endian bit count,
 * then the magnitude in big-endian bytes without a sign byte.
 */
public class MPIOutputStream extends FilterOutputStream {

  public MPIOutputStream(OutputStream out) {
    super(out);
  }

  public void write(BigInteger value) throws IOException {
    int bits = value.bitLength();
    if (value.signum() < 0 || bits > 0xffff)
      throw new IOException("value not representable as MPI");
    byte[] b = value.toByteArray();
    // skip drops toByteArray's sign byte. For 255, bitLength is 8 and the bytes are 00 FF, so one
    // byte is skipped and FF written. Zero writes 00 00 and no magnitude.
    int skip = b.length - (bits + 7) / 8;
    out.write(bits >>> 8);
    out.write(bits);
    out.write(b, skip, b.length - skip);
  }
}
