/*
 * Dialog with two paths: it either opens the system security settings and reports whether
 * fingerprints are enrolled on return, or runs a fingerprint scan whose outcome
 * FingerprintAuthCallback reports. configure must set the mode and callback before the view is
 * created, because onCreateView chooses the path from mode. The status field is shared with
 * CancelClickListener and FingerprintAuthCallback: it becomes AUTHENTICATING once the scan starts,
 * and cancel or pause set it back to IDLE so late results are ignored.
 */
package com.ellazo.android.exp.fido.asm;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintCallback;

@SuppressLint("NewApi")
public final class FingerprintDialogFragment extends DialogFragment {

	CancellationSignal cancellationSignal = null;
	private int mode = 0;
	int status = FingerprintState.IDLE;
	/**
	 * Only modeSettings is compared, so any other mode, including the default 0, runs the
	 * fingerprint scan.
	 */
	public int modeSettings = 1;
	public int modeFingerprint = 2;
	private int requestCode = 16;
	public FingerprintCallback callback = null;
	TextView statusView = null;

	private FingerprintManager fingerprintManager = null;

	private boolean fullscreen = false;

	private FingerprintManager.AuthenticationCallback authCallback = new FingerprintAuthCallback(this);

	public final void configure(int mode, FingerprintCallback callback) {
		this.mode = mode;
		this.callback = callback;
	}

	/**
	 * Each call creates a new Handler on the calling thread's looper and posts an empty message
	 * (what = sendEmptyMessage) after idx milliseconds. The text is set only when that message
	 * arrives, and only if the status view exists. For example, showMessage(text, 200, 1000)
	 * changes the view one second later.
	 */
	@SuppressLint("HandlerLeak")
	public final void showMessage(String statusText, int sendEmptyMessage, int idx){
		final int token = sendEmptyMessage;
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (statusView != null)
					statusView.setText(statusText);
			}
		}.sendEmptyMessageDelayed(token, idx);
	}

	public final void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Match the security settings request code
		if (requestCode == this.requestCode) {
			// The result code is ignored and enrollment is checked directly, so returning from
			// settings without enrolling reports false.
			boolean isSensed = this.fingerprintManager.hasEnrolledFingerprints();
			dismissAllowingStateLoss();
			this.callback.onResult(isSensed, null);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstance) {
		Context context = this.getDialog().getContext();
		this.getDialog().setCanceledOnTouchOutside(false);
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.fingerprintManager = context.getSystemService(FingerprintManager.class);
		
		if (this.mode == this.modeSettings) {
			this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			this.startActivityForResult(intent, this.requestCode);
			// Settings mode returns before any scan starts, so status stays IDLE. onPause then
			// leaves the null cancellationSignal alone when the settings screen covers the dialog.
			return super.onCreateView(inflator, container, savedInstance);
			
		} 
		
		int layoutId = -1;
		// Fullscreen mode stretches the window to fill its parent and uses the fullscreen layout;
		// otherwise the compact dialog layout is inflated.
		if (this.fullscreen) {
			RelativeLayout root = new RelativeLayout(getActivity());
			root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			this.getDialog().setContentView(root);

			this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			this.getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutId = AsmHelper.getLayoutResId(context, "kica_fp_fullscreen_container");
			
		} 
		else {
			this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			layoutId = AsmHelper.getLayoutResId(context, "kica_fp_dialog_container");
		}

		View view = inflator.inflate(layoutId,
				container, false);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		this.statusView = (TextView) view.findViewById(
				AsmHelper.getIdResId(context,
						"fingerprint_status"));

		Button cancelButton;

		// A missing cancel view, or one that is not a Button, is tolerated; the dialog then has no
		// cancel control.
		try {
			cancelButton = (Button) view.findViewById(
					AsmHelper.getIdResId(context,
							"cancel_button"));

			if (cancelButton != null) {
				cancelButton.setOnClickListener(new CancelClickListener(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The signal must exist before authenticate runs, so that the cancel button and onPause
		// can stop this scan.
		this.cancellationSignal = new CancellationSignal();
		this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, this.authCallback,
				null);
		this.status = FingerprintState.AUTHENTICATING;

		return view;
	}


	@Override
	public final void onPause() {
		super.onPause();
		// Leaving the screen mid-scan stops the scan and closes the dialog. Status is set to IDLE
		// first, so a success delivered afterwards is ignored.
		if (this.status == FingerprintState.AUTHENTICATING) {
			this.status = FingerprintState.IDLE;
			this.cancellationSignal.cancel();
			this.dismissAllowingStateLoss();
		}
	}

}
