/*
 * Holds the channel buffers and the reserved header area that the PKCS#7 file encoder and decoder
 * share, plus helpers that move bytes between those buffers and byte arrays. readValue drains what
 * a channel read into a buffer, and copyValue stages bytes for a channel write. Because readValue
 * leaves its buffer flipped, callers must clear the read buffer before the next read.
 */
package com.sg.welleza.api.pkcs7;

import java.nio.ByteBuffer;

/**
 * Buffers shared by SGP7FileEncoder and SGP7FileDecoder. An encoded file starts with a reserved
 * area of empty.length bytes that holds the 4-byte length and the encoded PKCS#7 structure; the
 * streamed content follows it.
 */
public abstract class FileCommon {
	/** Reads from the input channel; no larger than the 10000-byte chunks the subclasses copy out. */
	protected ByteBuffer readBuffer = ByteBuffer.allocate(8192);

	/** Writes to the output channel; holds a processed chunk (a read plus cipher padding). */
	protected ByteBuffer writeBuffer = ByteBuffer.allocate(16384);

	/** The reserved area at the start of an encoded file. */
	protected byte[] empty = new byte[16384];

	/**
	 * Copies len bytes that a channel read into src to dst at off; returns len. src is left
	 * flipped (call clear before the next read).
	 */
	protected int readValue(ByteBuffer src, byte[] dst, int off, int len) {
		// flip makes the bytes just read the readable range; without it, get would start at the
		// write position. If len exceeds what was read, get throws BufferUnderflowException.
		src.flip();
		src.get(dst, off, len);
		return len;
	}

	/** Copies what a channel read into src to dst, filling dst. */
	protected int readValue(ByteBuffer src, byte[] dst) {
		return readValue(src, dst, 0, dst.length);
	}

	/**
	 * Puts the data into dst, ready to be written to a channel, and returns it; data larger than
	 * dst is returned in a buffer of its own.
	 */
	protected ByteBuffer copyValue(byte[] data, ByteBuffer dst) {
		// Data larger than dst is wrapped rather than copied, so dst never overflows and the
		// returned buffer shares the data array.
		if (data.length > dst.capacity())
			return ByteBuffer.wrap(data);
		dst.clear();
		dst.put(data);
		dst.flip();
		return dst;
	}
}
