/*
 * Reads PEM blocks one at a time from a buffered reader; each readBytes call resumes after the
 * previous footer.
 */
package com.sg.welleza.api.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads PEM blocks ("-----BEGIN ...-----" / "-----END ...-----") and decodes their Base64 body.
 */
public class SGPEMReader {
	private final BufferedReader in;

	public SGPEMReader(Reader reader) {
		this.in = new BufferedReader(reader);
	}

	/** The decoded bytes of the next block, or null at the end of the input. */
	public byte[] readBytes() throws IOException {
		String line;
		// Any text before the BEGIN line is skipped.
		while ((line = in.readLine()) != null && !line.trim().startsWith("-----BEGIN"))
			;
		if (line == null)
			return null;
		StringBuffer body = new StringBuffer();
		// Body lines are trimmed and joined with no separator before decoding; a missing END line
		// gives an IOException, not null.
		while ((line = in.readLine()) != null && !line.trim().startsWith("-----END"))
			body.append(line.trim());
		if (line == null)
			throw new IOException("PEM footer not found");
		return SGBase64.decode(body.toString());
	}

	public void close() throws IOException {
		in.close();
	}
}
