/*
 * Runs a two-step certificate import screen. On creation it asks the relay server for an auth
 * number and shows it in three four-digit boxes. The import button then fetches the certificate
 * and saves it. Both steps are AsyncTasks that share the activity fields importClient, resultCode,
 * resultMessage and randomNumber. AuthNumberTask builds importClient in its background step, so
 * CertImportTask depends on that task having run first. Each task shows a cancelable progress
 * dialog, and cancelling it cancels the task; the import task turns the server code into an
 * integer that picks the alert shown.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetra.a.CertRelayClient;
import com.nortevia.xecure.util.SessionBridge;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.UIUtil;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Activity whose onCreate starts the auth-number request and whose click handler starts the import
 * for the btn_cert_import button.
 */
public class ImportCertByAuthCodeScreen extends SmartPageActivity implements OnClickListener {
	// UI components.
	private TextView authNumView1;
	private TextView authNumView2;
	private TextView authNumView3;

	// Certificate import client and its last result.
	private CertRelayClient importClient;
	/**
	 * Written by whichever task last ran doInBackground and read by that task's onPostExecute;
	 * AuthNumberTask resets both to empty strings before each request.
	 */
	private String resultCode;
	private String resultMessage;

	// Field for getting auth-code.
	private String randomNumber;

	private void prepareScreen() {
	}

