/*
 * Checks a licence file in stages: it must exist, be readable, be long enough, use only Base64
 * characters and decode. Each stage returns its own LicenseException code, and checkLicenseFile
 * stores that code in the instance. getInstance ignores its Context and builds a new object on
 * every call. doubleCheckLicense therefore answers only for checks made on that same object, and a
 * fresh object reports not-exist.
 */
package com.dalleria.license;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks a licence file, answering with a {@link LicenseException} code (0 = valid, negative = refused).
 *
 * It reads the file it is given and checks its form: a licence is the Base64 text of the issuer's signed licence
 * data, and only a licence whose signature verifies with the issuer's key is valid. That key is not part of this
 * project, so no licence verifies: a readable licence of the right form is refused with
 * RSL_ERR_VERIFY_INTEGRITY_CHECK_FAIL, and no schema options are ever granted.
 */
public class RSLicenseChecker {
	private static final String TAG = "RSLicenseChecker";
	/** Shortest licence text that can hold signed licence data. */
	static final int MIN_LICENSE_LENGTH = 64;

	/**
	 * Starts as not-exist, so doubleCheckLicense is false before any check.
	 */
	private int lastResult = LicenseException.RSL_ERR_LICENSEFILE_NOT_EXIST;

	public static RSLicenseChecker getInstance(Context context) {
		return new RSLicenseChecker();
	}

	public int checkLicenseFile(String path) {
		lastResult = check(path);
		RSLLog.d(TAG, path + " " + lastResult);
		return lastResult;
	}

	private int check(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return LicenseException.RSL_ERR_LICENSEFILE_NOT_EXIST;
		}
		byte[] content;
		try {
			content = readAll(file);
		} catch (IOException e) {
			RSLLog.printStackTrace(e);
			return LicenseException.RSL_ERR_LICENSEFILE_READ_FAILED;
		}
		// The text is trimmed before measuring, so surrounding blank lines do not count. For
		// example, 60 characters followed by a newline still return too short.
		String text = new String(content, java.nio.charset.StandardCharsets.US_ASCII).trim();
		if (text.length() < MIN_LICENSE_LENGTH) {
			return LicenseException.RSL_ERR_VERIFY_TOO_SHORT;
		}
		// Whitespace inside the text is allowed, so wrapped Base64 passes. Any other character,
		// such as '-', is refused here before decoding.
		if (!text.matches("[A-Za-z0-9+/=\\s]+")) {
			return LicenseException.RSL_ERR_VERIFY_INVALID_FORMAT;
		}
		try {
			// The decoded bytes are thrown away. This call only confirms that the text decodes.
			Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return LicenseException.RSL_ERR_VERIFY_INVALID_FORMAT;
		}
		// the issuer's verification key is not part of this project: the signature cannot verify
		return LicenseException.RSL_ERR_VERIFY_INTEGRITY_CHECK_FAIL;
	}

	private static byte[] readAll(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** Checks again that the licence last checked is valid. */
	public boolean doubleCheckLicense() {
		// True only if the stored result equals RSL_SUCCESS, and none of check's return paths name
		// that code.
		return lastResult == LicenseException.RSL_SUCCESS;
	}

	/** The schema options granted by the licence last checked; null, as no licence verifies. */
	public String getSchema_Options() {
		return null;
	}
}
