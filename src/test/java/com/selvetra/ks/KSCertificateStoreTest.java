/*
 * Robolectric tests for the certificate store cover the result codes of the three libInitialize
 * overloads, finding NPKI and GPKI certificates under a temporary root and filtering out expired
 * ones, reading a certificate and its key back and deleting them, and deleting whole folder trees.
 * Each test builds its own files in the TemporaryFolder, so tests share only the Robolectric
 * application context. All certificates come from TestPki and are signed by its single CA.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Vector;

/** Jobs 1-3: starting the engine, listing certificates, reading and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class KSCertificateStoreTest {
	/**
	 * The rule gives each test a fresh, empty folder and removes it afterwards, so files written
	 * by one test never show up in another test's listing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Robolectric application; libInitialize and the certificate loader both take it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void libInitializeFindsTheLibraryFolder() throws Exception {
		// The context overload and the no-argument overload report different success codes. A
		// library path that does not exist gives FAIL_NOT_EXIST_LIBRARY as a return value, not as
		// a thrown exception.
		assertEquals(KSResult.APP_NATIVE_INIT_SUCC, KSCertificateManager.libInitialize(context));
		assertEquals(KSResult.SYSTEM_NATIVE_INIT_SUCC, KSCertificateManager.libInitialize());
		assertEquals(KSException.FAIL_NOT_EXIST_LIBRARY,
				KSCertificateManager.libInitialize(new File(tmp.getRoot(), "missing").getPath()));
	}

	/**
	 * With the hidden folder and file names empty, a user certificate of issuer folder X lies in the
	 * file X + (name of an entry of X), and a GPKI one in "1" + (name of an entry of folder 1).
	 */
	@Test
	public void listsNpkiAndGpkiCertificatesAndDropsExpiredOnes() throws Exception {
		File root = tmp.getRoot();
		// This folder holds no certificate; it exists only so that its entry name exists, while
		// the certificate file itself is written beside it in the root.
		new File(root, "yessign/USER").mkdirs();
		TestPki.write(new File(root, "yessignUSER"), TestPki.userCert("Valid", 100));
		new File(root, "1/old").mkdirs();
		// Validity runs from 30 days ago to 1 day ago, so this GPKI certificate (serial 7, no
		// policy, no VID) is listed but has already expired.
		TestPki.write(new File(root, "1old"), TestPki.cert(TestPki.name("Old", "gov", "Government of Korea"), TestPki.CA_NAME,
				TestPki.CA_KEY.getPrivate(), TestPki.USER_KEY.getPublic(), 7, -30, -1, null, null, false));

		// The root is passed with a trailing separator, and the paths checked below are
		// root/yessignUSER and root/1old.
		Vector certs = KSCertificateLoader.getUserCertificateListWithGpki(root.getPath() + "/", context);
		// Comparing sets makes the check independent of the order in which the loader returns
		// entries.
		java.util.Set<String> paths = new java.util.HashSet<>();
		for (Object c : certs)
			paths.add(((KSCertificate) c).getCertPath());
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(new File(root, "yessignUSER").getPath(),
				new File(root, "1old").getPath())), paths);
		// Of the two listed certificates, only yessignUSER survives the filter, since it is valid
		// from yesterday for 100 days; 1old ended yesterday.
		Vector valid = KSCertificateLoader.FilterByExpiredTime(certs);
		assertEquals(1, valid.size());
		KSCertificate cert = (KSCertificate) valid.get(0);
		assertEquals(new File(root, "yessignUSER").getPath(), cert.getCertPath());
		// Both the policy OID and the issuer CN "TestCA" come from TestPki.userCert and CA_NAME.
		assertEquals(TestPki.POLICY, cert.getOID());
		assertEquals("TestCA", cert.getIssuerCn());
	}

	@Test
	public void readsAndDeletesCertificateAndKey() throws Exception {
		File dir = new File(tmp.getRoot(), "user");
		byte[] der = TestPki.userCert("Reader", 100);
		byte[] key = TestPki.userKeyFile(TestPki.PASSWORD);
		File certFile = TestPki.write(new File(dir, "cert"), der);
		File keyFile = TestPki.write(new File(dir, "key"), key);
		// The four-argument constructor takes the folder and explicit certificate and key paths,
		// so getCert and getPri must return those files' bytes unchanged.
		KSCertificate cert = new KSCertificate(der, dir.getPath(), certFile.getPath(), keyFile.getPath());

		assertArrayEquals(der, KSCertificateManager.getCert(cert));
		assertArrayEquals(key, KSCertificateManager.getPri(cert));
		assertArrayEquals(der, KSCertificateManager.getCert(certFile.getPath()));
		// A return of 0 means success, and success must remove both the certificate file and the
		// key file.
		assertEquals(0, KSCertificateManager.deleteCert(cert));
		assertFalse(certFile.exists() || keyFile.exists());
	}

	@Test
	public void deleteCertsEmptiesTheFolderTree() throws Exception {
		// One file is nested four levels deep and one sits at the top, to check that DeleteCerts
		// recurses into subfolders.
		File a = TestPki.write(new File(tmp.getRoot(), "NPKI/yessign/USER/a/cert"), new byte[] { 1 });
		File b = TestPki.write(new File(tmp.getRoot(), "NPKI/b"), new byte[] { 2 });
		assertTrue(KSCertificateManager.DeleteCerts(new File(tmp.getRoot(), "NPKI").getPath()));
		assertFalse(a.exists() || b.exists());
		// A folder that does not exist gives false rather than an exception. An empty path passed
		// to deleteCert gives FAIL_CERT_DELETE.
		assertFalse(KSCertificateManager.DeleteCerts(new File(tmp.getRoot(), "none").getPath()));
		assertEquals(KSException.FAIL_CERT_DELETE, KSCertificateManager.deleteCert(""));
	}
}
