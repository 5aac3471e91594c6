/*
 * Checks the app's Application class and the resource install in XecureUtil. checkResourcesUpdate
 * compares the installed configuration with the one the app ships. initializeDefaultConfig copies
 * the asset tree into the "res" folder of the files directory, and later checks read the
 * build_time line of preference.cfg from there.
 */
package com.nortevia.xecure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.nortevia.xecure.util.XecureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** The app's start and installing the default configuration from the assets. */
@RunWith(RobolectricTestRunner.class)
public class XecureConfigTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** The manifest's Application keeps its context for the engine and clears the WebView cookies. */
	@Test
	public void appStartKeepsTheContextAndClearsCookies() {
		XApplication app = (XApplication) RuntimeEnvironment.getApplication();
		// getContext is static and returns the instance the runner created, even before onCreate
		// is called again below.
		assertSame(app, XApplication.getContext());
		CookieManager.getInstance().setCookie("https://bank.example/", "session=1");
		// onCreate runs a second time here, after the cookie is set, so that the clearing it does
		// can be observed.
		app.onCreate();
		assertNull(CookieManager.getInstance().getCookie("https://bank.example/"));
	}

	@Test
	public void installsConfigurationFromAssets() throws Exception {
		// Before anything is installed the check asks for an update; after the install the same
		// check returns false.
		assertTrue(XecureUtil.checkResourcesUpdate(context));
		XecureUtil.initializeDefaultConfig(context);
		File res = context.getFileStreamPath("res");
		assertTrue(new String(Files.readAllBytes(new File(res, "preference.cfg").toPath())).startsWith("build_time="));
		assertTrue(new File(res, "certstorage/README.txt").isFile());
		assertFalse(XecureUtil.checkResourcesUpdate(context));
	}

	@Test
	public void olderInstalledBuildTimeAsksForUpdateAndOldFolderIsRenamed() throws Exception {
		XecureUtil.initializeDefaultConfig(context);
		try (FileWriter w = new FileWriter(new File(context.getFileStreamPath("res"), "preference.cfg"))) {
			// A build time older than the shipped one makes the check ask for an update again.
			// With a "resources" folder present, the check also leaves a ".nortevia" directory
			// behind.
			w.write("build_time=20000101000000\n");
		}
		context.getFileStreamPath("resources").mkdirs();
		assertTrue(XecureUtil.checkResourcesUpdate(context));
		assertTrue(context.getFileStreamPath(".nortevia").isDirectory());
	}
}
