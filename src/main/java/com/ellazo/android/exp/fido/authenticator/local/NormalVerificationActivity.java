/*
 * Runs one local user verification for a FIDO register command (opType 0) or sign command (any
 * other opType) and returns the outcome to the calling activity. onCreate reads the request from
 * the intent, takes the wrap key from the command TLV and starts verification through
 * Authenticate_Wrapper. VerifyResultCallback fills respTlv and calls setUVToken, which runs the
 * command and returns the response TLV with a fresh user verification token. Failures set
 * package-visible boolean flags, which finishWithResult or the OK button of any dialog pack into
 * the "bundle_uvresult" extra with RESULT_OK.
 */
package com.ellazo.android.exp.fido.authenticator.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.AuthSignProcessor;
import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.asm.RegisterCmd;
import com.ellazo.android.exp.fido.asm.RegisterProcessor;
import com.ellazo.android.exp.fido.asm.UserVerificationTokenIssuer;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.authenticator.kfido.BioKeyRegistrar;
import com.ellazo.android.exp.fido.authenticator.local.wrapper.Authenticate_Callback;
import com.ellazo.android.exp.fido.authenticator.local.wrapper.Authenticate_Wrapper;
import com.sg.welleza.api.SGAPI;

public class NormalVerificationActivity extends Activity {
	// For Regi or Auth
	BioKeyRegistrar authenticator = null;
	// 0 : 등록, 그 외 : 인증
	int opType = 0;

	/**
	 * Holds the command TLV from the request bundle; setUVToken replaces it with the re-encoded
	 * register command when a token is issued.
	 */
	private byte[] cmdTlv = null;
	/**
	 * Set by prepareWrapKey and read by VerifyResultCallback as input to key derivation.
	 */
	byte[] wrapKey = null;
	private boolean reserved = false;

	// 실패 코드로 NormalVerificationActivity 내 필드 셋팅.
	boolean userCancelled = false;
	boolean internalError = false;
	private boolean keyStoreError = false;
	boolean fingerMismatch = false;
	boolean passwordMismatch = false;
	boolean fingerNotRegistered = false;

	private Bundle requestBundle = null;
	/**
	 * Allows five tries: each 1004 result decrements it, and when it reaches 0 the message changes
	 * and fingerNotRegistered is set.
	 */
	private int remainingAttempts = 5;
	private String pendingText = null;

	String deviceId = "";
	private Authenticate_Wrapper authWrapper = null;
	/**
	 * Holds the key material derived by VerifyResultCallback; null means derivation failed, and a
	 * 1004 result clears it.
	 */
	byte[] respTlv = null;

	static {
		// Runs once when the class is initialised, before any instance is created.
		SGAPI.init();
	}

	private Authenticate_Callback authCallback = new VerifyResultCallback(this);

	private void showResultCode(short resultCode) {
		String msg = "알 수 없는 오류입니다.";
		String title = "Error";

		// Example: the first 1004 leaves 4 attempts and shows that count, and the fifth brings it
		// to 0. Every dialog's OK finishes the activity through DismissResultListener, so even the
		// remaining-attempts message ends verification.
		if (resultCode == 1004) {
			this.remainingAttempts--;
			this.respTlv = null; // 지문이 맞치 않는 경우 초기화 시킨다.
			if (this.remainingAttempts == 0) {
				// Inside the 1004 branch this test always holds, so fingerNotRegistered is the
				// flag that gets set.
				if (resultCode == 1004) {
					this.fingerNotRegistered = true;
				} else {
					this.passwordMismatch = true;
				}

				title = "PW";
				msg = "등록된 지문이 아닙니다." + "다시 확인 후 진행해 주세요.";
			} else {
				ShowDialog(this, "PW", "등록된 지문이 아닙니다." + this.remainingAttempts
						+ "회 남았습니다.", resultCode);

				return;
			}
		} else if (resultCode == 9999) {
			title = "ERROR";
			msg = "인증서 값이 이상합니다. 확인 후 진행해 주세요.";
			ShowDialog(this, title, msg);

			return;
		} else if (resultCode == 1001) {
			title = "Error";
			msg = "선택한 인증서의 개인키가 폴더에 없습니다. 확인 부탁드립니다.";
			ShowDialog(this, title, msg);

			return;
		}

		// Any other code, such as 1003 from setUVToken, gets the generic unknown-error message.
		ShowDialog(this, title, msg);
	}

	private boolean prepareWrapKey() {
		byte[] wrapKey = null;

		// Runs before the try, so the intent must carry a reqBundle.
		this.cmdTlv = requestBundle.getByteArray("cmdTLV");
		this.authenticator = new BioKeyRegistrar(this);

		try {
			if (opType == 0) {
				RegisterProcessor regProcessor = new RegisterProcessor();
				Bundle regKeyBundle = regProcessor.buildRegKeyBundle(this, cmdTlv);
				wrapKey = regKeyBundle
						.getByteArray("regKey_WrapKey");
			} else {
				AuthSignProcessor signProcessor = new AuthSignProcessor();
				Bundle bundle = signProcessor.buildRegistrationBundle(this, cmdTlv);
				wrapKey = bundle.getByteArray("signKey_baWrapKey");
			}

			this.wrapKey = wrapKey;
			return true;
		} catch (Exception e) {
			// A failure here ends the activity at once, and returning false makes onCreate stop
			// before showing any UI.
			this.keyStoreError = true;
			finishWithResult();
		}

		return false;
	}

