/*
 * Immutable holder that pairs the bytes of one chunk with an end flag; the array is stored and
 * returned as given, not copied.
 */
package com.sg.welleza.api.hugefile;

/**
 * One chunk of a file read piece by piece; isLast tells the final chunk.
 */
public class SGHugeFile {
	private final byte[] data;
	private final boolean last;

	public SGHugeFile(byte[] data, boolean last) {
		this.data = data;
		this.last = last;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isLast() {
		return last;
	}
}
