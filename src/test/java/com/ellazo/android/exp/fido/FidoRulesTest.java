/*
 * Exercises the FIDO registration and authentication jobs and the policy, criteria and command
 * rules under them, using the host, RP server, fingerprint shadow and result sink from
 * FidoTestBase. The job tests build a KICA object with host() and results, start one round, drive
 * the chain until results reports done, then read the error code from results.result.
 * FIDOClientActivity.networkCnt is static, so the tests that count network failures zero it before
 * their round. The remaining tests call MatchCriteria, Policy, CertNameTable and SignCmd directly,
 * without a round.
 */
package com.ellazo.android.exp.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ellazo.android.exp.fido.asm.SignCmd;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.authenticator.kfido.CertNameTable;
import com.ellazo.android.exp.fido.client.FIDOClientActivity;
import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.MatchCriteria;
import com.ellazo.android.exp.fido.uaf.protocol.Policy;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths that the FIDO jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoRulesTest extends FidoTestBase {

    @Test
    public void fidoNeedsFingerprintHardwareButNoEnrolledFinger() throws Exception {
        // Both URLs are null because only the fingerprint availability checks are called here, and
        // no round is started.
        KICARegistration reg = new KICARegistration(host(), results, null, null);
        // With zero enrolled fingerprints, isAvailableFIDO still answers true as long as the
        // hardware is detected.
        fingerprints().setDefaultFingerprints(0);
        assertTrue(reg.isAvailableFIDO());
        // Once the hardware is reported missing, availability turns false and getFingerState
        // reports code 3010 for the given argument.
        fingerprints().setIsHardwareDetected(false);
        assertFalse(reg.isAvailableFIDO());
        assertEquals(3010, reg.getFingerState("CYRITRO").getErrorCode());
    }

    @Test
    public void anUntrustedRpCertificateStopsTheFirstRound() throws Exception {
        // Without a trust store property the client does not accept the RP's certificate, so the
        // first request fails and the round ends with 4001.
        System.clearProperty("javax.net.ssl.trustStore");
        new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl()).doRegistration(context(USER));
        // runUntil keeps driving the job's queued steps until results reports done or 60000 ms
        // pass.
        chain.runUntil(results::done, 60000);
        assertEquals(4001, results.result.getErrorCode());
    }

    @Test
    public void theFifthNetworkFailureInARowBlocksFidoForAWhile() throws Exception {
        // With the RP stopped, every request of every round fails at connection time.
        rp.stop();
        // networkCnt is static and outlives other tests, so it is zeroed for the count to start at
        // this test's first failure.
        FIDOClientActivity.networkCnt = 0;
        for (int i = 1; i <= 5; i++) {
            results.reset();
            new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl()).doRegistration(context(USER));
            chain.runUntil(results::done, 60000);
            // Rounds 1 to 4 each end with 4001; the fifth consecutive failure ends with 9000
            // instead, e.g. i = 5 expects 9000.
            assertEquals("failure " + i, i < 5 ? 4001 : 9000, results.result.getErrorCode());
        }
    }

    @Test
    public void anErrorStatusOfTheRpIsReportedOnceWithTheStatus() throws Exception {
        FIDOClientActivity.networkCnt = 0;
        // The request URL points at a path the RP does not serve, so the RP answers with status
        // 404.
        new KICARegistration(host(), results, rp.url() + "/none", rp.responseUrl()).doRegistration(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(4001, results.result.getErrorCode());
        assertTrue(results.describe(), results.result.getDescription().contains("404"));
        // The counter moved by exactly one, so the error status was counted as one network
        // failure.
        assertEquals(1, FIDOClientActivity.networkCnt);
    }

    @Test
    public void aCriterionNamingSeveralFlagsOfTheAuthenticatorMatchesIt() {
        MatchCriteria mc = new MatchCriteria();
        // 6 sets two bits (0b110) and 3 sets two bits (0b011); the matches below hold when the
        // authenticator names the same set of bits.
        mc.setKeyProtection((short) 6);
        mc.setTcDisplay((short) 3);
        assertTrue(mc.matchesKeyProtection(6));
        assertTrue(mc.matchesTCDisplay((short) 3));
    }

    @Test
    public void eachAcceptedSetGetsTheKeysItNamesOfOneAuthenticatorThatHoldsBoth() {
        // Two accepted sets, each holding one criterion that names a single key ID.
        Policy policy = GJson.gson.fromJson("{\"accepted\":[[{\"keyIDs\":[\"A\"]}],[{\"keyIDs\":[\"B\"]}]]}", Policy.class);
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.setKeyID(new String[] {"A", "B"});
        // findMatches gives one row per accepted set; each row's entry carries only the keys its
        // set names, while info itself keeps both IDs.
        AuthenticatorInfo[][] rows = policy.findMatches(new AuthenticatorInfo[] {info});
        assertEquals(2, rows.length);
        assertArrayEquals(new String[] {"A"}, rows[0][0].getKeyID());
        assertArrayEquals(new String[] {"B"}, rows[1][0].getKeyID());
        assertArrayEquals(new String[] {"A", "B"}, info.getKeyID());
    }

    /**
     * The lookup must return the label of the full OID even though a shorter listed OID is
     * contained in it.
     */
    @Test
    public void aBankPolicyOidIsShownWithItsOwnLabelNotThatOfAShorterOid() {
        // 1.2.410.200004.5.4.1.1 (general personal) is a substring of ...5.4.1.101 (bank personal).
        assertEquals("\uc740\ud589\uac1c\uc778", CertNameTable.findPolicyDescription("1.2.410.200004.5.4.1.101"));
    }

    @Test
    public void theSslPolicyOidIsShownWithItsLabel() {
        assertEquals("SSL\uc6a9", CertNameTable.findPolicyDescription("1.2.410.100001.5.3.1.9"));
    }

    @Test
    public void theRpsPolicyNamesKeysThatTheWipedAuthenticatorNoLongerHas() throws Exception {
        // deleteAllInfo wipes the local registrations while the RP still holds them, so the RP's
        // policy names key IDs the authenticator no longer has and authentication ends with 2002.
        register(USER);
        new KICADeregistration(host(), results, null).deleteAllInfo();
        new KICAAuthentication(host(), results, rp.requestUrl(), rp.responseUrl()).doAuthentication(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(2002, results.result.getErrorCode());
    }

    @Test
    public void aWrongAppIdIsAnUntrustedFacet() throws Exception {
        rp.stop();
        // The RP is restarted with an app ID that differs from this app's, so the facet check
        // fails with 2001.
        startRp("android:apk-key-hash:another-app");
        new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl()).doRegistration(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(2001, results.result.getErrorCode());
    }

    @Test
    public void withSeveralRegistrationsTheUserPicksTheOneThatSigns() throws Exception {
        // Two registrations of the same user leave two entries to choose from when authenticating.
        register(USER);
        register(USER);
        KICAAuthentication auth = new KICAAuthentication(host(), results, rp.requestUrl(), rp.responseUrl());
        auth.doAuthentication(context(USER));
        // waitFor drives the chain until the list dialog appears, because the round pauses for the
        // user's choice.
        chain.waitFor(() -> nameDialog() != null, 60000);
        AlertDialog names = nameDialog();
        assertEquals(2, names.getListView().getCount());
        // Choosing the second entry and confirming lets the paused round continue with that
        // registration.
        shadowOf(names).clickOnItem(1);
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        // getPostData holds the RP's answer to the signed response.
        assertEquals("authenticated:" + USER, auth.getPostData());
    }

    @Test
    public void aSignCommandWhoseSignDataAndCertificateExceed32767BytesIsEncodedAndRead() throws Exception {
        // The 30000-byte sign data plus the 3000-byte certificate exceed 32767, the largest signed
        // 16-bit value, so encode and parse must carry both lengths intact through the round trip.
        SignCmd cmd = new SignCmd();
        cmd.setAuthenticatorIndex((byte) 0);
        cmd.setFinalChallenge(new byte[32]);
        cmd.setKHAccessToken(new byte[32]);
        cmd.setKeyHandles(new byte[][]{new byte[64]});
        Extension data = new Extension();
        data.setId("ID_KFIDO_RP_TOBE_SIGNDATA");
        data.setData(Base64URLHelper.encodeToString(new byte[30000]));
        Extension cert = new Extension();
        cert.setId("ID_KFIDO_SIGNCERT");
        cert.setData(Base64URLHelper.encodeToString(new byte[3000]));
        cmd.setExtCmds(new Extension[]{data, cert});
        SignCmd read = SignCmd.parse(cmd.encode());
        assertEquals(30000, read.getRpToBeSignData().length);
        assertEquals(3000, read.getSignCert().length);
    }

    /** The shown dialog with a list (the user names). */
    private static AlertDialog nameDialog() {
        // Returns the first shown AlertDialog that still shows and has a list view; it returns
        // null until then, so waitFor keeps polling.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
