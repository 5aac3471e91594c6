/*
 * Abstracts file system operations addressed by path strings: existence and type checks, size,
 * deletion, directory creation, raw input and output streams, and the path separator, so callers
 * can work with files through any implementation of this interface.
 */
package com.sg.welleza.api.crypto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public interface FileSPI {
	public abstract boolean delete(String pathname);

	public abstract boolean exists(String pathname);

	public abstract FileInputStream getInputStream(String pathname)
			throws IOException;

	public abstract FileOutputStream getOutputStream(String path)
			throws FileNotFoundException;

	public abstract String getSeparator();

	public abstract boolean isDirectory(String pathname);

	public abstract boolean isFile(String pathname);

	public abstract long length(String pathname);

	public abstract boolean mkdir(String pathname);

	public abstract boolean mkdirs(String pathname);
}
