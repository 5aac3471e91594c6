/*
 * Tests the IssacWeb wrappers for hashing, random bytes, Base64, symmetric ciphers, certificate
 * and key objects, PKCS#7 signing, identity checks and the NPKI and GPKI storage modules. setUp
 * writes a TestPki user certificate and a password-protected key file into a temporary folder and
 * loads them into cert and key, which the tests then sign with, authenticate with or store. The
 * wrappers answer with int codes; the tests read 0 as success and expect specific codes such as
 * -1, 1, 3000 and 3009 for refusals. The storage tests mark external storage mounted first,
 * because the modules write their files there.
 */
package com.lormerex.issacweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lormerex.issacweb.cert.Authenticate;
import com.lormerex.issacweb.cert.AuthenticateSet;
import com.lormerex.issacweb.cert.Certificate;
import com.lormerex.issacweb.key.AsymmetricKey;
import com.lormerex.issacweb.key.PrivateKey;
import com.selvetra.ks.TestPki;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.spongycastle.asn1.x509.KeyUsage;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** The IssacWeb wrappers over libIWAndroid. */
@RunWith(RobolectricTestRunner.class)
public class IssacWebTest {
	/**
	 * Each test gets its own folder, and the folder is removed after the test, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so cert and key are created and loaded afresh by setUp
	 * each time.
	 */
	private final Certificate cert = new Certificate();
	private final PrivateKey key = new PrivateKey();

