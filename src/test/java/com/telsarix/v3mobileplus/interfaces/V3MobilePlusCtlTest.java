/*
 * Runs V3MobilePlusCtl under Robolectric with a fresh singleton for each test and a listener that
 * logs every callback as a string in events. Packages, bound services, started activities and
 * broadcasts are set up through Robolectric shadows, and the main looper is driven by hand.
 * Callbacks therefore appear only after the looper is idled. The tests cover starting the service,
 * reporting the package missing, market and local installs, patch checks against a PatchServer,
 * and the signature integrity check.
 */
package com.telsarix.v3mobileplus.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.telsarix.v3mobileplus.interfaces.installer.ProductInstaller;
import com.telsarix.v3mobileplus.interfaces.patch.PatchManager;
import com.telsarix.v3mobileplus.standin.PatchServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class V3MobilePlusCtlTest {
    /**
     * The controlled package name, which also prefixes its service component and appears in the
     * market URI.
     */
    private static final String V3 = "com.telsarix.v3mobileplus";
    /** the certificate V3MobilePlusCtl expects of V3 (CN=AhnLab) */
    private static final String PRODUCT_SIGNER = "3082019b30820104a00302010202044b84b93a300d06092a864886f70d01010505003011310f300d0603550403130641686e4c61623020170d3130303232343035323933305a180f32303630303231323035323933305a3011310f300d0603550403130641686e4c616230819f300d06092a864886f70d010101050003818d0030818902818100ea026802bd244414697938a78ab685223204cc216bf698619f2428e14e5b3d0de8658d0cd6807480455131a3017718bd0318d59c47edda6b41feaaddb87c8803330640ae87bdf3d521aa3c7c065cdd049d4fa2b76c6047fd3ae7cacebf953bbb1a4e39ab1cace6e5d66d30a49396ca7d3a5e83402054a43b404f7b64060468e70203010001300d06092a864886f70d010105050003818100e0fddd199b6a32462cb12b69c6e10c0fc3fe19629bf6d0d0edc2d25aacc06cd08e1397c241b52be68ba24e02ad2efab799dc919d6dc1c9303d5850dab346a4b254f5692c9a5165c74d599974d895baf88b0de1b9da9309546bf762bc420bca74e8e2dc2087f01a389a03e2916cf2504b3427facf2a1bb4add493324b51dd5192";

    private Application app;
    private V3MobilePlusCtl ctl;
    /**
     * Log shared by the listener and the tests; the patch test relies on its order.
     */
    private final List<String> events = new ArrayList<>();

    private final V3MobilePlusResultListener results = new V3MobilePlusResultListener() {
        @Override
        public void OnInstallCompleted() {
            events.add("installed");
        }

        @Override
        public void OnPatchState(boolean patchState) {
            events.add("patched=" + patchState);
        }

        @Override
        public void OnV3MobilePlusStarted() {
            events.add("started");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the private static instance by reflection, so getInstance builds a new controller
        // bound to this test's Application instead of one left from an earlier test.
        Field instance = V3MobilePlusCtl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        ctl = V3MobilePlusCtl.getInstance(app);
        ctl.registerResultListener(results);
    }

    /**
     * Registers an enabled package with the given versionCode in the shadow package manager. With
     * a signature, it is set both in the signatures array and in a SigningInfo on the stored
     * package entry, so either lookup sees it. A null signature leaves the package unsigned.
     */
    private void install(String packageName, int versionCode, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        if (signature != null) {
            info.signatures = new Signature[]{signature};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        if (signature != null) {
            // The SigningInfo is created and given its signatures through its Robolectric shadow.
            SigningInfo signingInfo = org.robolectric.shadow.api.Shadow.newInstanceOf(SigningInfo.class);
            ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(signingInfo))
                    .setSignatures(new Signature[]{signature});
            // The SigningInfo is set on the package manager's stored entry for the package, not on
            // info.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo = signingInfo;
        }
    }

    /**
     * Installs the package unsigned at version 90 and makes a bind to its AppInterfaceService
     * component return the binder of a service created in this test.
     */
    private void installV3Service() {
        install(V3, 90, null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(V3, V3 + ".interfaces.AppInterfaceService"),
                Robolectric.buildService(AppInterfaceService.class).create().get().onBind(null));
    }

    @Test
    public void startIsRefusedForItsLicenceAndV3DoesNotRun() {
        installV3Service();

        // The bind is accepted at once; the service answers the start when it connects.
        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENSE"));
        // Idling the main looper delivers the service connection and the service's replies.
        shadowOf(Looper.getMainLooper()).idle();

        // The start's answer (licence refused) is not read: the connection is reported, then the
        // service's stop command drops it.
        assertTrue(events.contains("started"));
        assertFalse(ctl.isV3MobileRunning("LICENSE"));
    }

    @Test
    public void withoutV3EveryCallReportsItMissing() {
        // With no package installed, start returns ERR_NOT_INSTALLED. A null licence still gets
        // ERR_INVALIED_LICENSEKEY, so the licence is checked before installation.
        assertEquals(V3MobilePlusCtl.ERR_NOT_INSTALLED, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENSE"));
        assertFalse(ctl.isV3MobileInstalled());
        assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_FOUND, ctl.requestIntegrityCheck());
        assertEquals(V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, null));
    }

    @Test
    public void marketInstallOpensTheStoreAndReportsTheInstall() {
        // Returns 0 and starts an activity whose data is the market details URI for the package.
        assertEquals(0, ctl.startProductMarketInstaller());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + V3), market.getData());

        // A PACKAGE_ADDED broadcast for the package, delivered once the looper idles, must produce
        // the installed callback.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + V3)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("installed"));
    }

    @Test
    public void localInstallHandsTheInstallerAReadableContentUri() {
        // The intent must carry a content URI from the file provider with read permission granted.
        assertEquals(ProductInstaller.ERR_SUCCESS, ProductInstaller.startLocalAPKInstaller(app, "tms.properties"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.cyritro.pot.smart.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void patchStateComparesInstalledBuildWithServer() throws Exception {
        // The server reports build 2.5.4.95. Its URL reaches PatchManager through a system
        // property, which finally clears so later tests see no override.
        PatchServer server = new PatchServer("2.5.4.95");
        System.setProperty(PatchManager.PATCH_URL_PROPERTY, server.url());
        try {
            install(V3, 90, null);
            // Against the server's build ending in 95, versionCode 90 must give patched=false;
            // after reinstalling at 95, the check must give patched=true.
            ctl.checkV3MPatchVersion(5);
            // The check answers asynchronously, so the test waits for each event before changing
            // the installed version.
            awaitEvents(1);
            install(V3, 95, null);
            ctl.checkV3MPatchVersion();
            awaitEvents(2);
            assertEquals("patched=false", events.get(0));
            assertEquals("patched=true", events.get(1));
        } finally {
            System.clearProperty(PatchManager.PATCH_URL_PROPERTY);
            server.stop();
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 10 ms so posted callbacks run. On
     * timeout it returns without error and leaves the following assertions to fail.
     */
    private void awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void integrityCheckAcceptsOnlyTheProductSigner() {
        // A signature holding only the first bytes of the expected one gets ERR_V3M_NOT_SIGNING;
        // reinstalling with the exact value gets ERR_SUCCESS.
        install(V3, 90, new Signature("3082019b30"));
        assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_SIGNING, ctl.requestIntegrityCheck());
        install(V3, 90, new Signature(PRODUCT_SIGNER));
        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.requestIntegrityCheck());
    }
}
