/*
 * Shows the user's stored certificates as list rows, one per CertRecord. For each row it sets an
 * icon, colors, an expiry alert and which buttons are enabled from the record's status code. Views
 * are recycled through a holder kept in the row's tag. The row and its renew, password and remove
 * buttons all report clicks to the hosting activity, which tells them apart by view id.
 * CertManager turns the subject DN into the shown name and, for issuers matching two fixed
 * markers, into an extra type line.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.util.CertRecord;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CertListAdapter extends ArrayAdapter<CertRecord> {
	private ArrayList<CertRecord> certList = null;
	private Context context;
	private CertManager certHelper;
	/**
	 * Width of the default display in pixels, read once in the constructor. It is used only when a
	 * row is inflated, to decide whether the button icons are shown.
	 */
	private int	screenWidth;

	public CertListAdapter(Activity context, ArrayList<CertRecord> certList) {
		super(context, R.layout.item_cert_list_view_data_row, certList);

		WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.screenWidth = windowMgr.getDefaultDisplay().getWidth();

		// A null list is swapped for an empty one so that getCount and getView never see null. The
		// parent ArrayAdapter still receives the original argument, but this class's own overrides
		// read only this field.
		if (certList == null) {
			certList = new ArrayList<CertRecord>();
		}
		
		this.certList = certList;
		this.context = context;
		certHelper = CertManager.getInstance(context);
	}
	
	@Override
	public int getCount() {
		return certList == null ? 0 : certList.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CertViewHolder holder;
		View v = null;

		// Record values by index: 0 is the status code, 1 is shown before the issuer, 2 is the
		// subject DN, 3 is the issuer DN, and 4 is the expiry date in yyyy-MM-dd form.
		CertRecord cert = certList.get(position);
		String certSubjectDn = cert.getValue(2);
		String certIssuerDn = cert.getValue(3);
		
		boolean	isBankCert = false;
		// A match for either marker anywhere in the issuer DN sets isBankCert, and only then is
		// the type line shown, holding the subject CN.
		int index = certIssuerDn.indexOf("금융결제원");
		int index2 = certIssuerDn.indexOf("yessignCA");
		if (index >= 0 || index2 >= 0) {
			isBankCert = true;
		}
		
		// The holder and click listeners are set up only when a new row is inflated. A recycled
		// row keeps its previous state, so every status branch below resets the icon, colors,
		// alert and button states itself.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_cert_list_view_data_row, null);

			holder = new CertViewHolder();

			holder.rowLayout = v.findViewById(R.id.rl_item_cert);
			// The context is cast to View.OnClickListener, so the activity passed to the
			// constructor must implement it or inflation throws ClassCastException.
			holder.rowLayout.setOnClickListener((View.OnClickListener)context);

			holder.iconView = (ImageView) v.findViewById(R.id.iv_item_icon);
			holder.subjectView = (TextView) v.findViewById(R.id.tv_item_subject);
			holder.issuerView = (TextView) v.findViewById(R.id.tv_item_issuer);
			holder.expiredTitleView = (TextView) v.findViewById(R.id.tv_item_expired_title);
			holder.expiredView = (TextView) v.findViewById(R.id.tv_item_expired);
			holder.typeView = (TextView) v.findViewById(R.id.tv_item_type);
			holder.alertView = (TextView) v.findViewById(R.id.tv_item_alert);
			
			holder.renewButton = v.findViewById(R.id.ll_button_renew);
			holder.renewButton.setOnClickListener((View.OnClickListener)context);
			holder.passwordButton = v.findViewById(R.id.ll_button_password);
			holder.passwordButton.setOnClickListener((View.OnClickListener)context);
			holder.removeButton = v.findViewById(R.id.ll_button_remove);
			holder.removeButton.setOnClickListener((View.OnClickListener)context);

			// The check runs only at inflation, so on displays 480 pixels wide or narrower the
			// three button icons are hidden for the life of each row.
			if (this.screenWidth <= 480) { // 갤럭시S(480) 보다 작으면 해상도가 낮은 폰
				holder.renewButton.findViewById(R.id.iv_button_renew).setVisibility(View.GONE);
				holder.passwordButton.findViewById(R.id.iv_button_password).setVisibility(View.GONE);
				holder.removeButton.findViewById(R.id.iv_button_remove).setVisibility(View.GONE);
			}

			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (CertViewHolder) v.getTag();
		}
		
		// Dashes become dots for display, so yyyy-MM-dd becomes yyyy.MM.dd. The unmodified value
		// is still parsed below.
		String expiredDate = cert.getValue(4).replace("-", ".");
		if ("0".equals(cert.getValue(0))) {
			holder.iconView.setImageResource(R.drawable.choicebox_icon);
			holder.iconView.setContentDescription("인증서가 정상입니다.");
			holder.alertView.setVisibility(View.GONE);
			holder.subjectView.setTextColor(Color.BLACK);
			holder.issuerView.setTextColor(Color.BLACK);
			holder.expiredTitleView.setTextColor(Color.BLACK);
			holder.expiredView.setTextColor(context.getResources().getColor(R.color.cert_expired_text));
			holder.typeView.setTextColor(context.getResources().getColor(R.color.color_888888));
			
			holder.expiredView.setText(expiredDate);
			// Renewal of a normal certificate is disabled only in REAL connect mode.
			if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL)
				holder.renewButton.setEnabled(false);
			else
				holder.renewButton.setEnabled(true);
			holder.passwordButton.setEnabled(true);
		}
		else if ("1".equals(cert.getValue(0))) {
			String expireAlertText;
			try {
				long expireDays = 0;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date certExpire = dateFormat.parse(cert.getValue(4));
				Calendar expireCal = Calendar.getInstance();
				expireCal.setTime(certExpire);
			    long expTime = expireCal.getTimeInMillis();

				Calendar today = Calendar.getInstance();
			    long todayTime = today.getTimeInMillis();
			    
			    // The parsed date is midnight local time. If today is 10:00 and the expiry is five
			    // days ahead, the difference is 110 hours, which becomes 4 days after integer
			    // division and 6 after the +2.
			    expireDays = (expTime - todayTime) / (1000 * 60 * 60);
			    expireDays = expireDays / 24;
			    expireDays += 2;
			    
				String formatString = context.getString(R.string.alert_cert_expired_format);
				expireAlertText = String.format(formatString, expireDays);
			} catch (ParseException e) {
				e.printStackTrace();
				expireAlertText = context.getString(R.string.cert_string_expire_alert);
			}
			
			holder.iconView.setImageResource(R.drawable.choicebox_icon_renew);
			holder.iconView.setContentDescription(expireAlertText);
			holder.alertView.setVisibility(View.VISIBLE);
			holder.alertView.setText(expireAlertText);
			holder.subjectView.setTextColor(Color.BLACK);
			holder.issuerView.setTextColor(Color.BLACK);
			holder.expiredTitleView.setTextColor(Color.BLACK);
			holder.expiredView.setTextColor(context.getResources().getColor(R.color.cert_expired_text));
			holder.typeView.setTextColor(context.getResources().getColor(R.color.color_888888));
			holder.expiredView.setText(expiredDate);
			holder.renewButton.setEnabled(true);
			holder.passwordButton.setEnabled(true);
		}
		else if ("2".equals(cert.getValue(0))) {
			holder.iconView.setImageResource(R.drawable.choicebox_icon_insert);
			holder.iconView.setContentDescription(this.context.getString(R.string.cert_string_expired_info));
			holder.alertView.setVisibility(View.GONE);
			holder.subjectView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			holder.issuerView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			holder.expiredTitleView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			holder.expiredView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			holder.typeView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			holder.expiredView.setText(expiredDate);
			holder.renewButton.setEnabled(false);
			holder.passwordButton.setEnabled(false);
		}
		
		String text = certHelper.extractCaName(certSubjectDn);
		// Empty parentheses left in the extracted name are removed before display.
		holder.subjectView.setText(text.replace("()", ""));
		holder.issuerView.setText(cert.getValue(1) + " / " + cert.getValue(3));
		
		if (isBankCert) {
			holder.typeView.setVisibility(View.VISIBLE);
			holder.typeView.setText(certHelper.extractSubjectCn(certSubjectDn));
		}
		else {
			// The type line is also cleared for non-bank rows, because a recycled view may still
			// hold a bank row's text.
			holder.typeView.setVisibility(View.GONE);
			holder.typeView.setText("");
		}
		
		return v;
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	private class CertViewHolder {
		View rowLayout;
		ImageView iconView;
		TextView subjectView;
		TextView issuerView;
		TextView expiredTitleView;
		TextView expiredView;
		TextView typeView;
		TextView alertView;
		View renewButton;
		View passwordButton;
		View removeButton;
	}
}
