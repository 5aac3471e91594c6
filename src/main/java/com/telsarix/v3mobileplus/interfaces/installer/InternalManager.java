/*
 * Copies one named asset into the app's private files directory under the same name, returning
 * ProductInstaller success or failure codes instead of throwing.
 */
package com.telsarix.v3mobileplus.interfaces.installer;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset of the app to its files folder under the same name, so the installer can hand
 * it on.
 */
public class InternalManager {
	public static int copyToAssetFromInternalFile(Context context, String fileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(fileName);
			out = new FileOutputStream(context.getFilesDir() + "/" + fileName);
			byte[] buffer = new byte[8192];
			int n;
			// The asset is copied in chunks of up to 8192 bytes until read reports no more data.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return ProductInstaller.ERR_SUCCESS;
		} catch (Exception e) {
			// Any failure, such as a missing asset, gives ERR_FAILURE, and a partly written file
			// stays where it is.
			return ProductInstaller.ERR_FAILURE;
		} finally {
			// Each stream is closed in its own try block, so a failing close does not skip closing
			// the other.
			try { if (in != null) in.close(); } catch (Exception e) {}
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}
}
