/*
 * Tests two licence checkers as they behave under Robolectric. The keypad LicenseChecker refuses
 * every check with -1, whatever the licence file holds. RSLicenseChecker is given, in turn, a
 * missing file, a too short one, plain JSON, and 300 zero bytes in Base64, each written over the
 * same file in a TemporaryFolder. It must return a distinct error code at each step, and
 * afterwards refuse the double check and have no options.
 */
package com.dalleria.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.quarira.transkey.k.LicenseChecker;
import com.quarira.transkey.k.LicenseOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keypadLicenceCheckAsItStands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File bad = folder.newFile("license");
        // The file exists but is not a licence, so a -1 cannot be put down to a missing file.
        Files.write(bad.toPath(), "not a licence".getBytes());

        // the hook class names it looks for are hidden strings (""), which every stack frame contains:
        // the checker takes itself for hooked and refuses before it reads a licence file
        LicenseChecker checker = new LicenseChecker(context, bad.getPath());
        assertTrue(checker.isHooked());
        assertEquals(-1, checker.checkDefaultOption());
        // A fresh checker also gives -1 for a single option, so the refusal does not hang on an
        // earlier call on the same instance.
        assertEquals(-1, new LicenseChecker(context, bad.getPath()).checkOption(LicenseOption.PATTERN));
    }

    @Test
    public void licenceFileIsRefusedWhenMissingOrBad() throws Exception {
        RSLicenseChecker checker = RSLicenseChecker.getInstance(RuntimeEnvironment.getApplication());
        File file = new File(folder.getRoot(), "license");
        // Nothing has been written yet, so the path does not exist.
        assertEquals(LicenseException.RSL_ERR_LICENSEFILE_NOT_EXIST, checker.checkLicenseFile(file.getPath()));

        Files.write(file.toPath(), "short".getBytes());
        assertEquals(LicenseException.RSL_ERR_VERIFY_TOO_SHORT, checker.checkLicenseFile(file.getPath()));

        // Well-formed plain JSON with licence fields still gets the format error.
        Files.write(file.toPath(), "{\"SITENM\":\"test\",\"SITECD\":\"0001\",\"EXPDT\":\"29991231\",\"LCSTYPE\":\"PATTERN\"}".getBytes());
        assertEquals(LicenseException.RSL_ERR_VERIFY_INVALID_FORMAT, checker.checkLicenseFile(file.getPath()));

        // 300 zero bytes in Base64 get past the length and format checks but fail the integrity
        // check.
        Files.write(file.toPath(), Base64.encode(new byte[300], Base64.DEFAULT));
        assertEquals(LicenseException.RSL_ERR_VERIFY_INTEGRITY_CHECK_FAIL, checker.checkLicenseFile(file.getPath()));
        // After the failed check, the double check is false and there are no schema options.
        assertFalse(checker.doubleCheckLicense());
        assertNull(checker.getSchema_Options());
    }
}
