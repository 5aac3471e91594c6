/*
 * Guide screen for importing a certificate by QR code. It shows an info text whose first line is
 * colored, and a guide text in which three fixed phrases are highlighted. Its single button builds
 * an action description and hands it to the inherited goPage, which opens the push-notification
 * settings, then closes this screen.
 */
package com.cyritro.pot.smart.ui.cert;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportCertByQRCodeGuide extends SmartPageActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_cert_by_qrcode_guide);
		prepareData();
		initViews();
		initOptional();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	private void prepareData() {
		
	}

	private void initViews() {
		TopNavigationBar topNavigationBar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		if (topNavigationBar != null) {
			topNavigationBar.setBarType(-1);
			topNavigationBar.setTitle(getString(R.string.cert_center_title_import_qrcode_guide));
		}
		
		SpannableString info = new SpannableString(getString(R.string.cert_string_get_cert_info_title));
        // Only text before the first newline is colored. If there is no newline, or the text
        // starts with one, the info text stays uncolored.
        int firstBreakLine = info.toString().indexOf("\n");
        if (firstBreakLine > 0) {
        	info.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cert_title_info_text)), 0, firstBreakLine, 0);
        }
        TextView text_info = (TextView)findViewById(R.id.txt_info);
        text_info.setText(info);
        
        SpannableString guide = new SpannableString(getString(R.string.cert_string_qrcode_guide_info_1));
        // Each phrase is looked up once, so only its first occurrence is highlighted. A phrase
        // missing from the resource string is silently skipped.
        int start = guide.toString().indexOf("[공인인증서 도착] 알림");
        if (start >=0) {
        	guide.setSpan(new ForegroundColorSpan(Color.parseColor("#a77a40")), start, start + "[공인인증서 도착] 알림".length(), 0);
        }
        start = guide.toString().indexOf("'푸시알림 수신설정'");
        if (start >=0) {
        	guide.setSpan(new ForegroundColorSpan(Color.parseColor("#a77a40")), start, start + "'푸시알림 수신설정'".length(), 0);
        }
        start = guide.toString().indexOf("등록(ON상태)");
        if (start >=0) {
        	guide.setSpan(new ForegroundColorSpan(Color.parseColor("#a77a40")), start, start + "등록(ON상태)".length(), 0);
        }
        TextView text_guide = (TextView)findViewById(R.id.txt_import_qrcode_guide);
        text_guide.setText(guide);
        
        View btn_import_cert = findViewById(R.id.btn_cert_import);
        btn_import_cert.setOnClickListener(this);
	}

	private void initOptional() {
		
	}

	private void goToConfigPush() {
		try {
			// The action has an empty ACTION_URL, the code ACT1009, and a nested parameter object
			// naming the app id and the push-config target. SmartPageActivity.goPage receives it.
			JSONObject action = new JSONObject();
			JSONObject action_param = new JSONObject();
			action_param.put("APP_ID", "SMTCOM");
			action_param.put("APP_URL", "ACTION_CONFIG_PUSH");
			action.put("ACTION_URL", "");
			action.put("ACTION_CODE", "ACT1009");
			action.put("ACTION_PARAM", action_param);
			goPage(action);
			// finish runs only after goPage returns without a JSONException, so a failure to build
			// the JSON leaves the guide open.
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cert_import:
				goToConfigPush();
				break;
		}
	}
	
}
