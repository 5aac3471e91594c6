/*
 * Runs the certificate export and import screens against a local CertRelay serving as the PC and
 * relay servers, with TestPc and CertRelayClient acting as the PC side. setUp starts the relay and
 * points the static server address and ports in Constants at it. tearDown stops the relay and puts
 * the saved values back, since those fields are shared by every test. Alerts arrive
 * asynchronously, so tests keep the alert shown before an action and wait for a newer one. Imports
 * that reach the KS save step end in its failure, and the tests assert that failure text.
 */
package com.cyritro.pot.smart.ui.cert;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static com.cyritro.pot.smart.ui.setting.Screens.waitForAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.setting.SettingAlimActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nortevia.xecure.util.SessionBridge;
import com.selvetra.a.CertRelayClient;
import com.selvetra.ks.KSException;
import com.selvetra.ks.TestPc;
import com.selvetra.ks.TestPki;
import com.selvetra.standin.CertRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;

/** Job 11: exporting a certificate to a PC, and importing one by auth number, QR code or registration number. */
@RunWith(RobolectricTestRunner.class)
public class CertTransferTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One certificate and key file per test instance, so the bytes sent and the bytes fetched can
     * be compared exactly.
     */
    private final byte[] der = TestPki.userCert("Mover", 100);
    private final byte[] key = TestPki.userKeyFile(TestPki.PASSWORD);
    private CertRelay relay;

    /**
     * The original server values, read once at class load, for tearDown to restore.
     */
    private static final String CERT_HOST = Constants.CERT_SERVER_URL;
    private static final int[] PORTS = {Constants.CERT_SERVER_EXPORT_PORT, Constants.CERT_SERVER_SIMPLE_PORT,
            Constants.CERT_RELAY_SERVER_PORT};

    @Before
    public void setUp() throws Exception {
        Screens.startInfo();
        relay = CertRelay.start();
        Constants.CERT_SERVER_URL = "127.0.0.1";
        // Both PC-facing ports go to the relay's PC port; the registration-number relay uses its
        // own port.
        Constants.CERT_SERVER_EXPORT_PORT = relay.pcPort;
        Constants.CERT_SERVER_SIMPLE_PORT = relay.pcPort;
        Constants.CERT_RELAY_SERVER_PORT = relay.hsaPort;
    }

    @After
    public void tearDown() throws Exception {
        relay.stop();
        Constants.CERT_SERVER_URL = CERT_HOST;
        Constants.CERT_SERVER_EXPORT_PORT = PORTS[0];
        Constants.CERT_SERVER_SIMPLE_PORT = PORTS[1];
        Constants.CERT_RELAY_SERVER_PORT = PORTS[2];
    }

    /**
     * Puts the certificate where the KS engine finds it with its hidden folder names (README): a
     * file named data folder + issuer folder + entry; returns the subject as the engine reads it.
     */
    private String ksStore() throws Exception {
        // dataDir has no trailing separator, so data + "yessign" names a path beside the data
        // folder, and the certificate goes into a file whose name joins the data folder, issuer
        // and entry.
        String data = context.getApplicationInfo().dataDir;
        new File(data, "yessign").mkdirs();
        new File(data + "yessign", "USER").mkdirs();
        TestPki.write(new File(data + "yessignUSER"), der);
        // The subject as the KS engine reads it: cn, ou, o and c run together with no separators.
        return "MoverpersonalyessignKR";
    }

    /**
     * Any box may be left empty, which is how the empty-number alert is reached.
     */
    private static void type(Activity screen, String a, String b, String c) {
        ((EditText) screen.findViewById(R.id.et_auth_num1)).setText(a);
        ((EditText) screen.findViewById(R.id.et_auth_num2)).setText(b);
        ((EditText) screen.findViewById(R.id.et_auth_num3)).setText(c);
    }

    @Test
    public void exportSendsTheCertificateWithTheAuthNumber() throws Exception {
        CertRelayClient pc = new CertRelayClient("127.0.0.1", relay.pcPort);
        // The PC asks the relay for a number before the phone sends, so the relay has one to match
        // against.
        String number = (String) pc.requestAuthNumber().get("RANDOMNUMBER");
        Activity export = Screens.openNativePage("ACTION_CERT_EXPORT_PROC", ksStore());
        // Two boxes filled and the third left empty are refused as an empty number.
        type(export, "1234", "5678", "");
        export.findViewById(R.id.btn_cert_export).performClick();
        assertEquals(export.getString(R.string.alert_cert_export_empty), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Three digits in the last box are refused as the wrong length.
        type(export, "1234", "5678", "901");
        export.findViewById(R.id.btn_cert_export).performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(export.getString(R.string.alert_cert_export_digit), message(shown));

        // The relay's number is split 4, 4 and the rest across the boxes.
        type(export, number.substring(0, 4), number.substring(4, 8), number.substring(8));
        export.findViewById(R.id.btn_cert_export).performClick();
        // Waits for an alert other than the digit one, since the send completes off the main
        // thread.
        AlertDialog done = waitForAlert(shown);
        assertEquals(export.getString(R.string.alert_cert_export_ok), message(done));
        // The PC fetches exactly the bytes ksStore wrote.
        assertArrayEquals(der, (byte[]) pc.fetchCert().get("CERT"));
        Screens.ok(done);
        assertTrue(export.isFinishing());

        // the smart-OTP export goes the same way; a number the relay didn't hand out shows its notice
        Activity smt = Screens.openNativePage("ACTION_CERT_EXPORT_SMT_PROC", ksStore());
        // The shown alert is captured before the click, so waitForAlert only accepts a newer one.
        type(smt, "1234", "5678", "9012");
        shown = ShadowAlertDialog.getLatestAlertDialog();
        smt.findViewById(R.id.btn_cert_export).performClick();
        assertEquals(smt.getString(R.string.alert_cert_export_notice), message(waitForAlert(shown)));
    }

    /** The list hands on the Xecure subject; the KS engine reads subjects without their hidden names, so none matches. */
    @Test
    public void exportOfACertificateChosenInTheListFindsNoKsCertificate() throws Exception {
        ksStore();
        // The Xecure-form DN does not match the run-together subject ksStore wrote, so no
        // certificate is found.
        Activity export = Screens.openNativePage("ACTION_CERT_EXPORT_PROC", "cn=Mover,ou=personal,o=yessign,c=KR");
        type(export, "1234", "5678", "9012");
        export.findViewById(R.id.btn_cert_export).performClick();
        assertEquals(export.getString(R.string.alret_cert_copy_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void importByAuthNumberShowsTheNumberAndFetchesThePair() throws Exception {
        Activity screen = Screens.openNativePage("ACTION_CERT_COPY_NUM", null);
        final TextView last = screen.findViewById(R.id.tv_auth_num3);
        // The number is requested off the main thread; once the last box holds four characters,
        // all three boxes are filled.
        waitFor(() -> last.getText().length() == 4);
        String number = ((TextView) screen.findViewById(R.id.tv_auth_num1)).getText().toString()
                + ((TextView) screen.findViewById(R.id.tv_auth_num2)).getText() + last.getText();
        // The PC side sends the pair under that number, and the relay answers with code SC202.
        assertEquals("SC202", TestPc.export(relay.pcPort, number, der, key).get("CODE"));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.btn_cert_import).performClick();
        // the pair arrives; the KS save then fails on its hidden file names (README)
        assertEquals(screen.getString(R.string.alert_cert_copy_copying_fail), message(waitForAlert(shown)));
    }

    @Test
    public void importByAuthNumberRefusals() throws Exception {
        // A port bound and then released at once has nothing listening on it, so the number
        // request is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            Constants.CERT_SERVER_SIMPLE_PORT = free.getLocalPort();
        }
        Activity screen = Screens.openNativePage("ACTION_CERT_COPY_NUM_SMT", null);
        AlertDialog refused = waitForAlert();
        assertEquals(screen.getString(R.string.alert_cert_create_authnum_fail), message(refused));
        // A dash stays in the number box when no number came back.
        assertEquals("-", ((TextView) screen.findViewById(R.id.tv_auth_num1)).getText().toString());

        // before the PC has sent anything
        Constants.CERT_SERVER_SIMPLE_PORT = relay.pcPort;
        // Points back at the relay for the second case, where the number arrives but the PC has
        // sent nothing yet.
        screen = Screens.openNativePage("ACTION_CERT_COPY_NUM_SMT", null);
        final TextView last = screen.findViewById(R.id.tv_auth_num3);
        waitFor(() -> last.getText().length() == 4);
        screen.findViewById(R.id.btn_cert_import).performClick();
        // Pressing import before the PC has sent anything gives the order notice.
        assertEquals(screen.getString(R.string.alert_cert_copy_order_notice), message(waitForAlert(refused)));
    }

    /** A camera frame (NV21) showing the QR code of text, for the preview size of camera. */
    /** A preview frame showing text as a QR code drawn with the given mask pattern. */
    private static byte[] frame(String text, Camera camera, int mask) throws Exception {
        // The QR is drawn at the camera's preview size, so its bitmap maps one-to-one onto the
        // frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                java.util.Map.of(com.google.zxing.EncodeHintType.QR_MASK_PATTERN, mask));
        // NV21 holds a full-size luminance plane followed by chroma at half that size: 640 by 480
        // gives 307200 plus 153600 bytes. Only luminance is filled, with 0 for dark modules and
        // 255 for light.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void importByQrCodeScansTheRelayAddressAndCopies() throws Exception {
        // The PC side requests a number and exports the pair under it first, so the scanned code
        // refers to a pair already waiting at the relay.
        String number = (String) new CertRelayClient("127.0.0.1", relay.pcPort).requestAuthNumber().get("RANDOMNUMBER");
        TestPc.export(relay.pcPort, number, der, key);
        // The scanned text points at the relay's QR port, with the number as its code parameter.
        String code = "https://127.0.0.1:" + relay.qrPort + "/qr?code=" + number;
        Activity screen = Screens.openNativePage("ACTION_CERT_COPY_QR", null);
        screen.findViewById(R.id.btn_cert_import).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner started is the app's own CaptureActivity, in the app's own package.
        assertEquals(context.getPackageName(), scan.getComponent().getPackageName());

        CaptureActivity capture = (CaptureActivity) Screens.start(scan);
        Camera camera = Camera.open();
        // A blank frame holds no code, so the capture screen stays open.
        capture.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera);
        assertTrue(!capture.isFinishing());
        // zxing misreads a few codes as drawn with one mask: the camera goes on to the next frame
        for (int mask = 0; mask < 8 && !capture.isFinishing(); mask++) {
            // Tries masks 0 to 7 and stops at the first frame that ends the scan.
            capture.onPreviewFrame(frame(code, camera, mask), camera);
        }
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The scan result is handed back to the import screen, which then fetches the pair from
        // the relay.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // the pair comes over the trusted relay; the KS save then fails on its hidden file names (README)
        SessionBridge engine = new SessionBridge();
        // The expected text is the engine's own message for that error code, so the test does not
        // write it out.
        engine.setError(21000403);
        assertEquals(engine.getLastErrMsg(), message(waitForAlert(shown)));

        // a cancelled scan only says so
        shown = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling leaves the screen open with only a notice.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.alret_cert_copy_cancel), message(waitForAlert(shown)));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aQrCodeOfAPushScansAtOnceAndAnUnknownCodeIsRefused() throws Exception {
        // A push QR code in the intent starts the scanner straight away.
        Activity screen = Screens.start(new Intent(context, ImportCertByQRCodeScreen.class).putExtra("extra_push_qrcode", "AB12"));
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Scanned text that is not a relay address is refused, and the screen closes on OK.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a relay"));
        AlertDialog refused = waitForAlert();
        assertEquals(screen.getString(R.string.alert_cert_qrcode_invalid), message(refused));
        Screens.ok(refused);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void qrGuideSendsTheUserToThePushSettings() {
        Activity guide = Screens.openNativePage("ACTION_CERT_COPY_PUSH", null);
        guide.findViewById(R.id.btn_cert_import).performClick();
        // The push guide opens the notification settings and closes.
        assertEquals(SettingAlimActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /**
     * Connects with the typed password, shows the connection number while it waits, and takes the
     * pair the PC sends to that number sealed with its password; returns the alert.
     */
    private String importByRegistrationNumber(String password) throws Exception {
        // The password arrives as an intent extra; the screen shows a connecting alert until the
        // relay connection is set up.
        Activity screen = Screens.start(new Intent(context, ImportCertByRegNumAuthScreen.class)
                .putExtra("sign_cert_password_password_key", password));
        AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !connecting.isShowing());
        screen.findViewById(R.id.btn_cert_import).performClick();
        // The waiting alert ends with the 8-character connection number, which the PC side uses to
        // send the pair sealed with shared-pw.
        String waiting = message(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(TestPc.sendToRelay(relay.hsaPort, waiting.substring(waiting.length() - 8), "shared-pw", der, key));
        // Returns the first alert after the connecting one, which carries the outcome of the
        // transfer.
        return message(waitForAlert(connecting));
    }

    /**
     * Only the KS error code in brackets is shown; here it is the read failure, not the decryption
     * failure expected for a wrong password below.
     */
    @Test
    public void importByRegistrationNumberConnectsAndFetchesThePair() throws Exception {
        // the pair opens with the shared password; the KS save then fails on its hidden file names (README)
        assertEquals(" (" + KSException.FAIL_HSA_READ_CERT + ")", importByRegistrationNumber("shared-pw"));
    }

    @Test
    public void importByRegistrationNumberWithAnotherPasswordFails() throws Exception {
        // A different password cannot open the pair sealed with shared-pw, so decryption fails.
        assertEquals(" (" + KSException.FAIL_HSA_DECRYPTION + ")", importByRegistrationNumber("typo-pw"));

        // with no relay at the port, the connection itself fails
        try (ServerSocket free = new ServerSocket(0)) {
            // Nothing listens at the released port, so the connection attempt fails and an alert
            // with some text appears at once.
            Constants.CERT_RELAY_SERVER_PORT = free.getLocalPort();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        Activity screen = Screens.start(new Intent(context, ImportCertByRegNumAuthScreen.class)
                .putExtra("sign_cert_password_password_key", "typo-pw"));
        AlertDialog refused = waitForAlert(shown);
        assertTrue(message(refused).length() > 0);
        screen.findViewById(R.id.btn_cert_import).performClick();
        // Pressing import with no connection ends in the generic error alert.
        assertEquals(screen.getString(R.string.alert_cert_error_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
