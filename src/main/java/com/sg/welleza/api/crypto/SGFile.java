/*
 * Static helpers that read a whole file into a byte array, optionally through a caller-owned
 * ByteBuffer, and write a byte array over a file.
 */
package com.sg.welleza.api.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads and writes whole files.
 */
public class SGFile {
	public static final String separator = File.separator;

	public static byte[] readBytes(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the file through the caller's reusable buffer; a file larger than the buffer is read
	 * the ordinary way.
	 */
	public static byte[] readBytes(String path, ByteBuffer buf) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			FileChannel ch = in.getChannel();
			// For example, a 10 KB file with a 4096-byte buffer falls back to the stream read,
			// which opens the file a second time while this stream stays open until finally.
			if (ch.size() > buf.capacity())
				return readBytes(path);
			buf.clear();
			// Reads until the file size is reached or read returns 0 or -1; flip then limits the
			// buffer to what was read.
			while (buf.position() < ch.size() && ch.read(buf) > 0)
				;
			buf.flip();
			byte[] data = new byte[buf.remaining()];
			buf.get(data);
			return data;
		} finally {
			in.close();
		}
	}

	public static void writeBytes(byte[] data, String path) throws IOException {
		// FileOutputStream truncates an existing file, so its old contents are replaced.
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
