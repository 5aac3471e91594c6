/*
 * Compresses and expands whole byte arrays in memory, with gzip framing.
 */
package kr.co.solledor.sasapi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GZip {
	private GZip() {
	}

	public static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(data);
		// Closing finishes the stream and writes the gzip trailer; reading bos before this would
		// give incomplete data.
		gz.close();
		return bos.toByteArray();
	}

	public static byte[] unzip(byte[] data) throws IOException {
		return unzip(data, 0, data.length);
	}

	public static byte[] unzip(byte[] data, int offset, int length) throws IOException {
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until the stream reports its end; bad gzip data throws an IOException.
		while ((n = gz.read(buffer)) > 0) {
			bos.write(buffer, 0, n);
		}
		gz.close();
		return bos.toByteArray();
	}
}
