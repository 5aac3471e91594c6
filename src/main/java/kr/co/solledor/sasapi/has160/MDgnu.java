/*
 * Buffers all input and pads it itself when the value is read, using HAS160 only for the start
 * state and for each 64-byte block.
 */
package kr.co.solledor.sasapi.has160;

import java.io.ByteArrayOutputStream;

import zenvetia.core.provider.md.HAS160;

/**
 * HAS-160, with the compression function of zenvetia's HAS160. Reading the value does not reset.
 */
public class MDgnu extends AbstractChecksum {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public void reset() {
		buffer.reset();
	}

	@Override
	public void update(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	@Override
	public byte[] getByteArray() {
		byte[] msg = buffer.toByteArray();
		// Makes room for the message, the 0x80 byte and the 8-byte length: 0 bytes give 64, 55
		// bytes give 64, and 56 bytes give 128.
		int padded = ((msg.length + 8) / 64 + 1) * 64;
		byte[] block = java.util.Arrays.copyOf(msg, padded);
		block[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		for (int i = 0; i < 8; i++) {
			// The bit length goes into the last 8 bytes in little-endian order; the words are also
			// read out little-endian below.
			block[padded - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = new int[5];
		HAS160.init(h);
		for (int off = 0; off < padded; off += 64) {
			HAS160.compress(h, block, off);
		}
		byte[] out = new byte[20];
		for (int i = 0; i < 20; i++) {
			out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
		}
		return out;
	}
}
