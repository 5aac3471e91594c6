/*
 * Checks data features of PassService and the Pass facade: nonce-gated encryption, encryption
 * keyed by the signed-in account, handwriting input returned with a signature, and the cloud
 * backup hooks. Each test calls device() first so the facade singleton and framework are fresh.
 * The sync test calls it a second time to switch framework versions mid-test.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.samsung.android.authfw.pass.common.args.DSVRawDataArgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PassDataTest extends PassTestBase {

    @Test
    public void encryptionNeedsAVerifiedNonce() {
        device(30000, 0L, "Fingerprint");
        pass.registerAuthenticator("Fingerprint");
        // device() cleared the facade's cached instance, so this builds one on the current test's
        // context.
        Pass facade = Pass.getInstance(ctx);
        byte[] secret = "account 123-456".getBytes();
        byte[] sealed = facade.encrypt(secret);
        // The nonce needed by decrypt comes from 32 bytes of input and an authenticator name.
        byte[] nonce = facade.getNonce(new byte[32], "Fingerprint");
        assertArrayEquals(secret, facade.decrypt(sealed, nonce, "Fingerprint", null));
        // a nonce is good for one decryption
        assertNull(facade.decrypt(sealed, nonce, "Fingerprint", null));
        // Iris is not among this device's authenticators, so no nonce is returned.
        assertNull(facade.getNonce(new byte[32], "Iris"));
    }

    @Test
    public void simpleEncryptionIsKeyedByTheSamsungAccount() {
        device(30000, 0L, "Fingerprint");
        // a device's security providers include "BC"
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        // An account of this type is present, so simpleEncrypt returns text that differs from the
        // input and decrypts back to it.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("someone@example.com", "com.osp.app.signin"));
        Pass facade = Pass.getInstance(ctx);
        String sealed = facade.simpleEncrypt("pin 0000");
        assertNotEquals("pin 0000", sealed);
        assertEquals("pin 0000", facade.simpleDecrypt(sealed));

        // Replacing the account changes the key, so the old text no longer decrypts to the
        // original. The test asserts only the difference, not whether null or other text comes
        // back.
        shadowOf(AccountManager.get(ctx)).removeAllAccounts();
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("other@example.com", "com.osp.app.signin"));
        assertNotEquals("pin 0000", facade.simpleDecrypt(sealed));
    }

    @Test
    public void handwritingInputComesBackSigned() {
        device(30000, 0L, "Fingerprint");
        // initDSV returns 0. The input view then reports the raw point list and the signed data,
        // both checked against the framework's fixed output.
        assertEquals(0, pass.initDSV());
        AtomicReference<Object[]> r = new AtomicReference<>();
        pass.openDSVInputView((code, data) -> r.set(new Object[] {code, data}), args("user-1", "Fingerprint"));
        idle();
        assertEquals(0, r.get()[0]);
        DSVRawDataArgs data = (DSVRawDataArgs) r.get()[1];
        assertEquals("0,0,0;100,100,50", new String(data.getRawPointListData()));
        assertEquals(256, data.getSignedData().length);
    }

    @Test
    public void cloudBackupHooksReachTheFramework() {
        device(30000, 0L, "Fingerprint");
        SCloudSyncService.onStartSync(ctx);
        SCloudSyncService.completeSync(ctx);
        // Sync count and sync time are held by the framework object, so the asserts read them
        // there.
        assertEquals(1, framework.getSyncCount());
        SCloudSyncService.setLastSyncTime(ctx, 1234L);
        assertEquals(1234L, framework.getLastSyncTime());
        SCloudSyncService.resetSyncTime(ctx);
        assertEquals(0L, framework.getLastSyncTime());

        // frameworks before V30000 have no backup hooks
        device(20010, 0L, "Fingerprint");
        SCloudSyncService.completeSync(ctx);
        // The V20010 device has a new framework whose count starts at zero, and completeSync
        // leaves it there.
        assertEquals(0, framework.getSyncCount());
    }
}
