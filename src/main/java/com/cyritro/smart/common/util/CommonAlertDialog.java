/*
 * Shows alert dialogs with one or two buttons built on AlertDialog.Builder. Each static helper
 * creates a fresh instance per call. The show overloads resolve resource ids to strings and fill
 * in defaults, the alert_title_info title and the OK type, until every call reaches the
 * four-argument show(String, String, Type, Callback). Cancelability and custom button labels are
 * instance state, so setCancelable and setButtonText only take effect when called before show on
 * the same instance. The callback receives the clicked button as BUTTON_OK or BUTTON_CANCEL.
 */
package com.cyritro.smart.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cyritro.smart.common.R;

public class CommonAlertDialog {
	
	public interface Callback {
		void onClick(int button);
	}
	
	public enum Type {
		OK, OK_CANCEL;
	}
	

	private Context mContext = null;
	/**
	 * Defaults to false, and the static helpers never call setCancelable, so their dialogs cannot
	 * be cancelled by the back key or an outside touch.
	 */
	private boolean mIsCancelable;
	/**
	 * Null means the platform's default OK or Cancel label is used.
	 */
	private String mOkBtnText;
	private String mCancelBtnText;

	
	/**
	 * These alias the platform constants, so the which value passed to Callback.onClick can be
	 * compared directly against them.
	 */
	public static final int BUTTON_OK = DialogInterface.BUTTON_POSITIVE;
	public static final int BUTTON_CANCEL = DialogInterface.BUTTON_NEGATIVE;
	
	
	public static void showOkDialog(Context context, String message) {
		new CommonAlertDialog(context).show(message);
	}
	
	public static void showOkDialog(Context context, int messageResId) {
		new CommonAlertDialog(context).show(messageResId);
	}
	
	public static void showOkDialog(Context context, String message, Callback callback) {
		new CommonAlertDialog(context).show(message, callback);
	}
	
	public static void showOkDialog(Context context, int messageResId, Callback callback) {
		new CommonAlertDialog(context).show(messageResId, callback);
	}
	
	
	
	
	public static void showOkCancelDialog(Context context, int messageResId) {
		new CommonAlertDialog(context).show(messageResId, Type.OK_CANCEL, null);
	}
	
	public static void showOkCancelDialog(Context context, String message, Callback callback) {
		new CommonAlertDialog(context).show(message, Type.OK_CANCEL, callback);
	}
	
	public static void showOkCancelDialog(Context context, String title, String message, Callback callback) {
		new CommonAlertDialog(context).show(title, message, Type.OK_CANCEL, callback);
	}
	
	public static void showOkCancelDialog(Context context, int titleResId, int messageResId, Callback callback) {
		new CommonAlertDialog(context).show(titleResId, messageResId, Type.OK_CANCEL, callback);
	}
	
	public static void showOkCancelDialog(Context context, int messageResId, Callback callback) {
		new CommonAlertDialog(context).show(messageResId, Type.OK_CANCEL, callback);
	}
	
	
	
	
	public CommonAlertDialog(Context context) {
		mContext = context;
	}
	
	public void setCancelable(boolean isCancelable) {
		mIsCancelable = isCancelable;
	}
	
	/**
	 * Only the positive and negative identifiers are accepted; any other value, such as
	 * DialogInterface.BUTTON_NEUTRAL, throws IllegalArgumentException.
	 */
	public void setButtonText(int button, String text) {
		switch (button) {
			case DialogInterface.BUTTON_POSITIVE:
				mOkBtnText = text;
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				mCancelBtnText = text;
				break;
			default:
				throw new IllegalArgumentException("Not Supported Button Identifier : " + button);
		}
	}
	
	public void setButtonText(int button, int textResId) {
		// The resource is resolved here, when the label is set, not later when the dialog is
		// shown.
		setButtonText(button, mContext.getString(textResId));
	}
	
	public void show(String message) {
		show(message, (Callback) null);
	}
	
	public void show(int messageResId) {
		show(messageResId, (Callback) null);
	}
	
	public void show(String message, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), message, Type.OK, callback);
	}
	
	public void show(int messageResId, Callback callback) {
		show(R.string.alert_title_info, messageResId, Type.OK, callback);
	}
	
	public void show(String message, Type type, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), message, type, callback);
	}
	
	public void show(int messageResId, Type type, Callback callback) {
		show(R.string.alert_title_info, messageResId, type, callback);
	}
	
	public void show(int titleResId, int messageResId, Callback callback) {
		show(titleResId, messageResId, Type.OK, callback);
	}
	
	public void show(int titleResId, String message, Callback callback) {
		show(mContext.getString(titleResId), message, Type.OK, callback);
	}
	
	public void show(int titleResId, int messageResId, Type type, Callback callback) {
		show(mContext.getString(titleResId), mContext.getString(messageResId), type, callback);
	}
	
	
	public void show(String title, String message, Type type, final Callback callback) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setCancelable(mIsCancelable);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// A single listener serves both buttons: it forwards which to the callback when one is
			// given, then dismisses the dialog.
			DialogInterface.OnClickListener onClickListener = 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback != null) {
								callback.onClick(which);
							}
							
							dialog.dismiss();
						}
					};
			
			
			String okBtnText = (mOkBtnText == null) ? mContext.getString(android.R.string.ok) : mOkBtnText;
			
			// OK adds only the positive button and OK_CANCEL adds both; a null type throws in this
			// switch and is caught below.
			switch (type) {
				case OK:
					dialog.setPositiveButton(okBtnText, onClickListener);
					break;
					
				
				case OK_CANCEL:
					dialog.setPositiveButton(okBtnText, onClickListener);

					String cancelBtnText = (mCancelBtnText == null) ? mContext.getString(android.R.string.cancel) : mCancelBtnText;
					dialog.setNegativeButton(cancelBtnText, onClickListener);
					break;
			}
	
			dialog.create().show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