	@Before
	public void setUp() throws Exception {
		File certFile = TestPki.write(new File(tmp.getRoot(), "SignCert.der"), TestPki.userCert("Iw", 100));
		File keyFile = TestPki.write(new File(tmp.getRoot(), "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
		cert.certCreate();
		// readCertFile and readPrvkeyFile return 0 on success; setUp fails fast if the files
		// cannot be loaded.
		assertEquals(0, cert.readCertFile(certFile.getPath()));
		key.prvKeyCreate();
		// The key file is protected by TestPki.PASSWORD, so it must be read with that same
		// password.
		assertEquals(0, key.readPrvkeyFile(keyFile.getPath(), TestPki.PASSWORD));
	}

	@Test
	public void randomHashAndBase64() {
		Util util = new Util();
		// getRandomNumber(n) returns n random bytes, and for n = 0 it returns null rather than an
		// empty array.
		assertEquals(16, util.getRandomNumber(16).length);
		assertNull(util.getRandomNumber(0));
		// hashValue gives SHA-1, whose 20-byte digest of "abc" is the standard test vector;
		// byteArrayToHex is told to format all 20 bytes.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", util.byteArrayToHex(util.hashValue("abc".getBytes()), 20));
		// Algorithm 1 yields the SHA-256 digest of "abc", returned already as lowercase hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				util.hashValueWithAlg_HEXA("abc".getBytes(), 1));
		assertArrayEquals("abc".getBytes(), Util.base64Decode(Util.base64Encode("abc".getBytes())));
	}

	@Test
	public void symmetricCiphersRoundTrip() throws Exception {
		Xcryptograph x = new Xcryptograph();
		byte[] k = "0123456789abcdef".getBytes();
		byte[] msg = "account 110-22-333".getBytes();
		// Each cipher uses the same 16-byte key; the ciphertext must differ from the message and
		// decrypt back to it exactly.
		for (int alg : new int[] { Xcryptograph.SEED, Xcryptograph.ARIA, Xcryptograph.AES }) {
			byte[] enc = x.encryptMsg(msg, k, alg);
			assertNotEquals(new String(msg), new String(enc));
			assertArrayEquals(msg, x.decryptMsg(enc, k, alg));
		}
		byte[] iv = "fedcba9876543210".getBytes();
		// The Ex variants take a mode, an IV and a last int argument, and decryption must be given
		// the same three values as encryption.
		byte[] ex = x.encryptMsgEx(msg, k, Xcryptograph.SEED, Xcryptograph.CBC, iv, 1);
		assertArrayEquals(msg, x.decryptMsgEx(ex, k, Xcryptograph.SEED, Xcryptograph.CBC, iv, 1));
		assertArrayEquals(msg, x.decryptMsgEx(x.encryptMsgEx(msg, k, Xcryptograph.AES, Xcryptograph.CTR, iv, 0), k,
				Xcryptograph.AES, Xcryptograph.CTR, iv, 0));
	}

	@Test
	public void certificateAndKeyObjects() {
		// Names come back lowercase-keyed and comma-joined from cn down to c.
		assertEquals("cn=Iw,ou=personal,o=yessign,c=KR", cert.certGetInfo(Certificate.SUBJECT));
		assertEquals("cn=TestCA,ou=AccreditedCA,o=yessign,c=KR", cert.certGetInfo(Certificate.ISSUER));
		assertEquals(TestPki.POLICY, cert.certGetInfo(Certificate.POLICY));
		// getRandomFromPrivateKey returns Base64 text, which decodes to the random value TestPki
		// embedded in the key.
		assertArrayEquals(TestPki.RANDOM, Base64.getDecoder().decode(key.getRandomFromPrivateKey()));

		PrivateKey other = new PrivateKey();
		other.prvKeyCreate();
		// A wrong password gives 3009, and the object can still be deleted with 0 afterwards.
		assertEquals(3009, other.readPrvkeyFile(new File(tmp.getRoot(), "SignPri.key").getPath(), "wrong1234!"));
		assertEquals(0, other.prvKeyDelete());
	}

	@Test
	public void pfxImportWithoutAuthenticatesReportsFailure() {
		// A fresh AuthenticateSet given bytes that are no PFX reports -1.
		assertEquals(-1, new AuthenticateSet().importCnKsFromPFX("pfx".getBytes(), "pass1234!"));
	}

	/** Deleting a key already deleted, or never created, succeeds without a call into the library. */
	@Test
	public void deletingAnAbsentKeySucceeds() {
		// A second delete of the same key and a delete of a never-created AsymmetricKey both
		// return 0.
		PrivateKey once = new PrivateKey();
		once.prvKeyCreate();
		assertEquals(0, once.prvKeyDelete());
		assertEquals(0, once.prvKeyDelete());
		AsymmetricKey pair = new AsymmetricKey();
		assertEquals(0, pair.prvKeyDelete());
		assertEquals(0, pair.pubKeyDelete());
	}

	@Test
	public void signsAndVerifiesPkcs7() {
		Signature s = new Signature();
		// makeSig signs the data with the loaded key and certificate at the given time; getSig
		// returns the PKCS#7 bytes.
		s.makeSig("order 42".getBytes(), cert.getCert(), key.getPrvKey(), new Date());
		byte[] sig = s.getSig();
		assertEquals(0, s.verifySig(sig));
		// Flipping one bit of the last byte makes verifySig answer 1 instead of 0.
		sig[sig.length - 1] ^= 1;
		assertEquals(1, s.verifySig(sig));
	}

	@Test
	public void checksVidAndAnswersChallenge() {
		Authenticate auth = new Authenticate(cert.getCert(), key.getPrvKey());
		// checkVid answers 0 for the identity number the certificate was issued with and -1 for
		// any other tried here.
		assertEquals(0, auth.checkVid(TestPki.IDN.getBytes()));
		assertEquals(-1, auth.checkVid("9001011234567".getBytes()));
		assertTrue(auth.makeResponse("challenge").length() > 0);
	}

	@Test
	public void npkiModuleSavesListsAndDeletes() {
		// The storage modules write under external storage, which must report mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BGNpkiMod mod = new BGNpkiMod();
		// saveCert stores the pair under a new password; the listed key path ends in
		// yessign/USER/<subject DN>/SignPri.key.
		assertEquals(0, mod.saveCert(cert, key, "stored55#"));
		List<CertData> list = mod.getCertList(new ArrayList<CertData>());
		assertEquals(1, list.size());
		assertEquals("cn=Iw,ou=personal,o=yessign,c=KR", list.get(0).getSubject_name());
		assertTrue(list.get(0).getKeyPath().endsWith("/yessign/USER/cn=Iw,ou=personal,o=yessign,c=KR/SignPri.key"));

		PrivateKey stored = new PrivateKey();
		stored.prvKeyCreate();
		// The stored key opens with the password given to saveCert, not with the original one.
		assertEquals(0, stored.readPrvkeyFile(list.get(0).getKeyPath(), "stored55#"));

		// After delCert the module lists no certificates.
		assertEquals(0, mod.delCert(list.get(0)));
		assertEquals(0, mod.getCertList(new ArrayList<CertData>()).size());
	}

	/** A GPKI signing certificate of a person goes to class2 as name_sig.cer with its key beside it. */
	@Test
	public void gpkiModuleFilesByUnitAndKeyUsage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A person's certificate under GPKIRootCA with digitalSignature key usage, which the GPKI
		// module files as a signing certificate.
		byte[] der = TestPki.cert(TestPki.name("Officer", "people", "Government of Korea"),
				TestPki.name("GPKIRootCA", "GPKI", "Government of Korea"), TestPki.CA_KEY.getPrivate(), TestPki.USER_KEY.getPublic(),
				77, -1, 100, null, null, false, KeyUsage.digitalSignature);
		Certificate officer = new Certificate();
		officer.certCreate();
		assertEquals(0, officer.readCertFile(TestPki.write(new File(tmp.getRoot(), "gpki.cer"), der).getPath()));
		BGpkiMod mod = new BGpkiMod();
		// saveCert_onBuf writes the certificate and key into class2 named after the CN; the key is
		// read below with the original password.
		assertEquals(0, mod.saveCert_onBuf(officer, key));
		List<CertData> list = mod.getCertList(new ArrayList<CertData>());
		assertEquals(1, list.size());
		assertTrue(list.get(0).getKeyPath().endsWith("/GPKI/certificate/class2/Officer_sig.key"));
		PrivateKey stored = new PrivateKey();
		stored.prvKeyCreate();
		assertEquals(0, stored.readPrvkeyFile(list.get(0).getKeyPath(), TestPki.PASSWORD));
		// an NPKI certificate is refused
		assertEquals(3000, mod.saveCert_onBuf(cert, key));
	}

	/** Two people share the class2 folder: deleting one's certificate keeps the other's files. */
	@Test
	public void gpkiModuleDeletesOnlyTheChosenCertificate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BGpkiMod mod = new BGpkiMod();
		// Both people use the same key but differ in CN, so each gets its own file names in
		// class2.
		for (String cn : new String[] { "Officer", "Clerk" }) {
			byte[] der = TestPki.cert(TestPki.name(cn, "people", "Government of Korea"),
					TestPki.name("GPKIRootCA", "GPKI", "Government of Korea"), TestPki.CA_KEY.getPrivate(), TestPki.USER_KEY.getPublic(),
					77, -1, 100, null, null, false, KeyUsage.digitalSignature);
			Certificate person = new Certificate();
			person.certCreate();
			assertEquals(0, person.readCertFile(TestPki.write(new File(tmp.getRoot(), cn + ".cer"), der).getPath()));
			assertEquals(0, mod.saveCert_onBuf(person, key));
		}
		List<CertData> list = mod.getCertList(new ArrayList<CertData>());
		assertEquals(2, list.size());
		// Deleting the first listed certificate leaves the second listed one.
		assertEquals(0, mod.delCert(list.get(0)));
		List<CertData> left = mod.getCertList(new ArrayList<CertData>());
		assertEquals(1, left.size());
		String kept = list.get(1).getCertPath();
		assertEquals(kept, left.get(0).getCertPath());
		// Stripping the four-character extension from the kept certificate path gives its key
		// path, which must still exist.
		assertTrue(new File(kept.substring(0, kept.length() - 4) + ".key").exists());
	}
}
