/*
 * Shows one certificate record's fields as a list of rows and verifies the certificate in the
 * background, with the outcome shown in two message lines. onCreate reads the intent extras to
 * look the record up through CertManager, then fills the title, rows, icon and owner name, then
 * schedules a VerifyTask 200 ms later. Each row can be tapped to switch between one ellipsized
 * line and the full wrapped text; the arrow shows only for values that need more than one line. A
 * configuration change rebuilds the rows after a short delay. When no record is found, the rows
 * are skipped and a dialog closes the screen.
 */
package com.cyritro.pot.smart.ui.cert;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.xecure.util.CertRecord;
import com.nortevia.xecure.util.XecureUtil;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

/*
 * 인증서 상세정보 화면을 보여주는 액티비티입니다. 특정 인증서에 대해 상세 정보를 보여줍니다.
 */
public class CertDetailViewScreen extends SmartPageActivity implements
		View.OnClickListener {

	private LinearLayout certListLayout;

	private ImageView itemIcon;
	private TextView subMessage1;
	private TextView subMessage2;

	CertManager certManager;

	private String certState;

	private String subjectDn;
	private int mediaId;
	/**
	 * Stays null when findCert matches nothing; initViews and startVerification check this.
	 */
	private CertRecord certInfo;

	private void readIntentExtras() {
		certManager = CertManager.getInstance(this);

		Intent intent = getIntent();

		// Missing extras fall back to media id 101 and index 0; certState is read only once a
		// record has been found.
		mediaId = intent.getIntExtra("media_id_key", 101);
		subjectDn = intent.getStringExtra("cert_info_subject_dn");
		int certIndex = intent.getIntExtra("cert_info_index", 0);
		certInfo = certManager.findCert(mediaId, subjectDn, certIndex);
		if (certInfo == null) {
			return;
		}

		certState = intent.getStringExtra("cert_info_state");
	}

	private void initViews() {
		TopNavigationBar bar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
		if (bar != null) {
			bar.setBarType(-1);
			bar.setTitle(getString(R.string.cert_center_title_detail));
		}

		// Without a record, only the navigation bar is set up; the row, icon and message fields
		// stay null.
		if (certInfo == null) {
			return;
		}

		certListLayout = (LinearLayout) findViewById(R.id.ll_cert_list);
		populateCertRows();
		itemIcon = (ImageView) findViewById(R.id.iv_item_icon);
		// The state extra picks the icon: "0", "1" and "2" each map to one drawable, and any other
		// value keeps the layout's default image.
		if (certState.equals("0")) {
			itemIcon.setImageResource(R.drawable.choicebox_icon);
		} else if (certState.equals("1")) {
			itemIcon.setImageResource(R.drawable.choicebox_icon_renew);
		} else if (certState.equals("2")) {
			itemIcon.setImageResource(R.drawable.choicebox_icon_insert);
		}
		subMessage1 = (TextView) findViewById(R.id.tv_sub_message1);
		subMessage2 = (TextView) findViewById(R.id.tv_sub_message2);

		TextView textView = (TextView) findViewById(R.id.tv_main_message);
		// Field 7 of the record is reduced to its common name for the main heading; VerifyTask
		// passes the same field to verifyCert.
		String ownerName = XecureUtil.extractCommonName(certInfo.getValue(7));
		textView.setText(ownerName);
	}

	private void startVerification() {
		if (certInfo == null) {
			CommonAlertDialog.showOkDialog(mContext, "잘못된 요청입니다.", new CommonAlertDialog.Callback() {

				@Override
				public void onClick(int which) {
					finish();
				}
			});
		} else {

			// The Handler is created on the UI thread, so the task starts from that thread after
			// 200 ms, once the first layout pass has had time to run.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					new VerifyTask().execute();
				}
			}, 200);

		}
	}

	private void populateCertRows() {
		if (certListLayout == null) {
			return;
		}

		certListLayout.removeAllViews();
		String[] items = certInfo.getValues();
		View anchor = null;
		// Index 0 is never shown, and null or empty values are skipped, so the rows are not
		// numbered contiguously.
		for (int i = 1; i < items.length; ++i) {
			if (certInfo.getValue(i) == null || "".equals(certInfo.getValue(i))) {
				continue;
			}

			anchor = LayoutInflater.from(this).inflate(R.layout.item_cert_detail_view_data_row, null);
			anchor.findViewById(R.id.vw_divider_top).setVisibility(View.GONE);
			anchor.findViewById(R.id.vw_divider_bottom).setVisibility(View.VISIBLE);

			final String labelStr = certInfo.getLabel(i);

			((TextView) anchor.findViewById(R.id.tv_cert_key)).setText(labelStr);
			String valueStr = certInfo.getValue(i);
			// For the two date labels, hyphens become dots, so "a-b-c" shows as "a.b.c".
			if (labelStr.equals("발급일") || labelStr.equals("만료일")) {
				valueStr = valueStr.replace("-", ".");
			}
			final TextView valueView = (TextView) anchor.findViewById(R.id.tv_cert_value);
			valueView.setText(valueStr);

			final ImageView arrowView = (ImageView) anchor.findViewById(R.id.iv_item_arrow);
			arrowView.setVisibility(View.GONE);

			// Show the expand arrow only when the value is truncated or spans several lines
			Layout layout = valueView.getLayout();
			// A freshly inflated row has no Layout until it is measured. In that case the check
			// waits for the next global layout, then removes its listener so it runs only once.
			if (layout != null) {
				// The arrow appears when the last line is cut off by ellipsis or when the text
				// wraps to more than one line.
				if (layout.getEllipsisCount(layout.getLineCount() - 1) > 0 || layout.getLineCount() > 1) {
					arrowView.setVisibility(View.VISIBLE);
				}
			} else {
				valueView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Layout layout = valueView.getLayout();
						if (layout.getEllipsisCount(layout.getLineCount() - 1) > 0 || layout.getLineCount() > 1) {
							arrowView.setVisibility(View.VISIBLE);
						}
						valueView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}

			// The row tag holds the field index. The activity handles the click and looks the
			// value and arrow views up inside the tapped container.
			anchor.findViewById(R.id.ll_cert_detail).setTag(i);
			anchor.findViewById(R.id.ll_cert_detail).setOnClickListener(this);
			certListLayout.addView(anchor);
		}
		// Each row shows its bottom divider except the last one, which has it hidden here.
		if (anchor != null) {
			anchor.findViewById(R.id.vw_divider_bottom).setVisibility(View.GONE);
		}
	}

	private class VerifyTask extends AsyncTask<Void, Void, Integer> {

		protected Integer verifyCert(Void... params) {
			String dn = certInfo.getValue(7);
			return certManager.verifyCert(mediaId, dn);
		}

		protected void showVerifyResult(Integer result) {
			// Results 0 and 1 share the same messages. Any code other than 0, 1 or 2 shows
			// CertManager's own error text.
			super.onPostExecute(result);

			switch (result) {
			case 2:
				subMessage1.setText(getString(R.string.cert_string_detail_verified));
				subMessage2.setText(getString(R.string.cert_string_detail_revike_msg));
				break;
			case 0:
			case 1:
				subMessage1.setText(getString(R.string.cert_string_detail_verify_ok));
				subMessage2.setText(getString(R.string.cert_string_detail_verify_msg));
				break;
			default:
				subMessage1.setText(getString(R.string.cert_string_detail_verify_fail));
				subMessage2.setText(certManager.getErrorMessage());
				break;
			}

			subMessage2.setTextColor(getResources().getColor(R.color.cert_title_info_text));

			itemIcon.clearAnimation();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// verifyCert runs off the UI thread, and onPostExecute hands its result back to the UI
			// thread to update the views.
			return verifyCert(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showVerifyResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			subMessage1.setText(getString(R.string.cert_string_detail_verify));
			subMessage2.setText(getString(R.string.cert_string_detail_verify_wait));

		}
	}

	@Override
	public void onClick(View v) {
		TextView valueView = (TextView) v.findViewById(R.id.tv_cert_value);
		ImageView arrowView = (ImageView) v.findViewById(R.id.iv_item_arrow);
		if (valueView == null || arrowView == null) {
			return;
		}

		// An ellipsized value expands to wrapped text with an up arrow. Collapsing back to one
		// line happens only when the arrow is visible, so short values never toggle.
		if (TextUtils.TruncateAt.END.equals(valueView.getEllipsize())) {
			valueView.setSingleLine(false);
			valueView.setEllipsize(null);
			arrowView.setImageResource(R.drawable.up_btn);
		} else {
			if (arrowView.getVisibility() != View.VISIBLE) {
				return;
			}
			valueView.setSingleLine(true);
			valueView.setEllipsize(TextUtils.TruncateAt.END);
			arrowView.setImageResource(R.drawable.down_btn);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	
			@Override
			public void run() {
				// Rebuilding the rows after the delay re-measures the values at the new width, so
				// arrow visibility matches the new layout. The method returns early when no record
				// was found.
				populateCertRows();
			}
		}, 200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_detail_view_screen);

		// The order matters: initViews needs certInfo and certState, and VerifyTask writes to the
		// message and icon views that initViews looks up.
		readIntentExtras();
		initViews();
		startVerification();

	}


}
