/*
 * Builds the inputs the engine tests share: the media code, the keypad key and its salt,
 * keypad-encrypted password text, and a certificate with its key laid out in the app's files
 * directory. keypadText maps each character to a key block and SEED-encrypts each block under the
 * key string. It then passes the hex of all blocks through TransKeyCipher's re-encryption.
 * storeCert writes files that CertMgr then finds by DN.
 */
package com.nortevia.xecure;

import com.cyritro.smart.common.util.Convert;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCipher;
import com.selvetra.ks.TestPki;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HexFormat;

/** Store layout and keypad password text as the Xecure engine reads them. */
public final class XecureTestSupport {
	/**
	 * Media code handed to every CertMgr, CertRequester and EnvelopeSigner call in these tests.
	 */
	static final int MEDIA = 101;
	/** The app's keypad key string, and the salt it hands the engine: the string hex-decoded. */
	static final String KEY = "00112233445566778899aabbccddeeff";
	/**
	 * The 32 hex digits decode to 16 bytes, while the keypad cipher is keyed with the 32 ASCII
	 * bytes of KEY itself.
	 */
	static final byte[] SALT = Convert.toByteArray(KEY);

	private XecureTestSupport() {
	}

	static String keypadText(String password) {
		return keypadText(KEY, password);
	}

	/**
	 * A password as the app's keypad path hands it on for the key string secureKey: each key a SEED
	 * block [keypad type + 1, key index + 1] under the string's ASCII bytes, then re-encrypted by
	 * TransKeyCipher as the keypad screens' done() does.
	 */
	public static String keypadText(String secureKey, String password) {
		// A new cipher is made per call, so nothing carries over between passwords.
		TransKeyCipher cipher = new TransKeyCipher("SEED");
		cipher.setSecureKey(secureKey.getBytes());
		// The tables are searched in this order; types[t] is the keypad type of tables[t], and it
		// is stored plus one.
		int[][] tables = { TransKeyActivity.qwertyLowerKeys, TransKeyActivity.qwertyUpperKeys, TransKeyActivity.symbolKeys };
		int[] types = { 5, 6, 9 };
		ByteArrayOutputStream typed = new ByteArrayOutputStream();
		for (char ch : password.toCharArray()) {
			byte[] block = new byte[16];
			// The loops end at the first match, so a character found in more than one table takes
			// the earliest. After a match block[0] is never 0, because each type plus one is at
			// least 6. A character in none of the tables leaves an all-zero block, which the
			// cipher's decryption treats as the end of input.
			for (int t = 0; t < tables.length && block[0] == 0; t++) {
				for (int i = 0; i < tables[t].length && block[0] == 0; i++) {
					if (TransKeyCipher.DEC_WORD(tables[t][i]) == ch) {
						block[0] = (byte) (types[t] + 1);
						block[1] = (byte) (i + 1);
					}
				}
			}
			// Bytes 2 to 15 stay zero. Each character adds one 16-byte block, so "pass1234!" gives
			// 144 bytes, or 288 hex digits below.
			typed.writeBytes(cipher.encryptData(block, 16));
		}
		return cipher.getPBKDF2DataEncryptCipherData(HexFormat.of().formatHex(typed.toByteArray()));
	}

	/** Puts a user certificate of cn with its key under password into the app's store; returns its DN. */
	static String storeCert(String cn, String password) throws Exception {
		// The folder's cn must agree with the DN returned below, because CertMgr looks
		// certificates up by DN.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI/yessign/USER/" + cn);
		TestPki.write(new File(dir, "SignCert.der"), TestPki.userCert(cn, 100));
		TestPki.write(new File(dir, "SignPri.key"), TestPki.userKeyFile(password));
		return "cn=" + cn + ",ou=personal,o=yessign,c=KR";
	}
}
