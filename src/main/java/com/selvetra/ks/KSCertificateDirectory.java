/*
 * Reads the external storage root path once, when the interface constant is first initialized.
 */
package com.selvetra.ks;

import android.os.Environment;

/** Where certificates are kept besides the app's data folder: the root of external storage. */
public interface KSCertificateDirectory {
	String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath();
}
