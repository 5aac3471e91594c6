/*
 * Collects written bytes in memory and emits them as one PEM block on the wrapped stream only when
 * flush is called. FilterOutputStream's close calls flush, so closing also writes any pending
 * bytes.
 */
package com.sg.welleza.api.stream;

import com.sg.welleza.api.crypto.SGBase64;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes given to it as a PEM block: the header line, the Base64 text in lines of 64
 * characters and the footer line. The block is written on flush (or close) for the bytes written
 * since the last block.
 */
public class PEMOutputStream extends FilterOutputStream {
	private final String header;
	private final String footer;
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	public PEMOutputStream(OutputStream out, String header, String footer) {
		super(out);
		this.header = header;
		this.footer = footer;
	}

	public void write(int b) {
		buf.write(b);
	}

	public void write(byte[] b, int off, int len) {
		buf.write(b, off, len);
	}

	public void flush() throws IOException {
		// An empty buffer writes no block, so repeated flushes never produce empty PEM blocks. For
		// example, 96 bytes give 128 Base64 characters, written as two lines of 64.
		if (buf.size() > 0) {
			String b64 = SGBase64.encode(buf.toByteArray(), false);
			StringBuffer sb = new StringBuffer(header).append("\n");
			for (int i = 0; i < b64.length(); i += 64)
				sb.append(b64, i, Math.min(i + 64, b64.length())).append("\n");
			sb.append(footer).append("\n");
			out.write(sb.toString().getBytes("US-ASCII"));
			// The reset after the write makes the next block contain only bytes written later.
			buf.reset();
		}
		out.flush();
	}
}
