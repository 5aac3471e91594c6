/*
 * Exercises the CertMgr singleton on certificates that XecureTestSupport.storeCert writes into the
 * app's files directory. Each test first stores its own certificate, then lists, verifies, changes
 * or deletes it by DN. Password calls take keypad-encrypted text plus SALT, the same pair the
 * keypad path produces. Failures are read back as the engine's last error code through a
 * SessionBridge. That bridge sees the code CertMgr set even though the two objects share no
 * reference here.
 */
package com.nortevia.xecure;

import static com.nortevia.xecure.XecureTestSupport.MEDIA;
import static com.nortevia.xecure.XecureTestSupport.SALT;
import static com.nortevia.xecure.XecureTestSupport.keypadText;
import static com.nortevia.xecure.XecureTestSupport.storeCert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.CertRecord;
import com.nortevia.xecure.util.RecordParser;
import com.nortevia.xecure.util.SessionBridge;
import com.nortevia.xecure.util.XecureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Listing certificates, passwords, key pair check and deletion. */
@RunWith(RobolectricTestRunner.class)
public class CertMgrTest {
	private final CertMgr certMgr = CertMgr.getInstance();
	private final SessionBridge session = new SessionBridge();

	@Test
	public void listsCertificatesAsRecords() throws Exception {
		String dn = storeCert("Holder", "pass1234!");
		// The parser's second argument differs between the two listings (3 here, 0 below), and so
		// do the field positions: this form has the DN in field 2, the other in field 7.
		List<CertRecord> shortList = RecordParser.parseRecords(certMgr.getCertTree(MEDIA, 2, 0, 5, "", null), 3);
		assertEquals(1, shortList.size());
		// The only stored certificate is listed first, at index "0".
		assertEquals("0", shortList.get(0).getValue(0));
		assertEquals(dn, shortList.get(0).getValue(2));
		// Field 3 carries the organisation part of the stored DN.
		assertEquals("yessign", shortList.get(0).getValue(3));
		List<CertRecord> longList = RecordParser.parseRecords(certMgr.getCertTree(MEDIA, 2, 0, 0, "", dn), 0);
		assertEquals(dn, longList.get(0).getValue(7));
		// Passing a DN as the last argument filters the list; a DN with no stored certificate
		// yields no records rather than an error.
		assertEquals(0, RecordParser.parseRecords(certMgr.getCertTree(MEDIA, 2, 0, 0, "", "cn=Other"), 0).size());
		assertTrue(certMgr.hasCertTree(""));
	}

	@Test
	public void verifiesAndChangesThePassword() throws Exception {
		String dn = storeCert("Changer", "old1234!");
		// verifyPassword returns 0 on success and non-zero otherwise; a wrong password leaves
		// error code 22000011.
		assertEquals(0, certMgr.verifyPassword(MEDIA, dn, SALT, keypadText("old1234!")));
		assertNotEquals(0, certMgr.verifyPassword(MEDIA, dn, SALT, keypadText("bad1234!")));
		assertEquals(22000011, session.getLastErrCode());

		// After a successful change the old password no longer verifies. A later change that
		// starts from it fails, so the short new password "x" is never applied.
		assertEquals(0, certMgr.changePassword(MEDIA, dn, SALT, keypadText("old1234!"), keypadText("new5678#")));
		assertEquals(0, certMgr.verifyPassword(MEDIA, dn, SALT, keypadText("new5678#")));
		assertNotEquals(0, certMgr.verifyPassword(MEDIA, dn, SALT, keypadText("old1234!")));
		assertNotEquals(0, certMgr.changePassword(MEDIA, dn, SALT, keypadText("old1234!"), keypadText("x")));
	}

	@Test
	public void passwordPolicy() throws Exception {
		// At level 2, ten characters with letters, digits and a symbol pass with 0, the eight
		// characters "abc1234!" give 3, and ten characters without a symbol give 4. At level 0,
		// five characters give 1 and eight letters only give 2.
		assertEquals(0, XecureUtil.checkPasswordPolicy(keypadText("abcd1234!x"), SALT, 2));
		assertEquals(3, XecureUtil.checkPasswordPolicy(keypadText("abc1234!"), SALT, 2));
		assertEquals(4, XecureUtil.checkPasswordPolicy(keypadText("abcd123456"), SALT, 2));
		assertEquals(1, XecureUtil.checkPasswordPolicy(keypadText("abc12"), SALT, 0));
		assertEquals(2, XecureUtil.checkPasswordPolicy(keypadText("abcdefgh"), SALT, 0));
	}

	@Test
	public void checksTheKeyPairAndDeletes() throws Exception {
		String dn = storeCert("Leaver", "pass1234!");
		assertEquals(0, certMgr.checkCertPair(MEDIA, dn));
		// This is the same path layout storeCert writes. Removing only the key file leaves the
		// certificate in place, so deleteCert below still succeeds, but the pair check fails.
		File key = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI/yessign/USER/Leaver/SignPri.key");
		key.delete();
		assertNotEquals(0, certMgr.checkCertPair(MEDIA, dn));
		assertEquals(22000017, session.getLastErrCode());

		// Deleting removes the certificate from the listing, which then comes back as an empty
		// string; a second delete of the same DN fails.
		assertEquals(0, certMgr.deleteCert(MEDIA, 2, dn));
		assertEquals("", certMgr.getCertTree(MEDIA, 2, 0, 5, "", null));
		assertNotEquals(0, certMgr.deleteCert(MEDIA, 2, dn));
	}
}
