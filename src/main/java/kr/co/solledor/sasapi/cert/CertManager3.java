/*
 * Finds certificate folders on disk and turns them into the list the page picks from. certFolders
 * gives a sorted list, readCert parses one signCert.der, and getCertListToJson builds one JSON
 * object for each folder. CertImplements.findCert walks the same list with the same reader, so the
 * Path or Serial of an item leads back to the same folder.
 */
package kr.co.solledor.sasapi.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The user's public-key certificates of the NPKI store: NPKI/&lt;CA&gt;/USER/&lt;name&gt;/signCert.der
 * (with signPri.key beside it) under the external storage on Android, under the home folder on a
 * desktop.
 */
public class CertManager3 {

	static File npkiRoot() {
		if (SASEnvironment.isAndroid()) {
			return new File(android.os.Environment.getExternalStorageDirectory(), "NPKI");
		}
		return new File(System.getProperty("user.home"), "NPKI");
	}

	/**
	 * The folders that hold a signCert.der, sorted by path.
	 */
	static List<File> certFolders() {
		List<File> folders = new ArrayList<File>();
		File[] cas = npkiRoot().listFiles();
		// listFiles is null when the NPKI folder is missing or is not a folder, and the result is
		// then empty.
		if (cas == null) {
			return folders;
		}
		for (File ca : cas) {
			File[] users = new File(ca, "USER").listFiles();
			if (users == null) {
				continue;
			}
			for (File user : users) {
				if (new File(user, "signCert.der").isFile()) {
					folders.add(user);
				}
			}
		}
		// Sorting by path keeps the order the same between the listing and findCert.
		java.util.Collections.sort(folders);
		return folders;
	}

	static X509Certificate readCert(File folder) throws Exception {
		InputStream in = new FileInputStream(new File(folder, "signCert.der"));
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			// Closed in finally, so a file that fails to parse is not left open.
			in.close();
		}
	}

	/**
	 * One object a certificate: Subject, Issuer, Serial (hex), NotBefore, NotAfter (yyyy-MM-dd),
	 * Path; a file that is no certificate is skipped.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getCertListToJson() {
		JSONArray list = new JSONArray();
		// Dates are formatted in the JVM's default time zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (File folder : certFolders()) {
			try {
				X509Certificate cert = readCert(folder);
				JSONObject item = new JSONObject();
				item.put("Subject", cert.getSubjectX500Principal().getName());
				item.put("Issuer", cert.getIssuerX500Principal().getName());
				// Lower-case hex without leading zeros, the same form getSerial returns and
				// findCert compares.
				item.put("Serial", cert.getSerialNumber().toString(16));
				item.put("NotBefore", day.format(cert.getNotBefore()));
				item.put("NotAfter", day.format(cert.getNotAfter()));
				item.put("Path", folder.getAbsolutePath());
				list.add(item);
			} catch (Exception e) {
				Logger.log("CertManager3 skips " + folder + " : " + e.getMessage());
			}
		}
		return list;
	}
}
