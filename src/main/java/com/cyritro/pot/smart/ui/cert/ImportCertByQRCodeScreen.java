/*
 * Imports a certificate by scanning a QR code with the scanner activity bundled in this app, then
 * passing the scanned text to CertManager.copyCert. When the screen is started with a push QR code
 * extra it opens the scanner at once; otherwise the scan waits for the import button. Whether
 * qrCodeData is empty decides if a cancel or error closes the screen or just shows a dialog.
 */
package com.cyritro.pot.smart.ui.cert;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

public class ImportCertByQRCodeScreen extends SmartPageActivity implements View.OnClickListener {

	/**
	 * Empty when the screen was opened without the push extra. Its length is what the scan, cancel
	 * and error paths branch on.
	 */
	private String qrCodeData;
    /**
     * Error code 2 from copyCert means the copy succeeded and leads home after OK. Any other code
     * shows the given message.
     */
    CertManager.CertCallback scanResultCallback = new CertManager.CertCallback() {
        @Override
        public void onResult(int certCode, int errorCode, String errorMessage) {
			//인증서 복사 성공
			if(errorCode == 2) {
				CommonAlertDialog.showOkDialog(mContext,R.string.alert_cert_copy_ok, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int i) {
						goHome();
					}
				});
			}else {
				CommonAlertDialog.showOkDialog(mContext, errorMessage,new CommonAlertDialog.Callback(){
					@Override
					public void onClick(int i){
						// The screen closes after an error only when it was entered through the
						// push extra. Otherwise the user stays here to scan again.
						if(qrCodeData.length() > 0){
							mActivity.finish();
						}

					}
				});
			}

		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_cert_by_qrcode_screen);
		
		loadIntentData();
		initViews();
		
		// QR코드를 통해 진입하였다면 바로 QR코드 스캔화면으로 이동
		scanIfDataPresent();
	}
	
	private void loadIntentData() {
		Intent intent = getIntent();
		// Set to an empty string before reading the extra, so that the later length checks have a
		// value when the extra is absent.
		qrCodeData = "";
		if (intent.hasExtra("extra_push_qrcode")) {
			qrCodeData = intent.getStringExtra("extra_push_qrcode");
		}
	}
	
	private void initViews() {
		TopNavigationBar topNavigationBar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		if (topNavigationBar != null) {
			topNavigationBar.setBarType(-1);
			topNavigationBar.setTitle(getString(R.string.cert_center_title_import_qrcode));
		}
		
		View btn_import = findViewById(R.id.btn_cert_import);
		btn_import.setOnClickListener(this);
		
		SpannableString info = new SpannableString(getString(R.string.cert_string_get_cert_info_title));
        int firstBreakLine = info.toString().indexOf("\n");
        if (firstBreakLine > 0) {
        	info.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cert_title_info_text)), 0, firstBreakLine, 0);
        }
        TextView title_info = (TextView)findViewById(R.id.txt_info);
        title_info.setText(info);
	}
	
	private void scanIfDataPresent() {
		if (qrCodeData.length() > 0) {
			startScan();
		}
	}
	
	private void startScan() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Targets the scanner's CaptureActivity inside this app's own package by explicit class
		// name, restricted to QR mode.
		intent.setClassName(this.getPackageName(), "com.google.zxing.client.android.CaptureActivity");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, 3262);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code is not checked, so any result carrying SCAN_RESULT goes to copyCert.
		if (resultCode == RESULT_OK && intent != null) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			CertManager.getInstance(this).copyCert(contents, scanResultCallback);
		} else {
			// On cancel or no data, a push-started screen closes silently, while a manually
			// started one stays open with a cancel dialog.
			if (qrCodeData.length() > 0) {
				finish();
			}
			else {
				CommonAlertDialog.showOkDialog(mContext, R.string.alret_cert_copy_cancel);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cert_import:
				startScan();
				break;
		}	
	}

}