	final void finishWithResult() {
		Intent intent = new Intent();
		Bundle resultBundle = new Bundle();
		resultBundle.putBoolean("notMatchPW", this.passwordMismatch);
		resultBundle.putBoolean("notRegiFinger", this.fingerNotRegistered);
		resultBundle.putBoolean("notMatchFinger", this.fingerMismatch);
		resultBundle.putBoolean("usercancel", this.userCancelled);
		resultBundle.putBoolean("internalerror", this.internalError);
		resultBundle.putBoolean("KeyStoreError", this.keyStoreError);

		intent.putExtra("bundle_uvresult", resultBundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}

	public void ShowDialog(Activity activity, String title, String msg) {
		ShowDialog(activity, title, msg, (short) 0);
	}

	public void ShowDialog(Activity activity, String title, String msg, short errorCode) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(msg);

		// The error code is ignored: every dialog gets the same OK handler, which finishes the
		// activity with the current flags.
		switch (errorCode) {
		default:
			dialog.setPositiveButton("OK", new DismissResultListener(this));
		}
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing opType defaults to 1, which selects the sign path.
		this.opType = this.getIntent().getIntExtra("opType", 1);
		this.requestBundle = this.getIntent().getBundleExtra("reqBundle");
		this.deviceId = getIntent().getStringExtra("deviceId");

		if (!prepareWrapKey()) {
			return;
		}

		Logger2.log(getClass().getName(), ">>>일반 FIDO Style");
		setContentView(AsmHelper.getLayoutResId(this, "kica_auth_activity_verify_normal"));

		// 지문인증 시작
		this.authWrapper = new Authenticate_Wrapper(this, authCallback);
		this.authWrapper.setFullScreenMode(ASMActivity.isFullScreenVerify);
		this.authWrapper.setUserVerificationType(101);

		// 201 starts verification and 202 reports no enrolled fingerprint. Any other state shows
		// an error dialog whose OK returns with all flags still false.
		switch (authWrapper.checkAuthState()) {
		case 201:
			authWrapper.reqVerify();
			break;
		case 202:
			// 지문인증이 아직 설정되어 있지 않습니다.
			this.fingerNotRegistered = true;
			finishWithResult();
			break;
		case 203:
			ShowDialog(this, "Error", "인증장치를 사용 할 수 없는 단말기입니다.");
			break;
		default:
			ShowDialog(this, "Error", "인증장치를 사용 할 수 없는 단말기입니다.");
			break;
		}

	}

	/**
	 * Runs the pending command with the respTlv derived by the callback. The callback passes null,
	 * so the clearing loop only acts when a caller supplies a token. A register command gets the
	 * token issued for this verification, which the authenticator checks; a sign command carries
	 * the token of the previous verification.
	 */
	public void setUVToken(byte[] uvToken) {
		byte[] responseTlv;
		try {
			if (opType == 0) {
				// Register only: a token issued before running the command is written into it; if
				// none is issued, the command runs unchanged.
				byte[] regToken = UserVerificationTokenIssuer.issueUserVerificationToken(this);
				if (regToken != null) {
					RegisterCmd regCmd = RegisterCmd.parse(this.cmdTlv);
					regCmd.setUserVerifyToken(regToken);
					this.cmdTlv = regCmd.encode();
				}
				RegisterProcessor regProcessor = new RegisterProcessor();
				responseTlv = regProcessor.register(this, this.cmdTlv, authenticator,
						this.respTlv, uvToken);
			} else {
				AuthSignProcessor signProcessor = new AuthSignProcessor();
				responseTlv = signProcessor.processSignCommand(this, this.cmdTlv, false,
						this.respTlv, true, null);
			}

			// uvToken 초기화 시킨다.
			if (uvToken != null) {
				// Zeroes the caller's array in place after a successful command; an exception
				// skips this because the catch returns.
				for (int i = 0; i < uvToken.length; i++) {
					uvToken[i] = 0x00;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Maps the exception message case-insensitively: a biometric mismatch runs the 1004
			// countdown, a password mismatch shows as 1003, and a key store error finishes at
			// once.
			if ("INVALID_BIO_VERIFY".equalsIgnoreCase(e.getMessage())) {
				showResultCode((short) 1004);
			} else if ("INVALID_PW_VERIFY".equalsIgnoreCase(e.getMessage())) {
				showResultCode((short) 1003);
			} else if("ErrorKeyStore".equalsIgnoreCase(e.getMessage())) {
				this.keyStoreError = true;
				finishWithResult();
			} else {
				ShowDialog(this, "Error", "알 수 없는 오류 입니다.");
			}

			return;
		}

		// A second token is issued after the command succeeds, and this is the one returned to the
		// caller under "uvtoken".
		byte[] uvTokenArray = UserVerificationTokenIssuer
				.issueUserVerificationToken(NormalVerificationActivity.this);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// Without a token, the result reports internalerror and carries no response TLV, though
		// the result code is still RESULT_OK.
		if (uvTokenArray == null) {

			bundle.putBoolean("usercancel", false);
			bundle.putBoolean("internalerror", true);

			CharSequence text = "인증장치 내부 에러가 발생하였습니다.";
			Toast toast = Toast.makeText(NormalVerificationActivity.this, text,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {

			bundle.putBoolean("usercancel", false);
			bundle.putBoolean("internalerror", false);
			bundle.putBoolean("userverification", true);
			bundle.putString("RegAuthName", null);
			bundle.putByteArray("uvtoken", uvTokenArray);

			bundle.putByteArray("bundle_respTLV", responseTlv);
		}

		intent.putExtra("bundle_uvresult", bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}
}
