/*
 * Drives PassService through bind, authenticate and unbind against the framework that PassTestBase
 * installs. It covers a framework before V40000, which needs separate prepare steps and
 * face-prompt data, and one from V40000, which has single-call bind and channel variants. It also
 * covers simple log-in and TID app authentication. Every async call writes its callback arguments
 * into one shared AtomicReference, and result() drains the main looper with idle() before reading
 * it. facePrompt() is always called after its prepare step, because prompt data that is not the
 * answer to the current challenge is refused.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.authfw.pass.common.PassState;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.SimpleLogInAuthArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInTransactionArgs;
import com.samsung.android.authfw.pass.common.args.TidAppAuthArgs;
import com.samsung.android.authfw.pass.sdk.authenticator.FaceprintManager;
import com.samsung.android.authfw.standin.TidPartner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PassAuthTest extends PassTestBase {

    /** Runs the Pass face prompt and returns what it hands back. */
    private byte[] facePrompt() {
        // The listener's result is kept in an AtomicReference that is read after idle(). It stays
        // null if the prompt fails or errors, because those callbacks record nothing.
        AtomicReference<byte[]> wrapped = new AtomicReference<>();
        FaceprintManager.getInstance(ctx).startIdentify(null, new FaceprintManager.FaceprintAuthenticateListener() {
            @Override
            public void onAuthenticationSucceeded(byte[] wrappedData) {
                wrapped.set(wrappedData);
            }

            @Override
            public void onAuthenticationFailed() {
            }

            @Override
            public void onAuthenticationError(int errMsgId, String errString) {
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, String helpString) {
            }
        });
        // Runs the queued main-looper work so the success callback has fired before the value is
        // read. Without it, get() would still be null.
        idle();
        return wrapped.get();
    }

    /**
     * Callers pass a lambda that overwrites r with the callback's arguments, code first, and this
     * helper flushes the looper and returns the latest array. Because r is reused, a callback that
     * never fires leaves the previous step's array in place.
     */
    private static Object[] result(AtomicReference<Object[]> r) {
        idle();
        return r.get();
    }

    @Test
    public void bindAuthenticateUnbindBeforeV40000() {
        // Version 30000, raw state 0 and only the face authenticator. Registering it enables it in
        // Pass, so the face prompt will run.
        device(30000, 0L, "Faceprint");
        pass.registerAuthenticator("Faceprint");
        AtomicReference<Object[]> r = new AtomicReference<>();

        // Below V40000, binding takes two calls: prepareForBind reports a code, then bind takes
        // the face prompt's data and returns an AuthenticateResult.
        pass.prepareForBind(args("user-1", "Faceprint"), code -> r.set(new Object[] {code}));
        assertEquals(0, result(r)[0]);
        pass.bind((code, res) -> r.set(new Object[] {code, res}), facePrompt());
        Object[] bound = result(r);
        assertEquals(0, bound[0]);
        AuthenticateResult bindResult = (AuthenticateResult) bound[1];
        assertEquals("user-1", bindResult.getSvcUserId());
        assertEquals("Faceprint", bindResult.getSvcAuthType());
        assertNotNull(bindResult.getBindAssertion());

        pass.prepareForAuthenticate(args("user-1", "Faceprint"), code -> r.set(new Object[] {code}));
        assertEquals(0, result(r)[0]);
        pass.authenticate("Faceprint", (code, res) -> r.set(new Object[] {code, res}), facePrompt());
        Object[] auth = result(r);
        assertEquals(0, auth[0]);
        // event-1 is the event id that args() puts into every AuthenticateArgs, echoed back in the
        // result.
        assertEquals("event-1", ((AuthenticateResult) auth[1]).getSvcEventId());

        // data that is not the prompt's answer to this challenge is refused
        pass.prepareForAuthenticate(args("user-1", "Faceprint"), code -> r.set(new Object[] {code}));
        // The prepare code is read only to drain the looper before the bad data is sent.
        result(r);
        pass.authenticate("Faceprint", (code, res) -> r.set(new Object[] {code, res}), new byte[] {1, 2, 3});
        assertEquals(66, result(r)[0]);

        pass.prepareForUnbind(args("user-1", "Faceprint"), code -> r.set(new Object[] {code}));
        result(r);
        // Unbind takes no prompt data here, so null is passed.
        pass.unbind((code, res) -> r.set(new Object[] {code, res}), null);
        assertEquals(0, result(r)[0]);
        pass.prepareForAuthenticate(args("user-1", "Faceprint"), code -> r.set(new Object[] {code}));
        result(r);
        pass.authenticate("Faceprint", (code, res) -> r.set(new Object[] {code, res}), facePrompt());
        Object[] gone = result(r);
        // A fresh prepare and a valid prompt still give 48 and no result object, so the refusal
        // comes from the removed binding, not from the prompt data.
        assertEquals(48, gone[0]);
        assertNull(gone[1]);
    }

    @Test
    public void bindAuthenticateUnbindFromV40000WithChannels() {
        device(40000, 0L, "Faceprint");
        pass.registerAuthenticator("Faceprint");
        AtomicReference<Object[]> r = new AtomicReference<>();

        // From V40000, bind is one call with the arguments and a callback; there is no prepare
        // step and no prompt data.
        pass.bind(args("user-2", "Faceprint"), (code, res) -> r.set(new Object[] {code, res}));
        Object[] bound = result(r);
        assertEquals(0, bound[0]);
        assertEquals("user-2", ((AuthenticateResult) bound[1]).getSvcUserId());

        // prepare and post through the framework's request protocol
        pass.prepareForAuthenticate(args("user-2", "Faceprint"), code -> r.set(new Object[] {code}));
        assertEquals(0, result(r)[0]);
        pass.authenticate("Faceprint", (code, res) -> r.set(new Object[] {code, res}), facePrompt());
        Object[] auth = result(r);
        assertEquals(0, auth[0]);
        // Only the token's presence is checked, not its contents.
        assertTrue(((AuthenticateResult) auth[1]).getSvcAuthToken().length() > 0);

        // The channel variants take a channel id and secret before the usual arguments.
        // Authenticating after this unbind gets 48, as in the pre-V40000 flow.
        pass.unbind("channel-1", "secret-1", args("user-2", "Faceprint"), (code, res) -> r.set(new Object[] {code, res}));
        assertEquals(0, result(r)[0]);
        pass.authenticate("channel-1", "secret-1", "Faceprint", args("user-2", "Faceprint"),
                (code, res) -> r.set(new Object[] {code, res}));
        assertEquals(48, result(r)[0]);
    }

    @Test
    public void simpleLogInAndTidAppAuthentication() throws Exception {
        device(30000, 0L, "Faceprint");
        pass.registerAuthenticator("Faceprint");
        AtomicReference<Object[]> r = new AtomicReference<>();

        // The transaction callback gets a code, an expiry in seconds and a sent time; this test
        // expects an expiry of 180.
        pass.simpleLogInTransaction(SimpleLogInTransactionArgs.newBuilder("svc-1", "1.0", "event-1", "198", "c2Vzc2lvbg==", false).build(),
                (code, expireSec, sentTime) -> r.set(new Object[] {code, expireSec, sentTime}));
        Object[] tx = result(r);
        assertEquals(0, tx[0]);
        assertEquals(180, tx[1]);
        // Authenticates the same service and event with the face prompt's data, and checks only
        // that a token comes back.
        pass.simpleLogInAuthenticate(SimpleLogInAuthArgs.newBuilder("svc-1", "1.0", "event-1", "198", "Faceprint", facePrompt()).build(),
                (code, token) -> r.set(new Object[] {code, token}));
        Object[] login = result(r);
        assertEquals(0, login[0]);
        assertNotNull(login[1]);

        // the partner's callback URL answers the framework
        TidPartner partner = new TidPartner();
        try {
            TidAppAuthArgs tid = TidAppAuthArgs.newBuilder("svc-1", "1.0", "event-1", "198",
                    partner.url(), "cert", "nonce-7", 2, 1, "TID", "Y", "Faceprint").build();
            pass.prepareForTidAppAuth(tid, code -> r.set(new Object[] {code}));
            assertEquals(0, result(r)[0]);
            // As in the face flows, prepareForTidAppAuth runs first. The answer is the partner's
            // JSON reply, which must report verified and echo the nonce from the args.
            pass.tidAppAuthenticate(tid, (code, answer) -> r.set(new Object[] {code, answer}), facePrompt());
            Object[] done = result(r);
            assertEquals(0, done[0]);
            JSONObject answer = new JSONObject((String) done[1]);
            assertEquals("verified", answer.getString("result"));
            assertEquals("nonce-7", answer.getString("nonce"));
        } finally {
            partner.stop();
        }
    }
}
