package com.ellazo.android.exp.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.client.FidoNetwork;
import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.standin.UafRelyingParty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One test per job of the FIDO UAF stack, driven through the activity chain. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoJobsTest extends FidoTestBase {

    @Test
    public void registersTheFingerprintAuthenticatorWithTheRp() throws Exception {
        KICARegistration reg = new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl());
        reg.doRegistration(context(USER));
        // Up to 60 seconds for the whole chain, including the fingerprint touch the chain gives.
        chain.runUntil(results::done, 60000);
        // An error code of 0 is success; the message shows the result and the activities started,
        // to find where a failing chain stopped.
        assertEquals(results.describe() + " started " + chain.started, 0, results.result.getErrorCode());
        // The operation code tells the jobs apart: 177 here, 178 for authentication, 179 for
        // deregistration and 193 for the registration check.
        assertEquals(177, (int) results.operation);
        assertTrue(reg.getPostData().startsWith("registered:"));
    }

    @Test
    public void authenticatesAndKeepsTheRpSeed() throws Exception {
        register(USER);
        // Kept from the registration, to compare after the authentication.
        byte[] seed = FidoNetwork.seed;
        assertNotNull(seed);
        // a new KICAAuthentication clears the seed: the authentication must bring the user's back
        KICAAuthentication auth = new KICAAuthentication(host(), results, rp.requestUrl(), rp.responseUrl());
        auth.doAuthentication(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        assertEquals(178, (int) results.operation);
        // The RP's answer to the authentication carries the user name.
        assertEquals("authenticated:" + USER, auth.getPostData());
        assertArrayEquals(seed, FidoNetwork.seed);
    }

    @Test
    public void fidoIsUsableWithFingerprintHardware() throws Exception {
        // Availability is asked with null RP URLs, so the check does not need them.
        assertTrue(new KICARegistration(host(), results, null, null).isAvailableFIDO());
        assertTrue(new KICAAuthentication(host(), results, null, null).isAvailableFIDO());
        assertTrue(new KICADeregistration(host(), results, null).isAvailableFIDO());
    }

    @Test
    public void fingerStateIsStoredByRegistrationAndSeesANewFinger() throws Exception {
        KICARegistration reg = new KICARegistration(host(), results, rp.requestUrl(), rp.responseUrl());
        reg.setFingerAlias("CYRITRO");
        // The code goes from 3011 before any registration to 3013 after it, and to 3012 once the
        // enrolment changes to two fingerprints.
        assertEquals(3011, reg.getFingerState("CYRITRO").getErrorCode());
        register(USER);
        assertEquals(3013, reg.getFingerState("CYRITRO").getErrorCode());
        fingerprints().setDefaultFingerprints(2);
        assertEquals(3012, reg.getFingerState("CYRITRO").getErrorCode());
    }

    @Test
    public void checksWhetherTheUserIsRegisteredAtTheRp() throws Exception {
        KICAAuthentication auth = new KICAAuthentication(host(), results, rp.requestUrl(), rp.responseUrl());
        auth.checkRegUserID(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(193, (int) results.operation);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        // An unregistered user is still a successful check with code 0, and isRegistedUserID is
        // false.
        assertFalse(auth.isRegistedUserID());

        register(USER);
        // The same object is asked again after registration and now reports true.
        auth.checkRegUserID(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        assertTrue(auth.isRegistedUserID());
    }

    @Test
    public void deregistersAndTheAuthenticatorForgetsTheKey() throws Exception {
        // register returns post data of the form registered:<key id>; cutting the prefix leaves
        // the Base64URL key id.
        String keyId = register(USER).substring("registered:".length());
        byte[] aaid = UafRelyingParty.AAID.getBytes();
        // an unknown key id reads back as the marker key id 07 02
        assertArrayEquals(Base64URLHelper.decode(keyId), AuthDBHelper.getInstance(app).getKeyInfo(aaid,
                Base64URLHelper.decode(keyId)).getKeyId());
        KICADeregistration dereg = new KICADeregistration(host(), results, rp.requestUrl());
        dereg.doDeregistration(context(USER));
        chain.runUntil(results::done, 60000);
        assertEquals(results.describe(), 0, results.result.getErrorCode());
        assertEquals(179, (int) results.operation);
        // The RP's confirmation names the user that was deregistered.
        assertEquals("confirm-" + USER, dereg.getPostData());
        assertArrayEquals(new byte[]{7, 2}, AuthDBHelper.getInstance(app).getKeyInfo(aaid,
                Base64URLHelper.decode(keyId)).getKeyId());
    }

    @Test
    public void wipesTheLocalRegistrations() throws Exception {
        register(USER);
        assertNotNull(AuthDBHelper.getInstance(app).getAllAuthenticators());
        // Null URLs are enough for the local wipe.
        assertTrue(new KICADeregistration(host(), results, null).deleteAllInfo());
        // null, not an empty list, is what both databases return once no authenticator is left.
        assertNull(AuthDBHelper.getInstance(app).getAllAuthenticators());
        assertNull(ASMDBHelper.getInstance(app).getAllAuthenticators());
    }
}
