/*
 * Sends a locally stored certificate, looked up by the subject RDN extra of the starting intent,
 * to a relay server, keyed by a 12-character number entered in three fields. The certificate is
 * loaded in onCreate before the views exist, and submitExport validates it together with the three
 * inputs. On success the number is kept in a field and ExportCertSmtTask shows a cancelable
 * progress dialog, calls the relay client off the UI thread, and reports the outcome in an alert.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetra.a.CertRelayClient;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.UIUtil;

import java.util.Hashtable;

public class ExportCertViewScreenSmt extends SmartPageActivity implements TextWatcher, View.OnClickListener {
	private EditText authNumPart1;
	private EditText authNumPart2;
	private EditText authNumPart3;
	private KSCertificate certificate;
	private String subjectRdn;
	CertManager certStore;
	private CertRelayClient exportClient;
	/**
	 * Written only on a passing submit, before the task starts, so the task's progress text and
	 * export call both see the validated value.
	 */
	private String authNumber;

	// 초기화
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_cert_view_screen_smt);
		// Runs before initViews; a null certificate here is what makes submitExport show the
		// invalid alert.
		loadCertificate(); // 인증서 조회
		initViews(); // 화면 구성
		initAdditional();
	}

	// 인증서를 조회한다.
	private void loadCertificate() {
		certStore = CertManager.getInstance(this);
		subjectRdn = getIntent().getStringExtra("subject_rdn_key");
		certificate = certStore.findCertBySubject(subjectRdn);
	}

	// 화면을 구성한다.
	private void initViews() {

		TopNavigationBar topNavigationBar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
		if (topNavigationBar != null) {
			topNavigationBar.setBarType(-1);
			topNavigationBar.setTitle(getString(R.string.cert_center_title_export_smt));
		}

		// 타이틀을 스타일에 맞게 강조
		String infoTitle = getString(R.string.cert_string_export_cert_info_title_smt);
		SpannableString ss = new SpannableString(infoTitle);
		// Colors only the first line of the title; with no newline indexOf gives -1, and a newline
		// at index 0 gives 0, and both leave the text plain.
		int end = ss.toString().indexOf("\n");
		if (end > 0) {
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cert_title_info_text)), 0, end, 0);
		}
		TextView txtInfo = (TextView) findViewById(R.id.txt_info);
		txtInfo.setText(ss);

		// 인증번호 입력창
		authNumPart1 = (EditText) findViewById(R.id.et_auth_num1);
		authNumPart2 = (EditText) findViewById(R.id.et_auth_num2);
		authNumPart3 = (EditText) findViewById(R.id.et_auth_num3);

		authNumPart1.addTextChangedListener(this);
		authNumPart2.addTextChangedListener(this);
		authNumPart3.addTextChangedListener(this);

		// 입력창간의 적절한 간격을 위한 처리
		WindowManager mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int w = mWm.getDefaultDisplay().getWidth();
		// The width check is in pixels, and one shared params object sets 75 by 47 dp on every
		// field for screens 480 wide or narrower.
		if (w <= 480) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				UIUtil.dipToPixel(mContext, 75.0F),
				UIUtil.dipToPixel(mContext, 47.0F));
			authNumPart1.setLayoutParams(params);
			authNumPart2.setLayoutParams(params);
			authNumPart3.setLayoutParams(params);
		}

		findViewById(R.id.btn_cert_export).setOnClickListener(this);
	}

	private void initAdditional() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cert_export) {
			submitExport();
		}
	}

	// 내보내기
	void submitExport() {
		Context context = null;
		int errMsgId = 0;
		// Trim removes only leading and trailing spaces, so "1234", "56 8", "9012" still reaches
		// 12 and is sent as typed.
		String authNumber = (authNumPart1.getText().toString() + authNumPart2.getText().toString() + authNumPart3.getText().toString()).trim();
		// The first failing check wins: a missing certificate is reported even when the fields are
		// empty, and three filled fields totaling 10 characters get the digit alert.
		if (certificate == null) {
			context = mContext;
			errMsgId = R.string.alret_cert_copy_invalid;
		} else if (authNumPart1.getText().toString().equals("")
			|| authNumPart2.getText().toString().equals("")
			|| authNumPart3.getText().toString().equals("")) {
			context = mContext;
			errMsgId = R.string.alert_cert_export_empty;
		} else if (authNumber.length() != 12) {
			context = mContext;
			errMsgId = R.string.alert_cert_export_digit;
		} else {
			this.authNumber = authNumber;
			new ExportCertSmtTask().execute();
			return;
		}
		// Reached only when a check failed, with the context and message id that branch set.
		CommonAlertDialog.showOkDialog(context, errMsgId);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	// 인증번호 입력창에서 4자리가 입력되면 다음 입력창으로 이동할 수 있도록 한다.
	@Override
	public void afterTextChanged(Editable s) {
		EditText editText = null;
		// The focused view identifies which field fired; field one hands focus to field two and
		// field two to field three at exactly 4 characters, while the third field never moves
		// focus.
		View currentFocus = getCurrentFocus();
		if (currentFocus == null)
			return;
		else if (currentFocus.equals(authNumPart1)) {
			if (s.length() == 4)
				editText = authNumPart2;
			else
				return;
		} else if (currentFocus.equals(authNumPart2)) {
			if (s.length() == 4)
				editText = authNumPart3;
			else
				return;
		}
		if (editText != null)
			editText.requestFocus();
	}

	/**
	 * Maps the export outcome to integers: 2 success, 3 server message, 4 cancelled, 5 notice,
	 * other values the generic failure.
	 */
	private class ExportCertSmtTask extends AsyncTask<Void, Void, Integer> {
		String errorMessage = "";
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(R.string.alert_cert_export_copying);
			progressDialog.setMessage(getString(R.string.cert_string_ccsv_auth) + " " + authNumber);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption; the result is
					// judged by isCancelled once the export call returns.
					cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... args) {
			// Runs on a background thread, keeping the blocking network export off the UI thread.
			return exportCertificate(args);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected Integer exportCertificate(Void... args) {
			int rv = 0;
			if (certificate == null) {
				errorMessage = "";
			}
			exportClient = new CertRelayClient(Constants.CERT_SERVER_URL, Constants.CERT_SERVER_EXPORT_PORT);
			certificate.getCertByteArray();
			KSCertificateManager.getPri(certificate);

			Hashtable<String, String> resultMsg = new Hashtable<String, String>();
			// Waits for the server's reply table, whose "CODE" entry decides the result and whose
			// "MESSAGE" entry is kept for case 3.
			resultMsg = exportClient.exportCert(certificate, authNumber);

			if (isCancelled())
				rv = 4;
			else {
				String code = resultMsg.get("CODE");
				// Two success codes map to 2 and PT117 maps to 5; every other code becomes 3 and
				// keeps the server's message for display.
				if (code.equals("SC202") || code.equals("SC203")) {
					rv = 2;
				} else if (code.equals("PT117")) {
					rv = 5;
				} else {
					rv = 3;
					errorMessage = resultMsg.get("MESSAGE");
				}
			}
			return rv;
		}

		private void showResult(Integer result) {
			super.onPostExecute(result);

			progressDialog.dismiss();

			// Generic failure text used for any result the switch leaves unchanged, such as 0.
			int msgId = R.string.alert_cert_copy_fail;

			switch (result) {
			case 2:
				CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_export_ok, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						// Confirming the success alert leaves the screen through a back press.
						mActivity.onBackPressed();
					}
				});
				return;
			case 3:
				CommonAlertDialog.showOkDialog(mContext, errorMessage);
				return;
			case 4:
				msgId = R.string.alret_cert_copy_cancel;
				break;
			case 5:
				msgId = R.string.alert_cert_export_notice;
				break;
			}
			// Cases 4 and 5 and any unmatched result end here with the selected message.
			CommonAlertDialog.showOkDialog(mContext, msgId);
		}
	}

}
