package com.cyritro.pot.smart.ui.login;

import android.view.View;
import android.widget.TextView;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;

import decoder.StringDecoder;

/**
 * Screen that shows the one biometric certificate held in certificate and runs fingerprint
 * registration through the KICA authenticator; each registration outcome ends the activity.
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {
	private static final String TAG;


	private Object certificate = null;
	private BioAuthHelper bioManager = null;
	private CertificateManager certificateManager = null;
	private KicaAuthHelper authenticator;
	private boolean authStarted = false;

	private String certSerial;
	private String bioUserId;
	private String bioDeviceKey;

	private String cachedUserId;
	private String cachedDeviceId;
	private String cachedCertName;

	/**
	 * Starts step type 2 on the authenticator and shows a loading indicator until the step
	 * callback fires; authenticator must be set before this is called.
	 */
	private void registerFingerprint() {
		Logger.d(TAG, StringDecoder.decode("\u3753v+dp?Dg2d%zSf!zzEZ1kYs<yV[uUq7gv"));

		showLoading();
		authenticator.start(2,
				new KicaAuthHelper.StepCallback() {
					@Override
					public void onStepResult(int type, BioAgentResult result) {
						hideLoading();

						// Link data is synced only after the FIDO step returns 0; any other code
						// skips the sync.
						if (result.getFidoResult().getErrorCode() == 0) {
							KICAFIDOResult cmpLinkResult = authenticator
									.syncCmpLinkData();

							// Both sync outcomes close the screen once the user dismisses the
							// dialog, so the user returns to the previous page either way.
							if (cmpLinkResult.getErrorCode() == 0) {

								CommonAlertDialog.showOkDialog(
										BIOLogin.this,
										getString(R.string.bio_kica_finger_renew_reg_s),
										new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							} else {
								String msg = String
										.format(getString(R.string.bio_message_format),
												cmpLinkResult.getErrorCode(),
												cmpLinkResult.getDescription());

								CommonAlertDialog.showOkDialog(BIOLogin.this,
										msg, new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							}

						} else {
							// Code 999 closes the screen with no dialog; every other nonzero code
							// is shown as code plus description.
							if (result.getFidoResult().getErrorCode() == 999) {
								finish();
							} else {

								String msg = String
										.format(getString(R.string.bio_message_format),
												result.getFidoResult()
														.getErrorCode(), result
														.getFidoResult()
														.getDescription());

								CommonAlertDialog.showOkDialog(BIOLogin.this,
										msg, new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							}
						}
					}
				});
	}

	private void showCertificateList() {
		Logger.d(TAG, StringDecoder.decode("\u3904sQB}h+BX+o#?ap?ay5Jr^+*VRwe+"));
		View llCertInfo = findViewById(R.id.ll_cert_list);

		// When certificate is null the whole list block is hidden and the cached text fields are
		// left as they are.
		if (certificate == null) {
			llCertInfo.setVisibility(View.GONE);
		} else {
			llCertInfo.setVisibility(View.VISIBLE);
			TextView tvSubject = (TextView) findViewById(R.id.tv_item_subject);
			// The three labels show cachedUserId, cachedDeviceId and cachedCertName, not values
			// read from certificate.
			tvSubject.setText(cachedUserId);
			TextView tvIssuer = (TextView) findViewById(R.id.tv_item_issuer);
			tvIssuer.setText(cachedDeviceId);
			TextView tvExpired = (TextView) findViewById(R.id.tv_item_expired);
			tvExpired.setText(cachedCertName);
		}

	}

}