	private void initViews() {
		TopNavigationBar topNavigationBar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
		if (topNavigationBar != null) {
			topNavigationBar.setBarType(-1);
			topNavigationBar.setTitle(getString(R.string.cert_center_title_import_auth));
		}

		// Create info string.
		SpannableString spannableString = new SpannableString(
				getString(R.string.cert_string_get_cert_info_title));
		// Colors only the first line of the info text: for "Title\nBody" the index is 5 and
		// characters 0 to 4 get the span. With no newline (-1) or a leading newline (0) the text
		// stays uncolored.
		int idxOfNewlineInInfo = spannableString.toString().indexOf("\n");
		if (idxOfNewlineInInfo > 0) {
			spannableString.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.cert_title_info_text)), 0,
					idxOfNewlineInInfo, 0);
		}
		((TextView) findViewById(R.id.txt_info)).setText(spannableString);

		authNumView1 = (TextView) findViewById(R.id.tv_auth_num1);
		authNumView2 = (TextView) findViewById(R.id.tv_auth_num2);
		authNumView3 = (TextView) findViewById(R.id.tv_auth_num3);

		// Verify Screen-width
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		// On displays 480 pixels wide or less the three boxes are forced to 75 by 47 dp, converted
		// to pixels; one LayoutParams instance is shared by all three views.
		if (width <= 480) {
			// If the screen-width is at most 480, it changes widget size to small.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UIUtil.dipToPixel(mContext, 75),
					UIUtil.dipToPixel(mContext, 47));
			authNumView1.setLayoutParams(layoutParams);
			authNumView2.setLayoutParams(layoutParams);
			authNumView3.setLayoutParams(layoutParams);
		}

		// The import button is the only view routed to onClick, which starts a new CertImportTask
		// on every press.
		findViewById(R.id.btn_cert_import).setOnClickListener(this);
	}

	private void startRequest() {
		requestAuthNumber();
	}

	private void requestAuthNumber() {
		new AuthNumberTask().execute(new Void[] {});
	}

	private void importCert() {
		new CertImportTask().execute(new Void[] {});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_cert_import:
				importCert();
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_import_cert_by_authcode_screen);

		prepareScreen();
		initViews();
		// Runs after initViews because the task's onPreExecute writes to the auth views that
		// initViews looks up.
		startRequest();
	}

	/**
	 * Fetches an auth number on a background thread and, on the UI thread, either retries, shows a
	 * failure alert, or splits the number across the three views.
	 */
	private class AuthNumberTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			authNumView1.setText("-");
			authNumView2.setText("-");
			authNumView3.setText("-");

			// Clearing these on the UI thread before the request means a failed or cancelled
			// request leaves no earlier number for CertImportTask to show.
			resultCode = "";
			resultMessage = "";
			randomNumber = "";

			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(R.string.request_cert_progress_bar_title);
			progressDialog.setMessage(getString(R.string.alert_waiting_msg));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);

			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With cancel(true) AsyncTask skips onPostExecute, so the views stay at "-"
					// and no alert appears.
					AuthNumberTask.this.cancel(true);
				}
			});

			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// A fresh client is made for every auth request and replaces the one CertImportTask
			// will use.
			importClient = new CertRelayClient(Constants.CERT_SERVER_URL, Constants.CERT_SERVER_SIMPLE_PORT);

			// Create auth-code.
			Hashtable<String, Object> importResultTable = new Hashtable<String, Object>();
			importResultTable = importClient.requestAuthNumber();
			// The returned table is read by the keys CODE, MESSAGE and RANDOMNUMBER, with each
			// value cast to String into the shared fields.
			resultCode = (String) importResultTable.get("CODE");
			resultMessage = (String) importResultTable.get("MESSAGE");
			randomNumber = (String) importResultTable.get("RANDOMNUMBER");

			return resultCode;
		}

		@Override
		protected void onPostExecute(String resultCode) {
			super.onPostExecute(resultCode);
			progressDialog.dismiss();

			// Only "SC200" counts as success. "PT118" starts a new AuthNumberTask, which again
			// resets the views and shows its own dialog; any other code ends in a failure alert.
			if (!resultCode.equals("SC200")) {
				if (resultCode.equals("PT118")) {
					// Request auth-number again.
					Logger.d(TAG, "Same index - request auth-number");
					requestAuthNumber();
				} else { // Create auth code fail case.
					// Outside REAL connect mode the raw code and message are shown; in REAL mode
					// only the generic failure string is shown.
					if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
						// 업무 단말 테스트 용 화면.
						CommonAlertDialog.showOkDialog(mContext, "[Fail ResultMsg] [" + resultCode + " : "
								+ resultMessage + "]");
					} else {
						CommonAlertDialog.showOkDialog(mContext,
								R.string.alert_cert_create_authnum_fail);
					}
				}
				return;
			}

			// The auth number must have 12 digits.
			if (randomNumber.length() != 12) {
				CommonAlertDialog.showOkDialog(mContext,
						R.string.alert_cert_create_authnum_fail);
				return;
			}

			// Success to get the auth number.
			Logger.d(TAG, "import1 (Create cnum) Success [ResultCode : ResultMsg] [" + resultCode + " : "
					+ resultMessage + "]");

			// A 12-character number such as "123456789012" is shown as "1234", "5678" and "9012".
			authNumView1.setText(randomNumber.substring(0, 4));
			authNumView2.setText(randomNumber.substring(4, 8));
			authNumView3.setText(randomNumber.substring(8));
		}
	}

	/**
	 * Fetches the certificate with the client from the last auth request, saves it through that
	 * client, and maps the outcome to an integer that onPostExecute turns into an alert.
	 */
	private class CertImportTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Show progress dialog.
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(R.string.request_cert_progress_bar_title);
			// The progress text repeats the auth number on the line below the copying message.
			progressDialog.setMessage(getString(R.string.alert_cert_copy_copying) + "\n"
					+ randomNumber);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);

			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CertImportTask.this.cancel(true);
				}
			});

			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// These values match the cases 2, 12, 14 and 15 handled in onPostExecute.
			final int COPY_OK = 2;
			final int COPY_FAIL_COPYING = 12;
			final int COPY_ALERT_ORDER = 15;
			final int COPY_FAIL_NAMING = 14;

			int copyResult = 0;

			Hashtable<String, Object> copyResultTable = new Hashtable<String, Object>();
			copyResultTable = importClient.fetchCert();
			resultCode = (String) copyResultTable.get("CODE");
			resultMessage = (String) copyResultTable.get("MESSAGE");

			// "SC201" returns one certificate and key, "SC203" also returns KMCERT and KMKEY,
			// "PT115" maps to COPY_ALERT_ORDER, and any other code maps to COPY_FAIL_COPYING.
			if (resultCode.equals("SC201")) {
				// Receive personal cert and key.
				byte[] cert = null;
				byte[] key = null;
				cert = (byte[]) copyResultTable.get("CERT");
				key = (byte[]) copyResultTable.get("KEY");

				try {
					// A false return maps to COPY_FAIL_COPYING and an IOException maps to
					// COPY_FAIL_NAMING, so the two save failures show different alerts.
					if (importClient.saveCertAndKey(cert, key, mContext)) {
						// Store pair of personal cert and key. Success store.
						copyResult = COPY_OK;
					} else {
						// Store pair of personal cert and key. fail store.
						copyResult = COPY_FAIL_COPYING;
					}

				} catch (IOException e) {
					// Copying failed with an I/O error.
					copyResult = COPY_FAIL_NAMING;
				}

			} else if (resultCode.equals("SC203")) {
				// Receive personal cert and key; km cert and key.
				byte[] cert = null;
				byte[] key = null;
				byte[] kmCert = null;
				byte[] kmKey = null;

				cert = (byte[]) copyResultTable.get("CERT");
				key = (byte[]) copyResultTable.get("KEY");
				kmCert = (byte[]) copyResultTable.get("KMCERT");
				kmKey = (byte[]) copyResultTable.get("KMKEY");

				try {
					// Same outcome mapping as the two-part save, but the client stores both
					// certificate and key pairs in one call.
					if (importClient.saveCertAndKey(cert, key, kmCert, kmKey, mContext)) {
						// Store pairs of personal cert and key; km cert and key. Success store.
						copyResult = COPY_OK;
					} else {
						// Store pairs of personal cert and key; km cert and key. fail store.
						copyResult = COPY_FAIL_COPYING;
					}
				} catch (IOException e) {
					// Copying failed with an I/O error.
					copyResult = COPY_FAIL_NAMING;
				}
			} else if (resultCode.equals("PT115")) {
				// Copying certification is not ordered.
				copyResult = COPY_ALERT_ORDER;
			} else {
				copyResult = COPY_FAIL_COPYING;
			}

			return copyResult;
		}

		@Override
		protected void onPostExecute(Integer copyResult) {
			super.onPostExecute(copyResult);
			progressDialog.dismiss();

			String errorMsg = "";
			SessionBridge sessionBridge = new SessionBridge();

			// Case 2 shows the success alert, whose OK button calls onBackPressed to leave the
			// screen. It returns early so the final generic alert is skipped. Cases 5 and 7 also
			// return after showing their own alert.
			switch (copyResult) {
				case 2:
					CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_copy_ok,
							new CommonAlertDialog.Callback() {

								@Override
								public void onClick(int which) {
									mActivity.onBackPressed();
								}
							});

					return;
				case 3:
					errorMsg = getString(R.string.alert_cert_copy_fail);
					break;
				case 4:
					errorMsg = getString(R.string.alret_cert_copy_cancel);
					break;
				case 5:
					// SessionBridge builds the message from the code passed to setError, and
					// getLastErrMsg reads it back.
					sessionBridge.setError(21000403);
					errorMsg = sessionBridge.getLastErrMsg();
					CommonAlertDialog.showOkDialog(mContext, errorMsg);
					return;
				case 7:
					sessionBridge.setError(10000138);
					errorMsg = sessionBridge.getLastErrMsg();
					CommonAlertDialog.showOkDialog(mContext, errorMsg);
					return;
				case 12:
					errorMsg = getString(R.string.alert_cert_copy_copying_fail);
					break;
				case 14:
					errorMsg = getString(R.string.alert_cert_error_msg);
					break;
				case 15:
					errorMsg = getString(R.string.alert_cert_copy_order_notice);
					break;
			}

			// Shared alert for every case that breaks out of the switch; a value without a case
			// reaches it with errorMsg still empty.
			CommonAlertDialog.showOkDialog(mContext, errorMsg);
		}
	}
}
