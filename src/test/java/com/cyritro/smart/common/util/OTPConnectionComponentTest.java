/*
 * Tests how OTPConnectionComponent binds to the OTP app's remote service and how it exchanges
 * messages with it. A local Messenger on the main looper stands in for that service, and the
 * listener appends each callback to events so the tests can assert their order. Setup signs this
 * app and the OTP package with the same key and routes a bind to the service's component to the
 * fake messenger's binder. The main looper must be idled after connect and after each send,
 * because the bind callback and the replies arrive only then.
 */
package com.cyritro.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTPConnectionComponentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback names in arrival order, which the tests compare as whole lists.
     */
    private final List<String> events = new ArrayList<>();
    private JSONObject otpInfo;

    /**
     * The OTP app's remote service, as the bridge sees it: it answers a trans-info message with
     * the OTP for that transaction, and an unknown account with an error.
     */
    private final Messenger otpService = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle reply = new Bundle();
            try {
                // GET_OTP_INFO messages are read from the trans-info key, and every other message
                // type from the login-info key. If ACCT_NO is present, the OTP is the absolute
                // hash of the account number mod 1000000, zero-padded to six digits, so its length
                // is always 6.
                JSONObject trans = new JSONObject(msg.getData().getString(
                        msg.what == OTPConnectionComponent.MESSAGE_GET_OTP_INFO ? "SMART_BANK_TRANS_INFO" : "SMART_BANK_LOGIN_INFO"));
                if (trans.has("ACCT_NO")) {
                    reply.putBoolean("IS_GET_OTP_INFO_SUCCED", true);
                    reply.putString("OTP_INFO", new JSONObject().put("ACCT_NO", trans.getString("ACCT_NO"))
                            .put("OTP_NO", String.format("%06d", Math.abs(trans.getString("ACCT_NO").hashCode()) % 1000000)).toString());
                } else {
                    // Without an account the reply carries error 12 with the message "no account",
                    // which the listener reports as "error 12 no account".
                    reply.putInt("GET_OTP_ERROR_CODE", 12);
                    reply.putString("GET_OTP_ERROR_MESSAGE", "no account");
                }
                // The reply keeps the request's what and goes to msg.replyTo, so a sender that
                // sets no replyTo would fail here.
                Message answer = Message.obtain(null, msg.what);
                answer.setData(reply);
                msg.replyTo.send(answer);
            } catch (JSONException | RemoteException e) {
                // Any parse or send failure becomes an AssertionError so the test fails instead of
                // waiting silently.
                throw new AssertionError(e);
            }
        }
    });

    private final RemoteServiceListener listener = new RemoteServiceListener() {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void handleOtpInfo(JSONObject result) { otpInfo = result; events.add("otp"); }
        public void handleErrorInfo(int errCode, String errMsg) { events.add("error " + errCode + " " + errMsg); }
    };

    /** The bank's signing key; the genuine OTP app is signed with it like this app. */
    private static final Signature BANK_KEY = new Signature("0a0b0c0d");

    @Before
    public void installOtpApp() {
        // This app's own signature. It has to match the OTP package's signature for the bind to be
        // allowed, as the last test shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {BANK_KEY};
        installOtpPackage(BANK_KEY);
        // A bind to this component receives the fake messenger's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.cyritro.otp.smart", "com.cyritro.otp.smart.OTPRemoteService"), otpService.getBinder());
    }

    /**
     * The last test calls this again with another key to replace the package installed in setup.
     */
    private void installOtpPackage(Signature signature) {
        PackageInfo otpApp = new PackageInfo();
        otpApp.packageName = "com.cyritro.otp.smart";
        otpApp.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(otpApp);
    }

    @Test
    public void transactionInfoGetsTheOtpBack() throws Exception {
        OTPConnectionComponent otp = new OTPConnectionComponent(app, listener);
        // connect() returns true at once, but the bound flag is set only after idle runs the
        // connection callback.
        assertTrue(otp.connect());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(otp.ismIsBound());

        otp.setTransData(new JSONObject().put("ACCT_NO", "1002123456789"));
        // The idle after the send delivers the message to the fake service and its reply back to
        // the component.
        assertTrue(otp.sendMessage(OTPConnectionComponent.MESSAGE_GET_OTP_INFO));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected", "otp"), events);
        assertEquals("1002123456789", otpInfo.getString("ACCT_NO"));
        assertEquals(6, otpInfo.getString("OTP_NO").length());
    }

    @Test
    public void nothingIsSentBeforeTheBindAndErrorsReachTheListener() throws Exception {
        OTPConnectionComponent otp = new OTPConnectionComponent(app, listener);
        // Before any bind, sendMessage returns false and the service receives nothing.
        otp.setTransData(new JSONObject());
        assertFalse(otp.sendMessage(OTPConnectionComponent.MESSAGE_IC_CERT_INFO));

        otp.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // IC_CERT_INFO is answered from the login-info key. The data set above has no ACCT_NO, so
        // the reply is the error.
        otp.sendMessage(OTPConnectionComponent.MESSAGE_IC_CERT_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        otp.disconnect();

        // disconnect() clears the bound flag, but no "disconnected" event reaches the listener.
        assertEquals(List.of("connected", "error 12 no account"), events);
        assertFalse(otp.ismIsBound());
    }

    @Test
    public void anOtpPackageSignedWithAnotherKeyIsNotBound() {
        // Replaces the OTP package with one signed by another key, so connect() refuses to bind
        // and no callback ever runs.
        installOtpPackage(new Signature("0e0f1011"));
        OTPConnectionComponent otp = new OTPConnectionComponent(app, listener);

        assertFalse(otp.connect());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), events);
        assertFalse(otp.ismIsBound());
    }
}
