package com.cyritro.pot.smart.ui.login;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;

import strings.StringDecoder;

/**
 * <p> 생체인증로그인 페이지</p>
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {
	private String bioDeviceKey;
	private String bioUserId;
	private String authType;
	private View loadingView;
	private AnimationDrawable loadingAnimation;

	private boolean authStarted = false;

	private BioAuthHelper bioManager = null;
	private KicaAuthHelper authenticator;
	private IrisPreview irisPreview;
	
	private Object certificate = null;
	private CertificateManager authenticator2 = null;
	private String cachedDeviceId;
	private String cachedCertName;


	/**
	 * Chooses which failure dialog is shown and leaves authStarted true only when the FIDO path is
	 * available and certificate slot 0 is loaded; every other outcome forces it to false.
	 */
	private void checkBioSupport() {
		authenticator = new KicaAuthHelper(this);
		// authStarted stays at its previous value when authType does not match this decoded type,
		// so a false from an earlier step leads to the unsupported-device dialog.
		if (authType.equals(StringDecoder.decode("\u4d0aRC>v=gHlOQ4{29Rue@cl1b"))) {
			authStarted = authenticator.isAvailableFido();
		}
		if (authStarted) {
			try {
				final java.util.ArrayList<?> reList = authenticator.loadCertificates();
				// A non-null list can still be empty, so the first certificate is checked on its
				// own as well.
				if (reList == null || authenticator.getCertificate(0) == null) {
					authStarted = false;
					CommonAlertDialog.showOkDialog(this, getString(R.string.bio_not_exist_certificate), null);
				}
			} catch (final Exception e) {
				authStarted = false;
				CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
			}
		} else {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, getString(R.string.bio_login_not_supported_device), null);
		}
	}

	/**
	 * Builds the helper for authType; if construction throws, it returns before any other field is
	 * touched, so bioManager can remain null.
	 */
	private void initBioAuthenticator() {
		try {
			bioManager = new BioAuthHelper(this, authType, resultCallback);
		} catch (final PassUnsupportedException e) {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
			return;
		} catch (final SecurityException e) {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(2010), null);
			return;
		}

		// Iris and fingerprint each need two checks before certificate validation: the
		// authenticator must be supported, and it must also be enabled.
		if (authType.equals(StringDecoder.decode("\u344cIOQ&)Il"))) {
			// authStarted is assigned before the support checks, so an early return on lines 84,
			// 88, 94 or 98 leaves it set to whatever the readiness check returned.
			authStarted = bioManager.isIrisReady();
			if (!bioManager.isAuthenticatorSupported(StringDecoder.decode("\u3b20;Tv|GX&"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_support_iris_type), null);
				return;
			}
			if (!bioManager.isAuthenticatorEnabled(StringDecoder.decode("\u3a020-5H.Qj"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_enabled_iris_type), null);
				return;
			}
		} else {
			authStarted = bioManager.checkAuthenticatorAvailable(authType);
			if (!bioManager.isAuthenticatorSupported(StringDecoder.decode("\u5851$3]oJrsOb0qwbXG"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_support_fingerprint_type), null);
				return;
			}
			if (!bioManager.isAuthenticatorEnabled(StringDecoder.decode("\u4543*Y?D-KgD!~=6;Je:"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_enabled_fingerprint_type), null);
				return;
			}
		}

		if (authStarted) {
			authenticator2 = new CertificateManager(this);
			// Only an SCertificate instance is accepted; any other object, or null, is treated the
			// same as a missing certificate.
			if (certificate == null || !(certificate instanceof SCertificate)) {
				authStarted = false;
				CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(2015), null);
			}

		} else {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
		}
	}


	

	private void initViews() {
		final TopNavigationBar tabBar = (TopNavigationBar) this.findViewById(R.id.ll_top_navigation_bar);
		// The bar type and login button code are passed through unchanged; their meaning lies
		// inside TopNavigationBar.
		tabBar.setBarType(-3);
		tabBar.setTitle(R.string.login_bio_login);
		tabBar.showLoginButton(103);

		this.findViewById(R.id.ll_bio_iris_login).setOnClickListener(this);
		this.findViewById(R.id.ll_bio_finger_login).setOnClickListener(this);
		this.findViewById(R.id.btn_bio_register).setOnClickListener(this);

		final LinearLayout irisLoginLayout = (LinearLayout) findViewById(R.id.ll_bio_iris_login);
		final View irisLine = findViewById(R.id.v_bio_iris_line);
		final ImageView fingerLogin1 = (ImageView) findViewById(R.id.iv_bio_finger_login_1);
		final ImageView fingerLogin2 = (ImageView) findViewById(R.id.iv_bio_finger_login_2);

		// The iris row, the divider and the first finger image are shown together, and only when
		// iris is supported; otherwise the second finger image is shown by itself.
		final boolean isIrisAuthEnabled = DeviceUtil.isAuthenticatorSupported(mContext, StringDecoder.decode("\u4d09Z|Cpt|*"));
		if (isIrisAuthEnabled) {
			irisLoginLayout.setVisibility(View.VISIBLE);
			irisLine.setVisibility(View.VISIBLE);


			fingerLogin1.setVisibility(View.VISIBLE);
			fingerLogin2.setVisibility(View.GONE);

			irisPreview = (IrisPreview) this.findViewById(R.id.ll_iris_view);
			final View cancelBtn = irisPreview.findViewById(R.id.btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Cancelling depends on bioManager having been created, because this listener
					// does not check it for null.
					bioManager.cancelIdentify2();
					irisPreview.showIrisView(false);
				}
			});
		} else {
			irisLoginLayout.setVisibility(View.GONE);
			irisLine.setVisibility(View.GONE);
			fingerLogin1.setVisibility(View.GONE);

			fingerLogin2.setVisibility(View.VISIBLE);
		}

		loadingView = this.findViewById(R.id.rl_loading_view);

		final ImageView loadingIV = (ImageView) this.findViewById(R.id.iv_loading);
		// The cast assumes the background of iv_loading is an AnimationDrawable.
		loadingAnimation = (AnimationDrawable) loadingIV.getBackground();
	}
}
