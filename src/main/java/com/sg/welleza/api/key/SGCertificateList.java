/*
 * Walks directory trees for files named signcert.der, ignoring case. For each one whose directory
 * also holds signpri.key, it records a CertSet with the directory, subject DN, expiry string and
 * first policy OID. Filters added through setAllowOid and setAllowOidPattern take effect only if
 * added before load, because they are applied during the walk; with both lists empty, every such
 * certificate is kept. getSearchCert picks one gathered entry and remembers it as the one getCert
 * returns.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.asn1.x509.SimpleCertificate;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class SGCertificateList {
	/**
	 * Compared against each file name without regard to case in doFile.
	 */
	final String signCertname = "signcert.der";

	/**
	 * A certificate qualifies only when a file of this name, in any case, sits in the same
	 * directory.
	 */
	final String signKeyname = "signpri.key";

	final String kmCertname = "kmcert.der";

	final String kmKeyname = "kmpri.key";

	/**
	 * Entries in walk order; one certificate can appear more than once when it matches an allowed
	 * OID and also one or more patterns.
	 */
	ArrayList certsetlist = null;

	/**
	 * Set only by getSearchCert; null until then and after clear.
	 */
	CertSet selectCertSet = null;

	ArrayList allowOids = null;

	ArrayList oidPatterns = null;

	/**
	 * Thin wrapper over SimpleCertificate; parse errors surface as IOException from the
	 * constructors.
	 */
	public static class CertInfo {

		SimpleCertificate cert = null;

		public CertInfo(String path) throws IOException {
			cert = new SimpleCertificate(path);
		}

		public CertInfo(String filename, ByteBuffer buffer) throws IOException {
			cert = new SimpleCertificate(filename, buffer);
		}

		public Date getEndDate() {
			return cert.getEndDate();
		}

		public String getEndDateString() {
			return cert.getEndDateString();
		}

		public String getOID() {
			return cert.getOID();
		}

		public String[] getPolicyIdentifiers() {
			return cert.getPolicyIdentifiers();
		}

		public String getSubjectDN() {
			return cert.getSubjectDN();
		}

	}

	/**
	 * Plain holder whose fields start as empty strings, so an unset value reads as "" rather than
	 * null.
	 */
	public static class CertSet {
		private String certpath = "";

		private String subjectdn = "";

		private String lastdate = "";

		private String policyOid = "";

		public String getCertPath() {
			return certpath;
		}

		public String getNotAfter() {
			return lastdate;
		}

		public String getPolicyOid() {
			return policyOid;
		}

		public String getSubjectDN() {
			return subjectdn;
		}

		public void setCertPath(String certpath) {
			this.certpath = certpath;
		}

		public void setNotAfter(String lastdate) {
			this.lastdate = lastdate;
		}

		public void setPolicyOid(String policyOid) {
			this.policyOid = policyOid;
		}

		public void setSubjectDN(String subjectdn) {
			this.subjectdn = subjectdn;
		}
	}

	public SGCertificateList() {
		certsetlist = new ArrayList();
		allowOids = new ArrayList();
		oidPatterns = new ArrayList();
	}

	/**
	 * Recurses depth-first. A plain file returns at once, and a directory that cannot be listed
	 * ends that branch silently.
	 */
	private void doDir(File dir, String certname, int level) {
		if (this.isFile(dir))
			return;
		File files[] = dir.listFiles();
		if (files == null) {
			return;
		}
		level++;
		for (int i = 0; i < files.length; i++) {
			// A cheap prefilter on the full path string, so a file under a parent directory whose
			// name contains "der" or "key" also passes; doFile then requires the exact name.
			if ((files[i].toString().indexOf("der") > -1)
					|| (files[i].toString().indexOf("key") > -1)) {
				this.doFile(files[i], certname, level);
			}
			// Called for files too; they return immediately through the isFile check.
			doDir(files[i], certname, level);
		}
	}

	private void doFile(File file, String certname, int level) {
		if (file.getName().toLowerCase().equals(certname)) {
			CertInfo cert = null;
			try {
				// A certificate that cannot be parsed is skipped without any error.
				cert = new CertInfo(file.getPath());
			} catch (IOException e) {
				return;
			}
			// A certificate is kept only if signpri.key (any case) is in the same directory. Only the
			// first policy identifier is compared. A certificate with no policy identifiers is
			// skipped here.
			String[] policyIdentifiers = cert.getPolicyIdentifiers();
			// 특정oid 또는 전체를 All, null 일 경우는 전체를 선택
			// 그러나 Oid 리스트가 등록되어 있어도 pattern list 에
			// All문자가 존재할경우, 동일하게 비교하여 certset을 생성한다.
			if (allowOids != null && oidPatterns != null
					&& (!allowOids.isEmpty() || !oidPatterns.isEmpty())) {
				if (policyIdentifiers != null) {
					// The parent directory; it is stored with a trailing separator as the CertSet
					// path.
					String path = file.getPath().substring(0,
							file.getPath().lastIndexOf(File.separator));
					// Needs an exact match with the first policy identifier, and stops at the
					// first hit even when the key file is missing.
					for (int i = 0; i < allowOids.size(); i++) {
						String oid = (String) allowOids.get(i);
						if (policyIdentifiers[0].equals(oid)) {
							String signName = path + File.separator
									+ this.signKeyname;
							if (existsIgnoreCase(signName)) {
								CertSet certset = new CertSet();
								certset.setCertPath(path + File.separator);
								certset.setSubjectDN(cert.getSubjectDN());
								certset.setNotAfter(cert.getEndDateString());
								certset.setPolicyOid(policyIdentifiers[0]);
								certsetlist.add(certset);
							}
							break;
						}
					}

					// A pattern matches when it contains the OID as a substring, or is "*" or
					// blank after trimming. For example, OID "1.2.3" matches pattern "1.2.3.4.5".
					// There is no break, so each matching pattern adds another entry.
					for (int i = 0; i < oidPatterns.size(); i++) {
						String oidPattern = (String) oidPatterns.get(i);
						if (oidPattern.indexOf(policyIdentifiers[0]) > -1
								|| oidPattern.trim().equals("*")
								|| oidPattern.trim().equals("")) {
							String signName = path + File.separator
									+ this.signKeyname;
							if (existsIgnoreCase(signName)) {
								CertSet certset = new CertSet();
								certset.setCertPath(path + File.separator);
								certset.setSubjectDN(cert.getSubjectDN());
								certset.setNotAfter(cert.getEndDateString());
								certset.setPolicyOid(policyIdentifiers[0]);
								certsetlist.add(certset);
							}
						}
					}

				} else {
					return;
				}
			} else {
				// The unfiltered branch also keeps certificates without policy identifiers,
				// leaving policyOid as "".
				String path = file.getPath().substring(0,
						file.getPath().lastIndexOf(File.separator));
				String signName = path + File.separator + this.signKeyname;
				if (existsIgnoreCase(signName)) {
					CertSet certset = new CertSet();
					certset.setCertPath(path + File.separator);
					certset.setSubjectDN(cert.getSubjectDN());
					certset.setNotAfter(cert.getEndDateString());
					if (policyIdentifiers != null)
						certset.setPolicyOid(policyIdentifiers[0]);
					certsetlist.add(certset);
				}
			}
		}
	}

	/** Whether the file exists, its name compared without case as the certificate name is. */
	private boolean existsIgnoreCase(String name) {
		// Lists the parent directory and compares names ignoring case, because File.exists follows
		// the file system's own case rules.
		File file = new File(name);
		String[] names = file.getParentFile().list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equalsIgnoreCase(file.getName()))
				return true;
		return false;
	}

	private boolean isFile(File dir) {
		if (dir.isFile())
			return true;
		else
			return false;
	}
	
	/**
	 * Nulls the list instead of emptying it, so a later load or getSearchCert throws
	 * NullPointerException on this instance.
	 */
	public void clear() {
		certsetlist = null;
		selectCertSet = null;
	}

	public CertSet getCert() {
		return selectCertSet;
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	public ArrayList getCertSetList() {
		return certsetlist;
	}

	public CertSet getSearchCert(int index) {
		
		// An out-of-range index throws IndexOutOfBoundsException and keeps the previous selection.
		selectCertSet = (CertSet) certsetlist.get(index);
		return selectCertSet;
	}

	public void load(String filePath) {
		String[] filePaths = new String[1];
		filePaths[0] = filePath;
		load(filePaths);
	}

	public void load(String[] filePath) {
		for (int i = 0; i < filePath.length; i++) {
			File file = new File(filePath[i]);
			// Searches only for the signing certificate name; each path is walked in turn and
			// results accumulate in the same list.
			doDir(file, this.signCertname, -1);
		}
	}

	public void setAllowOid(String oid) {
		allowOids.add(oid);
	}

	public void setAllowOid(String[] oid) {
		allowOids.addAll(Arrays.asList(oid));
	}

	public void setAllowOidPattern(String oid) {
		oidPatterns.add(oid);
	}

	public void setAllowOidPattern(String[] oid) {
		oidPatterns.addAll(Arrays.asList(oid));
	}
}
