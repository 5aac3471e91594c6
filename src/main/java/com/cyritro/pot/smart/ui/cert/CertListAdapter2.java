/*
 * Binds a list of certificate records to rows of a list view, where each row shows a name, issuer,
 * expiry date and a state-dependent icon, colours and alert text. The constructor fixes the
 * context and backing list, and the selection setters change which row is highlighted or ticked,
 * which shows the next time getView runs. getView inflates a row only when no recycled view is
 * given, caches its child views in a CertRowHolder, and then rebinds every field from the record
 * at that position. The record's state code in field 0 picks the branch: 0 is normal, 1 adds a
 * countdown alert and 2 greys the row out.
 */
package com.cyritro.pot.smart.ui.cert;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.util.CertRecord;
import com.cyritro.pot.smart.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CertListAdapter2 extends ArrayAdapter<CertRecord>
{
	/**
	 * Used for inflating rows, resources and strings, and cast to the click listener for every
	 * row.
	 */
	private Context context;
	private ArrayList<CertRecord> certs = null;
	private CertManager certHelper;
	/**
	 * Row index drawn with the current-item background; -1 means none.
	 */
	private int selectedPosition;
	/**
	 * Row whose checkbox is ticked in check mode, so at most one box is ticked; -1 means none.
	 */
	private int checkedPosition;
	private boolean checkMode;

	public CertListAdapter2(Context context, ArrayList<CertRecord> certs)
	{
		super(context, R.layout.item_cert_simple_list_data_row, certs);
		// The superclass gets the argument as passed, but getCount and getView read only this
		// field, which is never null.
		this.certs = certs == null ? new ArrayList<CertRecord>() : certs;

		this.context = context;
        certHelper = CertManager.getInstance(context);
		checkMode  = false;
		this.selectedPosition = -1;
		this.checkedPosition  = -1;
	}
	
	public int getSelectedPosition(){
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition)
	{
		// Any value below -1 is stored as -1, so -5 becomes -1 and means no selection.
		this.selectedPosition = selectedPosition < -1 ? -1 : selectedPosition;
	}

	public void setCheckMode(boolean flag)
	{
		this.checkMode = flag;
	}
	
	public void setCheckedPosition(int position)
	{
		this.checkedPosition = position < -1 ? -1 : position;
	}

	public int getCount()
	{
		return this.certs == null ? 0 : this.certs.size();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		CertRowHolder row = null;

		// position must be within certs; getCount bounds it for the list view.
		CertRecord rec = certs.get(position);
		String cn = rec.getValue(2);
		String issuer = rec.getValue(3);
		// Field 3 must not be null. The type line is shown only when the issuer contains either of
		// these two marker strings.
		boolean isYessignOrBank = issuer.indexOf("\uae08\uc735\uacb0\uc81c\uc6d0") >= 0 ||
								  issuer.indexOf("yessignCA")   >= 0;

		if (rowView == null)
		{
			// Only reached for a fresh row, so the holder lookups below run once per inflated
			// view.
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(R.layout.item_cert_simple_list_data_row, null);

			row = new CertRowHolder();
			row.rowView          = rowView.findViewById(R.id.rl_item_cert);
            // The context must implement View.OnClickListener or this cast throws
            // ClassCastException, so the caller handles row clicks.
            row.rowView.setOnClickListener((View.OnClickListener) context);
			row.checkBox         = (CheckBox)rowView.findViewById(R.id.chk_principal);
			row.iconView         = (ImageView)rowView.findViewById(R.id.iv_item_icon);
			row.arrowView        = (ImageView)rowView.findViewById(R.id.iv_item_arrow);
			row.subjectView      = (TextView)rowView.findViewById(R.id.tv_item_subject);
			row.issuerView       = (TextView)rowView.findViewById(R.id.tv_item_issuer);
			row.expiredTitleView = (TextView)rowView.findViewById(R.id.tv_item_expired_title);
			row.expiredView      = (TextView)rowView.findViewById(R.id.tv_item_expired);
			row.typeView         = (TextView)rowView.findViewById(R.id.tv_item_type);
			row.alertView        = (TextView)rowView.findViewById(R.id.tv_item_alert);

			rowView.setTag(row);
		}
		else
		{
			// Every view this adapter returns had its holder set as the tag, so a recycled view
			// always carries one.
			row = (CertRowHolder)convertView.getTag();
		}

		// field 0 of the record holds the certificate state code
		if ("2".equals(rec.getValue(0)))
		{
			// A state 2 row keeps this background even when it is the selected position.
			row.rowView.setBackgroundResource(R.drawable.share_bg);
		}
		else
		{
			if (selectedPosition == position)
			{
				row.rowView.setBackgroundResource(R.drawable.selector_cert_list_current_simple);
			}
			else
			{
				row.rowView.setBackgroundResource(R.drawable.selector_cert_list_item_simple);
			}
		}

		if (checkMode)
		{
			row.arrowView.setVisibility(View.GONE);
			row.checkBox.setVisibility(View.VISIBLE);
			row.checkBox.setEnabled(true);

			if (checkedPosition == position)
			{
				row.checkBox.setChecked(true);
			}
			else
			{
				row.checkBox.setChecked(false);
			}
		}
		else
		{
			row.arrowView.setVisibility(View.VISIBLE);
			row.checkBox.setVisibility(View.GONE);
		}

		// A date stored as yyyy-MM-dd is shown as yyyy.MM.dd.
		String expired = rec.getValue(4).replace("-", ".");
		// A state code other than 0, 1 or 2 matches no branch, so the icon, colours, alert and
		// expiry text stay as this view was last bound.
		if ("0".equals(rec.getValue(0)))
		{
			row.iconView.setImageResource(R.drawable.choicebox_icon);
			row.iconView.setContentDescription("\uc778\uc99d\uc11c\uac00 \uc815\uc0c1\uc785\ub2c8\ub2e4.");

			row.alertView.setVisibility(View.GONE);
			row.subjectView.setTextColor(Color.BLACK);
			row.issuerView.setTextColor(Color.BLACK);
			row.expiredTitleView.setTextColor(Color.BLACK);
			row.expiredView.setTextColor(context.getResources().getColor(R.color.cert_expired_text));
			row.typeView.setTextColor(context.getResources().getColor(R.color.color_888888));

			row.expiredView.setText(expired);
			row.arrowView.setImageResource(R.drawable.selector_cert_list_arrow);
		}
		else if ("1".equals(rec.getValue(0)))
		{
			String exc = "";

			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(rec.getValue(4));
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				long cur = Calendar.getInstance().getTimeInMillis();

				// Milliseconds from now to local midnight of the expiry date, which is negative
				// once that moment has passed.
				long time = cal.getTimeInMillis() - cur;
				long hour = time/1000/60/60;

				// Whole hours are truncated toward zero, divided into days, and 2 is added. For
				// example, 36 hours gives 36/24 = 1, so 3 is shown; 10 hours past gives 0, so 2 is
				// shown.
				exc = String.format(context.getString(R.string.alert_cert_expired_format), (hour/24)+2);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				// If field 4 is not yyyy-MM-dd, the alert shows a fixed message with no day count.
				exc = context.getString(R.string.cert_string_expire_alert);
			}

			row.iconView.setImageResource(R.drawable.choicebox_icon_renew);
			row.iconView.setContentDescription(exc);

			row.alertView.setVisibility(View.VISIBLE);
			row.alertView.setText(exc);
			row.subjectView.setTextColor(Color.BLACK);
			row.issuerView.setTextColor(Color.BLACK);
			row.expiredTitleView.setTextColor(Color.BLACK);
			row.expiredView.setTextColor(context.getResources().getColor(R.color.cert_expired_text));
			row.typeView.setTextColor(context.getResources().getColor(R.color.color_888888));

			row.expiredView.setText(expired);
			row.arrowView.setImageResource(R.drawable.selector_cert_list_arrow);
		}
		else if ("2".equals(rec.getValue(0)))
		{
			row.iconView.setImageResource(R.drawable.choicebox_icon_insert);
			row.iconView.setContentDescription(context.getString(R.string.cert_string_expired_info));

			row.alertView.setVisibility(View.GONE);
			row.subjectView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			row.issuerView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			row.expiredTitleView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			row.expiredView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));
			row.typeView.setTextColor(context.getResources().getColor(R.color.cert_revoked_text));

			row.expiredView.setText(expired);
			// Rows are recycled, so the checkbox is enabled again in check mode and disabled here.
			row.checkBox.setEnabled(false);
			row.arrowView.setImageResource(R.drawable.choicebox_btn);
		}

		// Removes any literal "()" from the name that extractCaName returns.
		row.subjectView.setText(certHelper.extractCaName(cn).replace("()", ""));
		// Shows field 1 and the issuer, joined by " / ".
		row.issuerView.setText(rec.getValue(1) + " / " + rec.getValue(3));

		if (isYessignOrBank)
		{
			row.typeView.setVisibility(View.VISIBLE);
			row.typeView.setText(certHelper.extractSubjectCn(cn));
		}
		else
		{
			row.typeView.setVisibility(View.GONE);
			// The text is cleared so the spoken description below gets nothing from a hidden type
			// line.
			row.typeView.setText("");
		}

		// Builds one spoken summary from the subject, status description, issuer, expiry and type,
		// each separated by ". ", so accessibility services can read the row as a whole.
		rowView.setContentDescription(row.subjectView.getText() + ". " + row.iconView.getContentDescription().toString() +
									  ". " + row.issuerView.getText() + ". " + row.expiredView.getText() + ". " + row.typeView.getText());

		return rowView;
	}

	/**
	 * Cached child views of one inflated row, kept in the row's tag so recycled rows skip
	 * findViewById.
	 */
	private class CertRowHolder
	{
		View rowView;
		CheckBox checkBox;
		ImageView iconView;
		ImageView arrowView;
		TextView subjectView;
		TextView issuerView;
		TextView expiredTitleView;
		TextView expiredView;
		TextView typeView;
		TextView alertView;
	}
}
