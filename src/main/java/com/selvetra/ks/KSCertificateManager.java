/*
 * Static helpers that manage certificate and private-key files on Android. Some methods build
 * per-issuer directory paths under the app data directory or SDCARD_ROOT and create them. Others
 * save signing and key-management certificate/key pairs, read them back, or delete them. Password
 * checks and changes go through KSPkcs8Util; chain checks go through KSNative; a CRL query runs
 * over KSNet after a KSClient key exchange. Passwords arrive as String, byte[], encrypted input
 * with a tdkmac, or RSSecureData. The decoded byte forms are wiped with KSUtil.removeBytes or
 * clearPlain once the underlying call has returned. The libInitialize overloads set the shared
 * static InnerNativeLibraryPath and then call KSNative.getInstance().
 */
package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import com.selvetra.logging.ExceptionLogger;
import com.dalleria.securedata.RSSecureData;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class KSCertificateManager
implements KSCertificateDirectory {
	/**
	 * Bit flag for changePwd_s, tested there as option & 1. When set, the change is rejected with
	 * -1510 unless the old and new passwords are byte-for-byte equal.
	 */
	public static final int KSW_OPT_CHKPWD_ISSAME = 0x0001;
	/**
	 * Bit flag for changePwd_s, tested as option & 2. When set, the new password must pass
	 * KSUtil.isValidPassword. The flags combine, so option 3 applies both checks and option 0
	 * applies neither.
	 */
	public static final int KSW_OPT_CHKPWD_KISA = 0x0002;

	/**
	 * Shared mutable state written only by the libInitialize overloads. The no-argument form sets
	 * it to null; the Context form sets it even when the library file is missing; the String form
	 * sets it only when the file exists.
	 */
	public static String InnerNativeLibraryPath;
	/**
	 * Returns false when the path does not exist and deletes it directly when it is a file. For a
	 * directory, it recurses only into entries accepted by CertificateFilter and ANDs their
	 * results, so one failure makes the whole result false. The directory itself is kept. An empty
	 * directory yields true.
	 */
	public static boolean DeleteCerts(String file) {
		File f = new File(file);
		if(f.exists() == false) {
			return false;
		}

		if(f.isDirectory()) {
			boolean result = true;
			String[] files = f.list(new CertificateFilter());
			for (String fn : files) {
				result &= DeleteCerts(new File(f, fn).getPath());
			}
			return result;
		} else {
			return f.delete();
		}
	}

	/**
	 * Sends the KSClient init token with type byte 1, then reads one reply token and hands it to
	 * keyFinal. The keyFinal code is returned unchanged; a KSNetException from either network step
	 * reaches the caller.
	 */
	private static int performKeyExchange(KSNet ksNet, KSClient ksClient) throws KSNetException {
		ksNet.writeToken(ksClient.keyInit(), (byte) 1);

		return ksClient.keyFinal(ksNet.readToken());
	}

	/**
	 * Digests the DN bytes, encoded in the platform default charset, with the algorithm named by
	 * KSX501Name. Returns the digest as lowercase hex, two characters per byte, or null when the
	 * algorithm is unavailable.
	 */
	private static String hashToHex(String dn) {
		try {
			MessageDigest digest = MessageDigest.getInstance(KSX501Name.getString(""));

			digest.update(dn.getBytes());
			byte[] md = digest.digest();
			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < md.length; ++i) {
				// Adding 256 to the unsigned byte gives a value from 256 to 511, which is always
				// three hex digits; substring(1) drops the leading 1 so each byte keeps a zero
				// pad. Example: byte 0x0A is 10, plus 256 gives 266, which is "10a", which becomes
				// "0a"; byte -1 is 255, which gives 511, "1ff", then "ff".
				buf.append(Integer.toString(256 + (md[i] & 255), 16).substring(1));
			}

			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the app data directory unless the external storage state equals the KSX501Name string,
	 * in which case it uses the external storage directory. It then appends endPath as given, with
	 * no separator added and no directory created.
	 */
	private static String resolveStoragePath(String endPath, Context c) {
		StringBuilder buf;
		if (!Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
		} else {
			buf = new StringBuilder().insert(0, Environment.getExternalStorageDirectory().getPath());
		}

		buf.append(endPath);
		return buf.toString();
	}

	/**
	 * Builds dataDir, then fixed segments, then an issuer segment, then USER and subject, and
	 * creates the directories. Each listed issuer name appends itself before the shared tail. The
	 * group of four issuer names gets a Certificate subtree with no USER or subject level. Any
	 * other issuer gets issuer/USER/subject inline. The mkdirs result is ignored, so the path is
	 * returned even when creation fails.
	 */
	private static String ensureIssuerDirectory(String issuer, String subject, Context c) {
		String path;
		StringBuilder buf;
		if (issuer.equals("yessign")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("yessign");
		} else if (issuer.equals("SignKorea")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("SignKorea");
		} else if (issuer.equals("KICA")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("KICA");
		} else if (issuer.equals("CrossCert")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("CrossCert");
		} else if (issuer.equals("TradeSign")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("TradeSign");
		} else if (issuer.equals("")) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("");
		} else if (issuer.equals("Government of Korea")||
				KSX501Name.getString("").equals(issuer)||
				KSX501Name.getString("").equals(issuer)||
				KSX501Name.getString("").equals(issuer)) {
			buf = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("Certificate");
			buf.append(KSX501Name.getString(""));
			path = buf.append("").toString();
			// This branch returns early and skips the USER/subject tail shared by the named
			// issuers.
			new File(path).mkdirs();
			return path;
		} else {
			path = new StringBuilder().insert(0, c.getApplicationInfo().dataDir)
					.append(KSX501Name.getString("")).append("")
					.append(KSX501Name.getString("")).append(issuer)
					.append(KSX501Name.getString("")).append("USER")
					.append(KSX501Name.getString("")).append(subject).toString();
			new File(path).mkdirs();
			return path;
		}

		// Shared tail for the named-issuer branches; the branches that return early never reach
		// it.
		buf.append(KSX501Name.getString(""));
		buf.append("USER");
		buf.append(KSX501Name.getString(""));
		path = buf.append(subject).toString();
		File dirs = new File(path);
		dirs.mkdirs();
		return path;
	}

	/**
	 * Asks KSCertificateLoader for an existing user directory belonging to the organisation. It is
	 * used only when non-null and present on disk. Otherwise the fallback is encodingPath plus
	 * fixed segments, orgGPKI and USER. In both cases a separator and subject are appended.
	 * Nothing is created on disk here, so callers that write files make the directory first.
	 */
	private static String resolveUserCertPath(String encodingPath, String orgGPKI, String subject) {
		String alternatePath = KSCertificateLoader.getUserPathFromOrgPath(new StringBuilder().insert(0, encodingPath).append("").append(KSX501Name.getString("")).append(orgGPKI).toString());
		StringBuilder buf;
		if(alternatePath != null && new File(alternatePath).exists()) {
			buf = new StringBuilder().insert(0, alternatePath);
		} else {
			buf = new StringBuilder().insert(0, encodingPath);
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append(orgGPKI);
			buf.append(KSX501Name.getString(""));
			buf.append("USER");
		}

		encodingPath = buf.append(KSX501Name.getString("")).append(subject).toString();
		return encodingPath;
	}

	/**
	 * Same layout as ensureIssuerDirectory but rooted at the given path. The listed issuer names
	 * reset gpki, so the shared tail appends the reset value instead of the issuer name. The
	 * four-name group goes to Certificate/class2 with no USER or dn level. Unknown issuers keep
	 * gpki and get gpki/USER/dn.
	 */
	private static String ensureCertDirectory(String path, String gpki, String dn, Context c) {
		StringBuilder buf;
		if (gpki.equals("yessign")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("SignKorea")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("KICA")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("CrossCert")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("TradeSign")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("")) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			gpki = "";
		} else if (gpki.equals("Government of Korea")||
				KSX501Name.getString("").equals(gpki)||
				KSX501Name.getString("").equals(gpki)||
				KSX501Name.getString("").equals(gpki)) {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("Certificate");
			buf.append(KSX501Name.getString(""));
			buf.append("class2");
			path = buf.toString();
			new File(path).mkdirs();
			return path;
		} else {
			buf = new StringBuilder().insert(0, path);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
		}

		buf.append(gpki);
		buf.append(KSX501Name.getString(""));
		buf.append("USER");
		buf.append(KSX501Name.getString(""));
		buf.append(dn);
		path = buf.toString();
		File dirs = new File(path);
		dirs.mkdirs();
		return path;
	}

	/**
	 * Passes the chain with an empty second buffer and length 0 to KSVerifyChain and returns the
	 * native result code. A null caChain throws NullPointerException on the length read.
	 */
	public static int chainVerify(byte[] caChain) {
		byte[] byteCertBase32 = new byte[0];
		return KSNative.getInstance().KSVerifyChain(caChain, caChain.length, byteCertBase32, byteCertBase32.length);
	}

	/**
	 * Uses cert.getKeyPath() as the key file and leaves wiping of both password arrays to the
	 * caller.
	 */
	public static int changeBytePwd(KSCertificate cert, byte[] prevPasswd, byte[] newPasswd) {
		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.changeBytePwd(keyFilePath, prevPasswd, newPasswd);
	}

	/**
	 * Decodes both encrypted passwords with their tdkmac values; a failure in either decode
	 * returns FAIL_TRANSKEY_DECRYPT. The new password is then checked with KSUtil.isValidPassword
	 * before the key file is touched. An invalid password returns KS_INVALID_PASSWORD, and a
	 * KSException from the check returns its errorCode. Both decoded arrays are wiped on each of
	 * these exits.
	 */
	public static int changeBytePwdWithComplexity_T(KSCertificate cert, byte[] prevPwd, byte[] tdkmac, byte[] newPwd, byte[] tdkmac2) {
		byte[] prev;
		byte[] next;

		try {
			prev = KSUtil.getPasswdFromTranskeyEncData(prevPwd, tdkmac);
			next = KSUtil.getPasswdFromTranskeyEncData(newPwd, tdkmac2);
		} catch (KSException e) {
			return KSException.FAIL_TRANSKEY_DECRYPT;
		}

		try {
			if (KSUtil.isValidPassword(next) == false) {
				KSUtil.removeBytes(prev);
				KSUtil.removeBytes(next);
				return KSException.KS_INVALID_PASSWORD;
			}
		} catch (KSException e) {
			KSUtil.removeBytes(prev);
			KSUtil.removeBytes(next);
			return e.errorCode;
		}

		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// The result is captured first so the decoded passwords are wiped before returning,
		// whatever the change result.
		int result = pkcs8.changeBytePwd(keyFilePath, prev, next);
		KSUtil.removeBytes(prev);
		KSUtil.removeBytes(next);

		return result;
	}

	/**
	 * Same decode-change-wipe sequence as changeBytePwdWithComplexity_T, but with no complexity
	 * check on the new password.
	 */
	public static int changeBytePwd_T(KSCertificate cert, byte[] prevPwd, byte[] tdkmac, byte[] newPwd, byte[] tdkmac2) {
		byte[] prev;
		byte[] next;

		try {
			prev = KSUtil.getPasswdFromTranskeyEncData(prevPwd, tdkmac);
			next = KSUtil.getPasswdFromTranskeyEncData(newPwd, tdkmac2);
		} catch (KSException e) {
			return KSException.FAIL_TRANSKEY_DECRYPT;
		}

		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		int result = pkcs8.changeBytePwd(keyFilePath, prev, next);
		KSUtil.removeBytes(prev);
		KSUtil.removeBytes(next);

		return result;
	}

	public static int changePwd(KSCertificate cert, String prevPwd, String newPwd) {
		// Converts both strings with the platform default charset; these byte copies are not wiped
		// afterwards.
		return changeBytePwd(cert, prevPwd.getBytes(), newPwd.getBytes());
	}

	public static int changePwd(String certFolder, String prevPwd, String newPwd) {
		// Derives the key file from a folder via KSUtil.makeKeyFilePath and uses the String-based
		// change in KSPkcs8Util.
		String keyFilePath = KSUtil.makeKeyFilePath(certFolder);
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.changePwd(keyFilePath, prevPwd, newPwd);
	}

	/**
	 * Each RSSecureData must hold data and return a non-null getData(), otherwise the result is
	 * KS_INVALID_RSSECDATA. The ISSAME and KISA option bits are then applied in that order before
	 * the key file password is changed.
	 */
	public static int changePwd_s(KSCertificate cert, RSSecureData prevPwd, RSSecureData newPwd, int option) {
		if(!prevPwd.hasSecureData()) {
			return KSException.KS_INVALID_RSSECDATA;
		} else {
			byte[] prev = prevPwd.getData();
			if(prev == null) {
				return KSException.KS_INVALID_RSSECDATA;
			} else if(!newPwd.hasSecureData()) {
				return KSException.KS_INVALID_RSSECDATA;
			} else {
				byte[] next = newPwd.getData();
				if(next == null) {
					return KSException.KS_INVALID_RSSECDATA;
				} else if((option & 1) > 0 && (prev.length != next.length | !Arrays.equals(prev, next))) {
					prevPwd.clearPlain();
					newPwd.clearPlain();
					return -1510;
				} else {
					try {
						// The complexity check runs only when the 0x0002 bit is set.
						if((option & 2) > 0 && !KSUtil.isValidPassword(next)) {
							prevPwd.clearPlain();
							newPwd.clearPlain();
							return KSException.KS_INVALID_PASSWORD;
						}
					} catch (KSException e) {
						prevPwd.clearPlain();
						newPwd.clearPlain();
						return e.errorCode;
					}

					String keyFilePath = cert.getKeyPath();
					KSPkcs8Util pkcs8 = new KSPkcs8Util();
					// The plaintexts are cleared after the change so they do not outlive the call,
					// whatever the result.
					int result = pkcs8.changeBytePwd(keyFilePath, prev, next);
					prevPwd.clearPlain();
					newPwd.clearPlain();
					return result;
				}
			}
		}
	}

	/**
	 * Delegates to KSPkcs8Util using the certificate's key path; the password array is left to the
	 * caller.
	 */
	public static boolean checkBytePwd(KSCertificate cert, byte[] pwd) {
		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.checkBytePwd(keyFilePath, pwd);
	}

	/**
	 * A decode failure or a null decoded password yields false without touching the key file.
	 * Otherwise the decoded bytes are wiped right after the check.
	 */
	public static boolean checkBytePwd_T(KSCertificate cert, byte[] pwd, byte[] tdkmac) {
		byte[] keyPassword = null;

		try {
			keyPassword = KSUtil.getPasswdFromTranskeyEncData(pwd, tdkmac);
		} catch (KSException e) {
			return false;
		}

		if(keyPassword == null) {
			return false;
		} else {
			String keyFilePath = cert.getKeyPath();
			KSPkcs8Util pkcs8 = new KSPkcs8Util();
			boolean verify = pkcs8.checkBytePwd(keyFilePath, keyPassword);
			KSUtil.removeBytes(keyPassword);
			return verify;
		}
	}

	/**
	 * Checks a String password against the key file named by cert.getKeyPath().
	 */
	public static boolean checkPwd(KSCertificate cert, String pwd) {
		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.checkPwd(keyFilePath, pwd);
	}

	/**
	 * Folder form: the key file name comes from KSUtil.makeKeyFilePath.
	 */
	public static boolean checkPwd(String certFolder, String pwd) {
		String keyFilePath = KSUtil.makeKeyFilePath(certFolder);
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.checkPwd(keyFilePath, pwd);
	}

	/**
	 * Returns false when pwd holds no data or yields null. Otherwise the plaintext is cleared
	 * after the check.
	 */
	public static boolean checkPwd_s(KSCertificate cert, RSSecureData pwd) {
		if(!pwd.hasSecureData()) {
			return false;
		} else {
			byte[] keyPassword = pwd.getData();
			if(keyPassword == null) {
				return false;
			} else {
				String keyFilePath = cert.getKeyPath();
				KSPkcs8Util pkcs8 = new KSPkcs8Util();
				boolean result = pkcs8.checkBytePwd(keyFilePath, keyPassword);
				pwd.clearPlain();
				return result;
			}
		}
	}

	/**
	 * Hands cert.getCertPath() to the String overload as its folder, where it goes through
	 * KSUtil.makeCertFilePath.
	 */
	public static String crlVerify(KSCertificate cert, String crlUrl, int port) {
		return crlVerify(cert.getCertPath(), crlUrl, port);
	}

	/**
	 * Reports the outcome as a Korean user-facing message, not a code. In order it reads the
	 * certificate file, connects to crlUrl:port, performs a key exchange, sends the encrypted
	 * certificate, and reads one reply. Each failing step returns its own message: cannot load
	 * certificate, cannot connect, key exchange failed, cannot send, or cannot receive.
	 */
	public static String crlVerify(String certFolder, String crlUrl, int port) {
		KSClient ksClient = new KSClient();
		byte[] payloadUserCert;
		String certFilePath = KSUtil.makeCertFilePath(certFolder);

		try {
			payloadUserCert = KSUtil.readFile(certFilePath);
		} catch (IOException e) {
			return "인증서를 로드할 수 없습니다.";
		}

		KSNet ksNet;
		try {
			ksNet = new KSNet(crlUrl, port);
		} catch (KSNetException e) {
			return "CRL 검증 서버와 연결할 수 없습니다.";
		}

		try {
			int keyResult = performKeyExchange(ksNet, ksClient);
			// Negative results are failures. Only -100 earns one retry; other negatives return a
			// message with the code embedded between two KSX501Name strings.
			if(keyResult < 0) {
				if(keyResult != -100) {
					return new StringBuilder().insert(0, KSX501Name.getString("")).append(keyResult).append(KSX501Name.getString("")).toString();
				}

				// retry the key exchange once
				keyResult = performKeyExchange(ksNet, ksClient);
				if(keyResult < 0) {
					return new StringBuilder().insert(0, KSX501Name.getString("")).append(keyResult).append(KSX501Name.getString("")).toString();
				}
			}
		} catch (Exception e) {
			return "CRL 검증 서버와 키교환을 실패하였습니다.";
		}

		try {
			// two-byte big-endian length prefix followed by the certificate
			byte[] padData = new byte[payloadUserCert.length + 2];
			// Two-byte big-endian length prefix. Example: 1234 bytes is 0x04D2, so padData[0] is
			// 0x04 and padData[1] is 0xD2. Only the low 16 bits are written, so the prefix matches
			// the real length only up to 65535 bytes.
			padData[0] = (byte) (payloadUserCert.length >>> 8 & 255);
			padData[1] = (byte) (payloadUserCert.length & 255);
			System.arraycopy(payloadUserCert, 0, padData, 2, payloadUserCert.length);
			// Type byte -16 tags the encrypted certificate message; it is sent only after a
			// successful key exchange, since ksClient.encrypt relies on it.
			ksNet.writeToken(ksClient.encrypt(padData), (byte) -16);
		} catch (Exception e) {
			return "CRL 검증 서버로 메시지를 전송할 수 없습니다.";
		}

		try {
			byte[] response = ksNet.readToken();
			// A null reply is reported as an invalid certificate. Any non-null reply leads to the
			// valid-certificate message without its content being examined.
			if(response == null) {
				return "해당 인증서는 유효하지 않은 인증서입니다.";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";
		}

		return "해당 인증서는 유효한 인증서입니다.";
	}

	/**
	 * Takes one of two layouts depending on whether cert.getPath() contains the marker string. In
	 * the first, the cert file and then the key file are deleted, each path built by KSUtil, and
	 * the first failure returns its specific code. The key-management cert and key are then looked
	 * for at names made by string replacement and deleted only if present. A failure part-way
	 * leaves earlier deletions done. Success returns 0.
	 */
	public static int deleteCert(KSCertificate cert) {
		String certPath = cert.getPath();
		if(certPath.contains("")) {
			String certPathMsg = KSUtil.makeCertFilePath(cert.getCertPath());
			String keyPathMsg = KSUtil.makeKeyFilePath(cert.getKeyPath());
			if(new File(certPathMsg).delete() == false) {
				return KSException.FAIL_CERT_DELETE;
			} else {
				if(new File(keyPathMsg).delete() == false) {
					return KSException.FAIL_KEY_DELETE;
				} else {
					File kmCert = new File(certPathMsg.replace(KSX501Name.getString(""), KSX501Name.getString("")));
					if(kmCert.exists() && kmCert.delete() == false) {
						return KSException.FAIL_KMCERT_DELETE;
					} else {
						File kmKey = new File(keyPathMsg.replace(KSX501Name.getString(""), KSX501Name.getString("")));
						if(kmKey.exists() && kmKey.delete() == false) {
							return KSException.FAIL_KMKEY_DELETE;
						} else {
							return 0;
						}
					}
				}
			}
		} else {
			File certPathMsg1 = new File(cert.getCertPath());
			File keyPathMsg1 = new File(cert.getKeyPath());
			// When either path lacks the marker and neither path is a directory, the whole
			// certificate directory is removed. If either path is a directory, the folder overload
			// handles certPath.
			if(!cert.getCertPath().contains(KSX501Name.getString("")) || !cert.getKeyPath().contains(KSX501Name.getString(""))) {
				File dirPath = new File(cert.getDirPath());
				if(!certPathMsg1.isDirectory() && !keyPathMsg1.isDirectory()) {
					// deleteFolder removes only regular files, so dirPath.delete() succeeds only
					// when no subdirectories remain; otherwise FAIL_KEY_DELETE is returned.
					return deleteFolder(dirPath)&&dirPath.delete()?0:KSException.FAIL_KEY_DELETE;
				} else {
					return deleteCert(certPath);
				}
			} else if(certPathMsg1.delete() == false) {
				return KSException.FAIL_KEY_DELETE;
			} else if(keyPathMsg1.delete() == false) {
				return KSException.FAIL_KEY_DELETE;
			} else {
				return 0;
			}
		}
	}

	/**
	 * A null or empty folder returns FAIL_CERT_DELETE. keyPathMsg is the folder with the first
	 * matching marker string removed.
	 */
	public static int deleteCert(String folder) {
		if(folder != null && !folder.equals("")) {
			String keyPathMsg = folder;
			if(folder.contains(KSX501Name.getString(""))) {
				keyPathMsg = folder.replace(KSX501Name.getString(""), "");
			} else if(folder.contains(KSX501Name.getString(""))) {
				keyPathMsg = folder.replace(KSX501Name.getString(""), "");
			}

			String kmCert2 = KSUtil.makeCertFilePath(folder);
			String kmKey1 = KSUtil.makeKeyFilePath(folder);
			int kmKeyFile = 0;
			// Both deletions are attempted even if the first fails. When both fail,
			// FAIL_KEY_DELETE wins because it is assigned last.
			if(new File(kmCert2).delete() == false) {
				kmKeyFile = KSException.FAIL_CERT_DELETE;
			}

			if(new File(kmKey1).delete() == false) {
				kmKeyFile = KSException.FAIL_KEY_DELETE;
			}

			// The two companion files next to keyPathMsg are removed if present, and their delete
			// results are ignored.
			File file = new File(new StringBuilder().insert(0, keyPathMsg).append(KSX501Name.getString("")).toString());
			if(file.exists()) {
				file.delete();
			}

			File file2 = new File(new StringBuilder().insert(0, keyPathMsg).append(KSX501Name.getString("")).toString());
			if(file2.exists()) {
				file2.delete();
			}

			if(folder.contains("")) {
				return kmKeyFile;
			} else {
				// The base path itself is removed last; File.delete succeeds here only for a file
				// or an empty directory, and the outcome does not change the returned code.
				File file3 = new File(keyPathMsg);
				if(file3.exists()) {
					file3.delete();
				}

				return kmKeyFile;
			}
		} else {
			return KSException.FAIL_CERT_DELETE;
		}
	}

	/**
	 * Deletes only entries that are regular files and ignores each delete result, so true means no
	 * exception occurred, not that every file was removed. Directory paths in the list are
	 * skipped.
	 */
	public static boolean deleteFiles(List<String> files) {
		try {
			Iterator it = files.iterator();

			while(it.hasNext()) {
				String s = (String)it.next();
				File f = new File(s);
				if(f.isFile()) {
					f.delete();
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Collects the whole tree with searchFolder and deletes the regular files in it. The
	 * directories, including folder itself, are left in place.
	 */
	public static boolean deleteFolder(File folder) {
		LinkedList<String> files = new LinkedList<>();
		searchFolder(folder, files);
		return deleteFiles(files);
	}

	/**
	 * Walks depth-first and adds each child's absolute path after its own subtree, so deeper
	 * entries come first. Unreadable directories are listed but not entered. A null listFiles
	 * result, for a non-directory or an I/O error, leaves the list unchanged. The same list
	 * instance is returned.
	 */
	public static List<String> searchFolder(File Folder, List<String> fileList) {
		File[] tmp = Folder.listFiles();
		if(tmp != null) {
			int i = 0;

			for(int len = tmp.length; i < len; ++i) {
				if(tmp[i].isDirectory() && tmp[i].canRead()) {
					fileList = searchFolder(tmp[i], fileList);
				}

				fileList.add(tmp[i].getAbsolutePath());
			}
		}

		return fileList;
	}

	/**
	 * Chooses the base by external storage state: the app data directory when it differs from the
	 * KSX501Name string, SDCARD_ROOT when it matches. It then appends fixed segments and the
	 * issuer folder; an unknown issuer uses belong itself. Unlike the ensure* helpers, nothing is
	 * created on disk.
	 */
	public static String getCaCertPath(String belong, Context c) {
		StringBuilder caCertPath;
		if(!Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			if(belong.equals("yessign")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("yessign");
			} else if(belong.equals("SignKorea")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("SignKorea");
			} else if(belong.equals("KICA")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("KICA");
			} else if(belong.equals("CrossCert")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("CrossCert");
			} else if(belong.equals("TradeSign")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("TradeSign");
			} else if(belong.equals("")) {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
			} else {
				caCertPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append(belong);
			}
		} else if(Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			if(belong.equals("yessign")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("yessign");
			} else if(belong.equals("SignKorea")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("SignKorea");
			} else if(belong.equals("KICA")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("KICA");
			} else if(belong.equals("CrossCert")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("CrossCert");
			} else if(belong.equals("TradeSign")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("TradeSign");
			} else if(belong.equals("")) {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
			} else {
				caCertPath = new StringBuilder().insert(0, SDCARD_ROOT);
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append("");
				caCertPath.append(KSX501Name.getString(""));
				caCertPath.append(belong);
			}
		} else {
			// Reached only when neither storage-state test holds, and the caller then gets null.
			return null;
		}

		return caCertPath.toString();
	}

	/**
	 * Reads the file at cert.getCertPath() as is; any IOException becomes null.
	 */
	public static byte[] getCert(KSCertificate cert) {
		String certFilePath = cert.getCertPath();

		try {
			return KSUtil.readFile(certFilePath);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Folder form: the cert file name comes from KSUtil.makeCertFilePath.
	 */
	public static byte[] getCert(String certFolder) {
		String certFilePath = KSUtil.makeCertFilePath(certFolder);

		try {
			return KSUtil.readFile(certFilePath);
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] getKmCert(KSCertificate cert) {
		try {
			// Non-GPKI certificates are looked up from their directory path, GPKI ones from the
			// cert path rewritten by string replacement. A KSException from either lookup becomes
			// null.
			return !cert.isGPKI()?getKmCert(cert.getDirPath()):getKmCert(cert.getCertPath().replace(KSX501Name.getString(""), KSX501Name.getString("")));
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The dirPath-plus-suffix location is read first when the marker is present. The replaced path
	 * is tried only if data is still null. An IOException from the first read ends the method with
	 * null, so the fallback does not run after a thrown read error.
	 */
	public static byte[] getKmCert(String dirPath) {
		try {
			byte[] data = null;
			if(dirPath.contains("")) {
				data = KSUtil.readFile(new StringBuilder().insert(0, dirPath).append(KSX501Name.getString("")).toString());
			}

			if(data == null && dirPath.contains("")) {
				data = KSUtil.readFile(dirPath.replace(KSX501Name.getString(""), KSX501Name.getString("")));
			}

			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] getKmPri(KSCertificate cert) {
		try {
			// Same GPKI and non-GPKI path choice as getKmCert, for the key-management private key.
			return !cert.isGPKI()?getKmPri(cert.getDirPath()):getKmPri(cert.getCertPath().replace(KSX501Name.getString(""), KSX501Name.getString("")));
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same two-location lookup as getKmCert(String), using the private-key suffixes.
	 */
	public static byte[] getKmPri(String dirPath) {
		try {
			byte[] data = null;
			if(dirPath.contains("")) {
				data = KSUtil.readFile(new StringBuilder().insert(0, dirPath).append(KSX501Name.getString("")).toString());
			}

			if(data == null && dirPath.contains("")) {
				data = KSUtil.readFile(dirPath.replace(KSX501Name.getString(""), KSX501Name.getString("")));
			}

			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the raw key file bytes from cert.getKeyPath(), or null on an IOException.
	 */
	public static byte[] getPri(KSCertificate cert) {
		String keyFilePath = cert.getKeyPath();

		try {
			return KSUtil.readFile(keyFilePath);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Folder form: the key file name comes from KSUtil.makeKeyFilePath.
	 */
	public static byte[] getPri(String certFolder) {
		String keyFilePath = KSUtil.makeKeyFilePath(certFolder);

		try {
			return KSUtil.readFile(keyFilePath);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Passes the key path and password to KSPkcs8Util.getRandom and returns its result as is.
	 */
	public static byte[] getRandom(KSCertificate cert, String pwd) {
		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.getRandom(keyFilePath, pwd);
	}

	public static byte[] getRandom(KSCertificate cert, byte[] pwd) {
		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.getRandom(keyFilePath, pwd);
	}

	/**
	 * Folder form: the key path is derived with KSUtil.makeKeyFilePath.
	 */
	public static byte[] getRandom(String certFolder, String pwd) {
		String keyFilePath = KSUtil.makeKeyFilePath(certFolder);
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.getRandom(keyFilePath, pwd);
	}

	/**
	 * Returns null when decoding fails. Otherwise the decoded password is wiped after getRandom
	 * returns.
	 */
	public static byte[] getRandom_T(KSCertificate cert, byte[] pwd, byte[] tdkmac) {
		byte[] random = null;
		byte[] keyPassword = null;

		try {
			keyPassword = KSUtil.getPasswdFromTranskeyEncData(pwd, tdkmac);
		} catch (KSException e) {
			return null;
		}

		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		random = pkcs8.getRandom(keyFilePath, keyPassword);
		KSUtil.removeBytes(keyPassword);
		return random;
	}

	/**
	 * When pwd holds no secure data, the call still goes ahead with a null password. Only a null
	 * getData() after hasSecureData() returns null early.
	 */
	public static byte[] getRandom_s(KSCertificate cert, RSSecureData pwd) {
		byte[] keyPassword = null;
		if(pwd.hasSecureData()) {
			keyPassword = pwd.getData();
			if(keyPassword == null) {
				return null;
			}
		}

		String keyFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		byte[] result = pkcs8.getRandom(keyFilePath, keyPassword);
		pwd.clearPlain();
		return result;
	}

	/**
	 * Mirror of ensureIssuerDirectory rooted at SDCARD_ROOT with the same branch layout; c is not
	 * used.
	 */
	private static String ensureSdcardIssuerDirectory(String issuer, String subject, Context c) {
		String path;
		StringBuilder buf;
		if (issuer.equals("yessign")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("yessign");
		} else if (issuer.equals("SignKorea")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("SignKorea");
		} else if (issuer.equals("KICA")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("KICA");
		} else if (issuer.equals("CrossCert")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("CrossCert");
		} else if (issuer.equals("TradeSign")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("TradeSign");
		} else if (issuer.equals("")) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("");
		} else if (issuer.equals("Government of Korea")||
				KSX501Name.getString("").equals(issuer)||
				KSX501Name.getString("").equals(issuer)||
				KSX501Name.getString("").equals(issuer)) {
			buf = new StringBuilder().insert(0, SDCARD_ROOT);
			buf.append(KSX501Name.getString(""));
			buf.append("");
			buf.append(KSX501Name.getString(""));
			buf.append("Certificate");
			buf.append(KSX501Name.getString(""));
			path = buf.append("").toString();
			new File(path).mkdirs();
			return path;
		} else {
			path = new StringBuilder().insert(0, SDCARD_ROOT)
					.append(KSX501Name.getString("")).append("")
					.append(KSX501Name.getString("")).append(issuer)
					.append(KSX501Name.getString("")).append("USER")
					.append(KSX501Name.getString("")).append(subject).toString();
			new File(path).mkdirs();
			return path;
		}

		buf.append(KSX501Name.getString(""));
		buf.append("USER");
		buf.append(KSX501Name.getString(""));
		path = buf.append(subject).toString();
		File dirs = new File(path);
		dirs.mkdirs();
		return path;
	}

	/**
	 * Sets InnerNativeLibraryPath to null, then calls KSNative.getInstance(). Returns
	 * SYSTEM_NATIVE_INIT_SUCC whenever getInstance() returns.
	 */
	public static int libInitialize() {
		InnerNativeLibraryPath = null;
		KSNative.getInstance();
		return KSException.SYSTEM_NATIVE_INIT_SUCC;
	}

	public static int libInitialize(Context c) {
		// The static is assigned before the existence test, so it keeps this path even when
		// FAIL_NOT_EXIST_LIBRARY is returned.
		InnerNativeLibraryPath = new StringBuilder().insert(0, c.getApplicationInfo().dataDir).append(KSX501Name.getString("")).toString();
		if(!new File(InnerNativeLibraryPath).exists()) {
			return KSException.FAIL_NOT_EXIST_LIBRARY;
		} else {
			KSNative.getInstance();
			return KSException.APP_NATIVE_INIT_SUCC;
		}
	}

	public static int libInitialize(String nativeLibraryPath) {
		// The suffix is appended to the caller's path, and the static changes only after the file
		// is found; on failure the previous value stays.
		nativeLibraryPath = new StringBuilder().insert(0, nativeLibraryPath).append(KSX501Name.getString("")).toString();
		if(!new File(nativeLibraryPath).exists()) {
			return KSException.FAIL_NOT_EXIST_LIBRARY;
		} else {
			InnerNativeLibraryPath = nativeLibraryPath;
			KSNative.getInstance();
			return KSException.PATH_NATIVE_INIT_SUCC;
		}
	}

	/**
	 * Returns false for a null path or any exception, and a failure after the cert write can leave
	 * the cert on disk without its key. GPKI certificates are filed by subject CN in a subfolder
	 * chosen by the OID; others by organisation and subject DN under a user directory. certPath is
	 * rewritten to the key file name before the final write.
	 */
	public static boolean saveCertAndKey(String certPath, byte[] cert, byte[] key, Context c) {
		if(certPath == null) {
			return false;
		} else {
			try {
				File dir = new File(certPath);
				if(!dir.exists()) {
					dir.mkdirs();
				}

				if(!certPath.endsWith(KSX501Name.getString(""))) {
					certPath = new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).toString();
				}

				KSX509Util x509cert = new KSX509Util(cert);
				String issuer;
				// For GPKI, the OID decides which subfolder receives the CN-named files; both
				// branches follow the same steps with different KSX501Name strings.
				if(x509cert.isGPKI()) {
					issuer = new String(x509cert.subject.getCn());
					if(new String(x509cert.getOID()).contains(KSX501Name.getString(""))) {
						(new File(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).toString())).mkdirs();
						KSUtil.saveFileAppend(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(issuer).append(KSX501Name.getString("")).toString(), cert, false);
						certPath = new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(issuer).append(KSX501Name.getString("")).toString();
					} else {
						(new File(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).toString())).mkdirs();
						KSUtil.saveFileAppend(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(issuer).append(KSX501Name.getString("")).toString(), cert, false);
						certPath = new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(issuer).append(KSX501Name.getString("")).toString();
					}
				} else {
					issuer = new String(x509cert.subject.getO());
					String target = x509cert.getSubjectDn();
					KSCertificateLoader.ensureDirectoryTree(certPath, c);
					String realPath = KSCertificateLoader.getUserPathFromOrgPath(new StringBuilder().insert(0, certPath).append("").append(KSX501Name.getString("")).append(issuer).toString());
					String userPath;
					// An existing user directory for the organisation is preferred;
					// resolveUserCertPath is the fallback, and mkdirs follows in either case.
					if(realPath != null && new File(realPath).exists()) {
						userPath = new StringBuilder().insert(0, realPath).append(KSX501Name.getString("")).append(target).toString();
					} else {
						userPath = resolveUserCertPath(certPath, issuer, target);
					}

					(new File(userPath)).mkdirs();
					KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
					certPath = new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString();
				}

				// By now certPath names the key file beside the saved certificate, so the key is
				// written last.
				KSUtil.saveFileAppend(certPath, key, false);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public static boolean saveCertAndKey(byte[] cert, byte[] key, Context c) {
		// The destination root comes from KSCertificateLoader, given the current storage state.
		String path = KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(), KSX501Name.getString(""), c);
		return saveCertAndKey(path, cert, key, c);
	}

	public static boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
		boolean tmp = saveCertAndKey(KSCertificateLoader.getDefaultStorageRoot(c), cert, key, c);
		// Because of &&, the key-management pair is saved only after the signing pair succeeds.
		return tmp && savekmCertAndKey(KSCertificateLoader.getDefaultStorageRoot(c), kmCert, kmKey, c);
	}

	public static boolean saveCertAndKey_ISP(String cert, String key, Context c) {
		String certPath = new StringBuilder().insert(0, KSCertificateLoader.getDefaultStorageRoot(c)).append(KSX501Name.getString("")).toString();
		return saveCertAndKey_ISP(cert, key, certPath, c);
	}

	/**
	 * cert is PEM text, parsed only to get its subject DN, and the key is written as text too. The
	 * file base name comes from the DN digest. Both texts are written with the platform default
	 * charset. Any exception returns false, including a null or short digest: after dropping 24
	 * hex characters, at least 8 must remain.
	 */
	public static boolean saveCertAndKey_ISP(String cert, String key, String certPath, Context c) {
		try {
			KSX509Util x509 = new KSX509Util(KSPem.decode(cert));
			String crossSubject = x509.getSubjectDn();
			String signSubject = hashToHex(crossSubject);
			signSubject = signSubject.substring(24);
			// file name: the first four hex byte pairs in reverse order
			String crossDn = new StringBuilder().insert(0, signSubject.substring(6, 8)).append(signSubject.substring(4, 6)).append(signSubject.substring(2, 4)).append(signSubject.substring(0, 2)).toString();
			File path = new File(certPath);
			if(!path.exists()) {
				path.mkdirs();
			}

			// A path that exists as a regular file cannot hold the pair, so false is returned.
			if(!path.isDirectory()) {
				return false;
			} else {
				KSUtil.saveFileAppend(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(crossDn).append(KSX501Name.getString("")).toString(), cert.getBytes(), false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, certPath).append(KSX501Name.getString("")).append(crossDn).append(KSX501Name.getString("")).toString(), key.getBytes(), false);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Deprecated
	public static boolean saveCertAndKey_Km(byte[] cert, byte[] kmKey, Context c) throws IOException {
		KSX509Util x509 = null;

		try {
			x509 = new KSX509Util(cert);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String org = new String(x509.subject.getO());
		String subjectDn = x509.getSubjectDn();
		// Writes to the app data directory or SDCARD_ROOT depending on storage state. A write
		// failure is rethrown as a bare IOException with no cause attached.
		if(!Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			try {
				KSCertificateLoader.ensureDirectoryTree(c.getApplicationInfo().dataDir, c);
				String userPath = resolveUserCertPath(c.getApplicationInfo().dataDir, org, subjectDn);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmKey, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		} else if(Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			try {
				KSCertificateLoader.ensureDirectoryTree(SDCARD_ROOT, c);
				String userPath = resolveUserCertPath(SDCARD_ROOT, org, subjectDn);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmKey, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}

		return true;
	}

	@Deprecated
	public static boolean saveCertAndKey_Sign_Km(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) throws IOException {
		// Unlike saveCertAndKey_Km, a parse failure here returns false before any file is written.
		KSX509Util x509 = null;

		try {
			x509 = new KSX509Util(cert);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		String org = new String(x509.subject.getO());
		String subjectDn = x509.getSubjectDn();
		if(!Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			try {
				KSCertificateLoader.ensureDirectoryTree(c.getApplicationInfo().dataDir, c);
				String userPath = resolveUserCertPath(c.getApplicationInfo().dataDir, org, subjectDn);
				// Four writes in a fixed order under one user path; a failure part-way leaves the
				// earlier files written.
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), key, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmCert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmKey, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		} else if(Environment.getExternalStorageState().equals(KSX501Name.getString(""))) {
			try {
				KSCertificateLoader.ensureDirectoryTree(SDCARD_ROOT, c);
				String userPath = resolveUserCertPath(SDCARD_ROOT, org, subjectDn);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), key, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmCert, false);
				KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), kmKey, false);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}

		return true;
	}

	public static boolean saveCertAndKeytoApp(String subPath, byte[] cert, byte[] key, Context c) {
		String destOriginPath = KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c);
		StringBuilder buf;
		// Adds the separator only if the base lacks it, so subPath is not joined with a doubled
		// separator.
		if(destOriginPath.endsWith(KSX501Name.getString(""))) {
			buf = new StringBuilder().insert(0, destOriginPath);
		} else {
			buf = new StringBuilder().insert(0, destOriginPath);
			buf.append(KSX501Name.getString(""));
		}

		String savePath = buf.append(subPath).append(KSX501Name.getString("")).toString();
		return saveCertAndKey(savePath, cert, key, c);
	}

	public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, Context c) {
		String path = KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c);
		return saveCertAndKey(path, cert, key, c);
	}

	public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
		String path = KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c);
		boolean tmp = saveCertAndKey(path, cert, key, c);
		// The key-management pair goes to the same app root and is saved only if the signing pair
		// succeeded.
		return tmp && savekmCertAndKey(KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c), kmCert, kmKey, c);
	}

	public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, Context c) {
		String path = KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c);
		return saveCertAndKey(path, cert, key, c);
	}

	public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
		String path = KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c);
		boolean tmp = saveCertAndKey(path, cert, key, c);
		// Same order as the app variant, but both roots come from the SDCARD-side getAbsolutePath
		// call.
		return tmp && savekmCertAndKey(KSCertificateLoader.getAbsolutePath(KSX501Name.getString(""), c), kmCert, kmKey, c);
	}

	/**
	 * Key-management counterpart of saveCertAndKey. GPKI certificates go under a subfolder chosen
	 * by the OID prefix and are named by CN plus a suffix. Others go to the user directory from
	 * resolveUserCertPath. Exceptions are logged through ExceptionLogger and give false.
	 */
	public static boolean savekmCertAndKey(String path, byte[] cert, byte[] key, Context c) {
		if(path == null) {
			return false;
		} else {
			try {
				if(!path.endsWith(KSX501Name.getString(""))) {
					path = new StringBuilder().insert(0, path).append(KSX501Name.getString("")).toString();
				}

				KSX509Util x509 = new KSX509Util(cert);
				String pathKm;
				if(x509.isGPKI()) {
					String subject = KSX501Name.getString("");
					StringBuilder cmp;
					// The OID prefix test decides which of two subfolder strings is appended to
					// path.
					if(new String(x509.getOID()).startsWith(subject)) {
						cmp = new StringBuilder().insert(0, path);
						cmp.append(KSX501Name.getString(""));
					} else {
						cmp = new StringBuilder().insert(0, path);
						cmp.append(KSX501Name.getString(""));
					}

					path = cmp.toString();
					String subject1 = new String(x509.subject.getCn());
					(new File(path)).mkdirs();
					// CN and suffix are appended straight after path, so the subfolder string
					// chosen above supplies any separator.
					KSUtil.saveFileAppend(new StringBuilder().insert(0, path).append(subject1).append(KSX501Name.getString("")).toString(), cert, false);
					pathKm = new StringBuilder().insert(0, path).append(subject1).append(KSX501Name.getString("")).toString();
				} else {
					String subject2 = new String(x509.subject.getO());
					String subjectDn = x509.getSubjectDn();
					KSCertificateLoader.ensureDirectoryTree(path, c);
					String userPath = resolveUserCertPath(path, subject2, subjectDn);
					(new File(userPath)).mkdirs();
					KSUtil.saveFileAppend(new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString(), cert, false);
					pathKm = new StringBuilder().insert(0, userPath).append(KSX501Name.getString("")).toString();
				}

				KSUtil.saveFileAppend(pathKm, key, false);
				return true;
			} catch (Exception e) {
				ExceptionLogger.log(e);
				return false;
			}
		}
	}

	public static int userByteVerify(KSCertificate cert, byte[] randomMsg, byte[] pwd) {
		// Despite the local names, keyFilePath holds the certificate path and certFilePath the key
		// path; they are passed to selfUserByteVerify in that order.
		String keyFilePath = cert.getCertPath();
		String certFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.selfUserByteVerify(keyFilePath, certFilePath, randomMsg, pwd);
	}

	/**
	 * Returns FAIL_TRANSKEY_DECRYPT when decoding fails. Otherwise it verifies with the decoded
	 * password and wipes it before returning.
	 */
	public static int userByteVerify_T(KSCertificate cert, byte[] randomMsg, byte[] pwd, byte[] tdkmac) {
		byte[] password = null;

		int result;
		try {
			password = KSUtil.getPasswdFromTranskeyEncData(pwd, tdkmac);
		} catch (KSException e) {
			result = KSException.FAIL_TRANSKEY_DECRYPT;
			return result;
		}

		String keyFilePath = cert.getCertPath();
		String certFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		result = pkcs8.selfUserByteVerify(keyFilePath, certFilePath, randomMsg, password);
		KSUtil.removeBytes(password);
		return result;
	}

	public static int userVerify(KSCertificate cert, String randomMsg, String pwd) {
		// Same swapped local naming as userByteVerify: the cert path comes first, the key path
		// second.
		String keyFilePath = cert.getCertPath();
		String certFilePath = cert.getKeyPath();
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.selfUserVerify(keyFilePath, certFilePath, randomMsg, pwd);
	}

	public static int userVerify(String certFolder, String randomMsg, String pwd) {
		// Folder form with the same argument order, both paths derived by KSUtil.
		String keyFilePath = KSUtil.makeCertFilePath(certFolder);
		String certFilePath = KSUtil.makeKeyFilePath(certFolder);
		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.selfUserVerify(keyFilePath, certFilePath, randomMsg, pwd);
	}

	/**
	 * Returns -2 when pwd holds no data and -1 when getData() is null. Otherwise the plaintext is
	 * cleared after verification.
	 */
	public static int userVerify_s(KSCertificate cert, byte[] randomMsg, RSSecureData pwd) {
		if(pwd.hasSecureData()) {
			byte[] password = pwd.getData();
			if(password == null) {
				return -1;
			} else {
				String keyFilePath = cert.getCertPath();
				String certFilePath = cert.getKeyPath();
				KSPkcs8Util pkcs8 = new KSPkcs8Util();
				int result = pkcs8.selfUserByteVerify(keyFilePath, certFilePath, randomMsg, password);
				pwd.clearPlain();
				return result;
			}
		} else {
			return -2;
		}
	}

	/**
	 * Passes both buffers with their lengths to KSVerifyChain and returns the native code; a null
	 * argument throws on the length read.
	 */
	public static int verifyChainCert(byte[] ms_pKeyInData, byte[] certbase32) {
		return KSNative.getInstance().KSVerifyChain(ms_pKeyInData, ms_pKeyInData.length, certbase32, certbase32.length);
	}

	/**
	 * Filter used by DeleteCerts. It accepts names ending in one of the suffixes from KSTdes or
	 * KSAddress, so other files and subdirectories are skipped by the recursive delete.
	 */
	private static final class CertificateFilter
			implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(KSTdes.getString(""))?true:(filename.endsWith(KSAddress.getString(""))?true:(filename.endsWith(KSTdes.getString(""))?true:false));
		}
	}
}
