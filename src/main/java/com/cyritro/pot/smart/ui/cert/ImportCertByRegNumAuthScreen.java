/*
 * Imports a certificate through a KSHsaNet connection authorized by a password from the intent.
 * onCreate at once runs CertConnectTask, which opens the connection in the background and reads an
 * authorization number. On success the connection is stored in hsaNet. The import button then runs
 * CertCheckTask, which calls getCertificate on that connection and maps the outcome to a dialog.
 * The back key, the cancel button and cancelling either progress dialog all go through cancelAuth,
 * which closes and drops hsaNet.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

public class ImportCertByRegNumAuthScreen extends SmartPageActivity implements View.OnClickListener {

    /**
     * Set only by handleConnectResult. It is closed and set to null by cancelAuth, by
     * handleCheckResult and in onDestroy.
     */
    private KSHsaNet hsaNet;
    private String certNum;
    private String password;
    private String errorMessage;
    private TextView certNumView;
    private Button importButton;
    private Button cancelButton;
    /**
     * Set in onDestroy so that a CertConnectTask finishing afterwards closes its connection
     * instead of storing it.
     */
    private boolean destroyed;
    /**
     * REQUESTING while connecting, INIT once a connection succeeded, and DONE after the import
     * button is pressed. cancelAuth reads it to decide whether to show the cancel dialog.
     */
    private int state;
    private final int
            STATE_INIT = 0,
            STATE_REQUESTING = 1,
            STATE_DONE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_cert_by_regnum_auth_screen);

        loadIntentData();
        initViews();
        start();
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();

        destroyed = true;
        if (hsaNet != null) {
            hsaNet.close();
        }
    }

    private void loadIntentData() {
        state = STATE_INIT;
        errorMessage = null;
        certNum = "";
        Intent intent = getIntent();
        // The password is passed unchanged to CertConnectTask as its only parameter.
        password = intent.getStringExtra("sign_cert_password_password_key");
    }

    private void initViews() {
        importButton = (Button)findViewById(R.id.btn_cert_import);
        importButton.setOnClickListener(this);
        importButton.setVisibility(View.VISIBLE);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.GONE);
    }

    private void start() {
        requestCertificate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Passing the key on to the default handling lets the activity still close after
                // cancelAuth.
                cancelAuth();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With a live connection, the cancel dialog appears only in STATE_INIT. For example, pressing
     * back while CertCheckTask runs (STATE_DONE) closes the connection without a dialog. With no
     * connection, the dialog always appears.
     */
    private void cancelAuth() {
        if (hsaNet != null) {
            hsaNet.close();
            hsaNet = null;

            if (state == STATE_INIT) {
                CommonAlertDialog.showOkDialog(mContext, R.string.alret_cert_copy_cancel);
            }
        } else {
            CommonAlertDialog.showOkDialog(mContext, R.string.alret_cert_copy_cancel);
        }
    }

    private void requestCertificate() {
        state = STATE_REQUESTING;
        certNum = "";
        new CertConnectTask().execute(new String[]{password});
    }

    /**
     * Result codes: 2 means connected and holds the authorization number, 6 means a KSException
     * whose message is kept in errorMessage.
     */
    private class CertConnectTask extends AsyncTask {
        ProgressDialog progressDialog;
        KSHsaNet net;
        /**
         * Set when the user cancels the progress dialog. handleConnectResult checks it to discard
         * a connection that opens after the cancel.
         */
        boolean cancelled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle(R.string.request_cert_progress_bar_title);
            progressDialog.setMessage(getString(R.string.alert_waiting_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                    cancelAuth();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return connectHsa((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleConnectResult((Integer)result);
        }

        protected Integer connectHsa(String... passwords) {
            int certState;
            try {
                // Runs on a background thread and assigns net and certNum, which are later read
                // on the main thread.
                net = new KSHsaNet(passwords[0], Constants.CERT_SERVER_URL,
                        Constants.CERT_RELAY_SERVER_PORT, Constants.CERT_SERVER_URL,
                        Constants.CERT_RELAY_SERVER_PORT, mContext);
                certNum = net.getCnum();
                certState = 2;
            } catch (KSException e) {
                certState = 6;
                errorMessage = e.getMessage();
            }
            return certState;
        }

        protected void handleConnectResult(Integer certState) {
            super.onPostExecute(certState);

            progressDialog.dismiss();
            // A connection that finishes after a cancel or after the activity is destroyed is
            // closed here and never stored in hsaNet.
            if (cancelled || destroyed) {
                if (net != null) {
                    net.close();
                }
                return;
            }
            // The connection is stored before the result is checked. When the constructor threw,
            // net is null here and startImport later refuses to run.
            hsaNet = net;

            int errorCode = certState;
            String message = getString(R.string.alert_cert_copy_fail);
            switch (errorCode) {
                case 2: {
                    // Only success returns state to INIT. On failure the state stays REQUESTING,
                    // so a later cancelAuth with a live connection shows no cancel dialog.
                    state = STATE_INIT;
                    if (certNumView != null) {
                        certNumView.setText(certNum);
                    }
                    break;
                }
                case 6: {
                    message = errorMessage;
                    break;
                }
            }
            if (errorCode != 2) {
                CommonAlertDialog.showOkDialog(mContext, message);
            }
        }
    }


    private class CertCheckTask extends AsyncTask {
        ProgressDialog progressDialog;
        /**
         * Captures hsaNet when the task is created, so the background call keeps its reference
         * even if cancelAuth later sets the field to null.
         */
        private final KSHsaNet net = hsaNet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String message = getString(R.string.alert_cert_copy_copying);
            message = message + "\n" + getString(R.string.cert_string_authnum) + certNum;

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle(R.string.request_cert_progress_bar_title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelAuth();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkCertificate((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCheckResult((Integer)result);
        }

        protected Integer checkCertificate(String... passwords) {
            int copyState;
            try {
                // A nonzero return from getCertificate maps to code 3, zero maps to 2, a
                // KSException to 6, and any RuntimeException to 0, which reaches the default
                // failure dialog.
                int hsaState = net.getCertificate();
                if (hsaState != 0) {
                    copyState = 3;
                    // The HSA state is kept in parentheses, so a state of 5 gives " (5)".
                    errorMessage = " (" + hsaState + ")";
                } else {
                    copyState = 2;
                }
            }
            catch (KSException e) {
                copyState = 6;
                errorMessage = e.getMessage();
            }
            catch (RuntimeException e) {
                copyState = 0;
            }
            return copyState;
        }

        protected void handleCheckResult(Integer copyState) {
            super.onPostExecute(copyState);

            progressDialog.dismiss();

            // The connection is closed after every check outcome, so a new import needs a new
            // connection.
            if (hsaNet != null) {
                hsaNet.close();
                hsaNet = null;
            }

            switch (copyState) {
                case 2: {
                    CommonAlertDialog.showOkDialog(mContext, getString(R.string.alert_cert_copy_ok), new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int i) {
                            mActivity.finish();
                        }
                    });
                    break;
                }
                case 3: {
                    String message = getString(R.string.alert_cert_copy_fail);
                    if (errorMessage.length() > 0) {
                        message = errorMessage;
                    }
                    CommonAlertDialog.showOkDialog(mContext, message);
                    break;
                }
                case 4: {
                    CommonAlertDialog.showOkDialog(mContext, getString(R.string.alret_cert_copy_cancel));
                    break;
                }
                case 6: {
                    CommonAlertDialog.showOkDialog(mContext, errorMessage);
                    break;
                }
                default: {
                    CommonAlertDialog.showOkDialog(mContext, getString(R.string.alert_cert_copy_fail));
                    break;
                }
            }
        }
    }

    private void startImport() {

        // Without a stored connection, for example after a failed connect or a cancel, an error
        // dialog is shown and nothing else happens.
        if (hsaNet == null) {
            CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_error_msg);
            return;
        }

        // Swaps the import button for the cancel button, and moves to STATE_DONE so that
        // cancelling from here shows no cancel dialog.
        importButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        state = STATE_DONE;

        new CertCheckTask().execute(new String[0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cert_import:
                startImport();
                break;
            case R.id.btn_cancel:
                cancelAuth();
                break;
        }
    }

}
