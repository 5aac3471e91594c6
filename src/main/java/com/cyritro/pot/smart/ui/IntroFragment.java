/*
 * Drives the startup screen through a strict chain of checks, each started by the callback of the
 * one before, so only one step is ever pending. After permissions are confirmed, it prepares the
 * device UID and connect mode and checks unsafe settings. It then collects device data
 * asynchronously, starts V3Interface, initialises the native libraries and fetches the notice and
 * StartingInfo from the server. Finally it checks the Eversafe flag, notice, app version and
 * server time, then hands over to the activity. Any step that shows a blocking dialog returns, and
 * the dialog's button either resumes the chain or ends the app through finishApp().
 */
package com.cyritro.pot.smart.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.bradevan.mobile.android.I3GAsyncResponse;
import com.bradevan.mobile.android.I3GServiceProc;
import com.bradevan.mobile.android.info.DeviceResult;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSResult;
import com.nortevia.xecure.util.XecureUtil;
import com.nortevia.xecure.util.CaNames;
import com.nortevia.xecure.XecureJsBridge;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.BannerInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.permission.PermissionUtil;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.smart.common.device.DeviceUidAsyncTask;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.cyritro.smart.common.network.JSONRequestTask;
import com.cyritro.smart.common.permission.PermissionData;
import com.cyritro.smart.common.permission.PermissionManager;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인트로 화면의 Fragment.
 * <ul>
 *     <li>권한 및 단말 설정 확인 ({@link #checkPermissions()}, {@link #checkUnsafeSettings()})</li>
 *     <li>AI FDS 단말정보 수집 ({@link #requestEXData()})</li>
 *     <li>V3 시작 ({@link #initV3MobilePlus()})</li>
 *     <li>서버에서 공지사항, 서비스가용성을 확인 ({@link #requestNotice()})</li>
 *     <li>StartingInfo 정보 수신 시도 ({@link #requestStartingInfo()})</li>
 *     <li>시작정보에 Eversafe 사용가능 정보가 있는 경우, Eversafe 시작 ({@link #initEversafe()})</li>
 *     <li>이후 메인화면으로 넘어감</li>
 * </ul>
 */
public class IntroFragment extends MainActivityFragment implements V3MobilePlusResultListener, I3GAsyncResponse {

	/**
	 * Holds the inflated layout returned from onCreateView; no other method in this class reads
	 * it.
	 */
	private View fragmentView;

	/**
	 * The host activity, typed as MainActivity and set in onAttach. It is used for the intro load
	 * start and completion callbacks and initEversafe2(), which the inherited mainActivity field
	 * is not used for here.
	 */
	private MainActivity mainActivity6;
	/**
	 * Created in initV3MobilePlus and registered with this fragment as result listener. It stays
	 * null if the chain never reaches that step, which is why onDestroy null-checks it before
	 * unregistering.
	 */
	private V3Interface v3Interface;
	/**
	 * Created only after V3 starts with result code 0. requestStartingInfo depends on it, so that
	 * request must never run before initV3MobilePlus succeeds. onDestroy cancels it only when it
	 * exists.
	 */
	private NetworkRequest networkRequest;

	/**
	 * Start result from startV3MobilePlus, where 0 means success. It stays 0 until
	 * initV3MobilePlus runs, so onResume does nothing before then.
	 */
	private int v3ResultCode;
	/**
	 * Set when the user confirms the V3 error dialog. Together with a non-zero v3ResultCode,
	 * onResume then finishes the app when the user comes back from the install screen.
	 */
	private boolean v3InstallRequested;

	/**
	 * Filled only when the start-info reply has code "0000". showNotice, checkAppVersion and
	 * checkServerTime dereference it without a null check, so they must run only after that
	 * assignment.
	 */
	private StartingInfo startingInfo;

	/**
	 * V3 초기화 에러 화면 표시
	 * @param anErrorCode 에러코드
	 */
	private void showV3ErrorDialog(final int anErrorCode) {
		// Codes 101 to 104 map to a message; any other non-zero code keeps msgId at -1.
		int msgId = -1;
		switch(anErrorCode) {
		case 101: msgId = R.string.alert_v3_not_installed_msg; break;
		case 102: msgId = R.string.alert_v3_new_version_msg; break;
		case 103: msgId = R.string.alert_v3_not_connectable_msg; break;
		case 104: msgId = R.string.alert_v3_invalid_licensekey_msg; break;
		}
		// Any button press starts the V3 install and marks the request, so a later onResume can
		// end the app.
		new CommonAlertDialog(context).show(R.string.alert_title_info, msgId, new CommonAlertDialog.Callback() {
			@Override
			public void onClick(int which) {
				v3Interface.installV3MobilePlus();
				v3InstallRequested = true;
			}
		});
	}

	/**
	 * 브라우저 표시
	 * @param anUrl URL
	 */
	private void openUrl(String anUrl) {
		// FLAG_ACTIVITY_NEW_TASK opens the URL in its own task, so the app can be finished right
		// after without closing the browser.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(anUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		mainActivity.finishApp();
	}

	/**
	 * 에러코드가 앞에 붙은 메시지를 표시한다.
	 * @param anErrorCode 에러코드
	 * @param anErrorMsg 에러메시지
	 */
	private void showTitledOkDialog(String anErrorCode, String anErrorMsg) {
		// A null or empty code leaves the message unchanged; otherwise "T004" and "msg" become
		// "[T004]" on one line and "msg" on the next.
		if (anErrorCode != null && anErrorCode.length() > 0) {
			anErrorMsg = "[" + anErrorCode + "]\n" + anErrorMsg;
		}
		// The only button ends the app, so this dialog is always terminal for the startup chain.
		CommonAlertDialog.showOkDialog(context, anErrorMsg, new CommonAlertDialog.Callback() {
			@Override
			public void onClick(int which) {
				mainActivity.finishApp();
			}
		});
	}
	/**
	 * 어플리케이션 실행에 필요한 권한 체크
	 */
	private void checkPermissions() {
		// Builds the permission list for PermissionEnum.ALL. The "permission_init" preference
		// tells whether the permission screen has been shown at least once.
		ArrayList<PermissionData> permissions = PermissionUtil.getPermissionDatas(getActivity(), PermissionEnum.ALL);
		PermissionManager permissionManager = PermissionManager.getInstance();
		boolean permissionInitialized = permissionManager.getPermissionPreferences(getActivity(), "permission_init");
		// Shows the permission screen on first launch, or when any listed permission is denied.
		// Request code 101 brings control back through onActivityResult to runStartupChecks, so
		// both branches converge on the same next step.
		if (!permissionInitialized || permissionManager.isDeniedPermissionArray(getActivity(), permissions)) {
			PermissionUtil.startRequiredPermission(this, permissions, 101);
		}
		else {
			runStartupChecks();
		}
	}

	/**
	 * Marks the app guide as shown for users carried over from the previous version, starts UID
	 * generation, and chooses which UID scheme DeviceUidUtil uses.
	 */
	private void initDeviceUid() {
		boolean usePrevVersion = WooriPrefs.getUsePrevVersion(context);
		boolean hasShownAppGuide = WooriPrefs.getHasShownAppGuide(context);
		// Only the combination of a previous-version user and an unset guide flag writes true. A
		// user who has already seen the guide is left untouched.
		if (usePrevVersion && hasShownAppGuide == false) {
			WooriPrefs.putHasShownAppGuide(context, true);
		}

		// 1. device uid를 생성/저장한다.
		new DeviceUidAsyncTask(context).execute();

		// 2. 이전버전을 사용한 경우는 DeviceUidUtil.isTargetSdk()를 우선시한다.
		if (DeviceUidUtil.isTargetSdk() == false || usePrevVersion) {
			// 이전 버전을 사용해야 한다. isUseNewDeviceUid()값을 수정한다.
			DeviceUidUtil.setUseNewDeviceUid(context, false);
		}
	}

	/**
	 * 설정에 따른 처리를 함수들을 호출한다.
	 */
	private void runStartupChecks() {
		// Must run before the connect-mode and settings checks; the UID task is started here once
		// per pass through this method.
		initDeviceUid();

		// 연결모드 초기화하고 false 반환
		if (initConnectMode()) {
			// initConnectMode always returns false, so this return is never taken and the checks
			// below always run.
			return;
		}

		// 비정상적인 설정이 체크되는 경우 true 반환
		if (checkUnsafeSettings()) {
			// When a settings dialog is shown, the chain continues only from that dialog's
			// callback. The developer-options dialog always ends the app, while dismissing the
			// unknown-source dialog calls startDeviceCheck.
			return;
		}

		// 단말정보 수집 시작
		startDeviceCheck();
	}

	/**
	 * Single entry point for device data collection, reached from runStartupChecks or from the
	 * unknown-source dialog's negative button.
	 */
	private void startDeviceCheck() {
		requestEXData();
	}

	/**
	 * V3MobilePlus 초기화
	 */
	private void initV3MobilePlus() {
		// Tells the activity that intro loading has begun before any V3 or network work starts.
		mainActivity6.onIntroLoadStarted();

		v3Interface = V3Interface.getInstance(context);
		// The listener is registered before starting, so OnInstallCompleted, OnPatchState and
		// OnV3MobilePlusStarted can reach this fragment.
		v3Interface.registerResultListener(this);

		v3ResultCode = v3Interface.startV3MobilePlus("YOUR_V3_LICENSE_KEY");
		// A non-zero code stops the chain here. networkRequest stays null and no session clear,
		// library setup or server request happens.
		if(v3ResultCode != 0) {
			showV3ErrorDialog(v3ResultCode);
			return;
		}

		networkRequest = new NetworkRequest(context);
		// Clears any session state before the first server request of this launch.
		SessionManager.clear();

		initKeySharpLib();
		// initXecure finishes asynchronously, and its onPostExecute is what calls requestNotice,
		// so the server requests start only after that configuration is done.
		initXecure();
	}

	/**
	 * Sets the current connect mode that requestNotice and requestStartingInfo later read through
	 * getCurrentConnectMode(). It always returns false, so it never halts runStartupChecks.
	 */
	private boolean initConnectMode() {
		Constants.initializeConnectMode(context);
		return false;
	}

	/**
	 * 개발자 옵션의 액티비티 유지 안함 설정과 알 수 없는 출처 허용 여부를 체크하고, 해당하면 안내 대화상자를 표시한다.
	 * @return 대화상자를 표시한 경우 true, 그렇지 않은 경우 false
	 */
	private boolean checkUnsafeSettings() {
		// Both settings are read before any dialog is shown. The developer setting is tested
		// first, so when both apply only the developer dialog appears.
		boolean nonMarketAppsChecked = SystemUtil.isInstallNonMarketApps(context);
		boolean developmentChecked = SystemUtil.isAlwaysFinishActivities(context);

		if (developmentChecked) {
			// Whichever button is pressed, the app finishes; the positive button also opens the
			// developer settings first.
			CommonAlertDialog.showOkCancelDialog(context, R.string.alert_development_settings, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						SystemUtil.startDevelopmentSettings(context);
					}
					mainActivity.finishApp();
				}
			});
			return true;
		}

		// The unknown-source dialog is suppressed for good once the user has chosen the negative
		// button, because that choice stores the not-show flag.
		if (nonMarketAppsChecked && WooriPrefs.getUnknownSourceCheckNotShow(context) == false) {
			CommonAlertDialog dialog = new CommonAlertDialog(context);
			dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.move_unknown_source_setting);
			dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.not_repaly);
			dialog.show(R.string.alert_unknown_source_permitted, CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						SystemUtil.startUnknownSourcesSetting(context);
						mainActivity.finishApp();
					}
					else {
						// The flag is written before the chain resumes, so later launches skip
						// this dialog and go straight to device checks.
						WooriPrefs.putUnknownSourceCheckNotShow(context, true);
						startDeviceCheck();
					}
				}
			});
			return true;
		}

		return false;
	}

	/**
	 * 키샵 네이티브 초기 설정
	 */
	private void initKeySharpLib() {
		// Tries the app's native library path first with the context and falls back to the system
		// path with a second call only when that fails. The outcome is only logged, so a failure
		// never stops startup.
		String result = "";
		if (KSCertificateManager.libInitialize(context) == KSResult.APP_NATIVE_INIT_SUCC)
			result = "App 설치경로 네이티브 경로지정 성공";
		else if (KSCertificateManager.libInitialize() == KSResult.SYSTEM_NATIVE_INIT_SUCC)
			result = "System 네이티브 경로지정 성공";
		else
			result = "네이티브 경로지정 실패";
		Logger.i("KeySharp", result);
	}

	/**
	 * Xecure 초기 설정
	 */
	private void initXecure() {
		// Configuration runs on a background thread; the completion callback runs on the main
		// thread, where dialogs and the next request can be started.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				// The default config is set up before the bridge attributes, using the application
				// context so the fragment's context is not held by the work.
				XecureUtil.initializeDefaultConfig(context.getApplicationContext());

				// set xecure attributes
				XecureJsBridge xecure = XecureJsBridge.getInstance();
				xecure.SetAttribute("id", "XecureWeb");
				xecure.SetAttribute("type", "null");
				xecure.SetAttribute("license", "3082072b020101310b300906052b0e03021a05003082010706092a864886f70d010701a081f90481f6313a6d6572637572792e736f6674666f72756d2e636f2e6b723a5665726966795369676e6564446174612c46696c65536967679b1c2b2d1222e4464d0045b597e9bc88e71d53bd69db9d44721a6a3f24206cc11c292e16c145b3c3b02e66a42aa3179fa9774ab48514ab3b9f1e930ba55051f4d29581b063c8407f6bf134edd449b80f46707182e05fbc14a01d829f890bb1007d0611bafeb38179cfc665b9e6cb4f192f787047d5da2cd87ded21cf19a4c842dd620d8a241365d31aec77092a79aceb622e91bb9d9905c14271e3a28d4d828d73d49401e5b8fa60a4b23466dc502b424a5235d6f4a7f4672af87378f698fcd76776c2236ee5f6c46e7b3e44d68f8513fe8209774a2bf7806a863c7a519138711919d3dbe6012b249afe1cd96cd3db6516d77e771db825de439fd8b9682fc7eaed8ae76648664a4894c879d327de15f456854108a535d5e0ceab543df24b87d944149a057e291bc7c534dde0ab78fb59e4074cd6fbd5032394191f71f4948219340756d667bbf0539415f1540226a10c7283168f7032269e13072f5f6bf72245937843663d55651369aecd5d18364d02a90c29ff512394dbebb08ab8c60cfabc841e4dc09ee1e0d01bf4fa575eb257c73360f3b829247397c9692c1fe4e95d0365e8281c632a739f116680ba041468069af19cab958267934e5fda3bdb7603d8ba1d1c6be6b8d5280990a84139c663192a0029a1dcae93b62710fa3a9af0a53093176f4fd3e248def0bbf6183ef71d7be0eab1bdb879b6e7d2fc90d315a26b52d65090ecf0fdd635754d9921da495beef283ace0d09d4a03351a1ae6b10ebd831d72504d8650a7d7741fa050ec894cec5489951d5f35ea641c4f5b29a8e5a73943c5504a217c3ad5b566e31272ad85ccb0869f397b584e8b1c72343dcf84c44d8192b7b637c0ba4fe7edfc80fe1fa37bbc8fb87c7f68381400b5c04979c6e402e63f422af9e48ccd6ef18cd61cd8c9ec336745487971ff82ba3c06669880652012531f284dad7c89204460624a84068de36c8fcfb01e454af44a2546ea6ffa2bce678cb2a89286968b93cd5d7b8ef37b5595ce482920be609047b24dbb521930adfaa3e1ca8e95bd504f513193bb3d17aee028ea615f639c827513a84fbd6912e111998e44deb3e77ef36366cb0b00aa1af68e42dc5acb20e5c655ffcca9ac0913fa309495fa4a46958df2ff5501259700cf22192d40fb3909c4175bef15df8e80eb03f2cff00a8ae9c10f54f62c845cf4521735d9c79dbaee8aa2156fab8baa73e279d8aff5786a03590e28072f069404fcc1947604db210134e4fd54e5bd6d45753391ffb28ed65e3a92067fda7901a5633952cfd984dd84bb64a3dccaef5b08cd72710b0ed2e573bdb12b360cfc3c283a4adfe4c8769027d2cf2c68cb1b25afbe430463e08cfd4d8a366cbd9d4af9f7108e127a8cbe760842d64e19afeb660ed6ae7e0db41d2a1ff9874cee0751ef86d4598e13ec7a633307887d7d09ddf2e69c4d1cbe7bd36b62f3bdbfbf69ec72a139e55d367a2756a97db8be6ae2c03bc5a1a8380e540342b116fd5aab8e421b0e26fb0e1ae8f5825ac39ab8193480ff4f9cb86bbd8e389e7fd5e57a29867ae6b834a37138747b7434e868c86e4f920d86e418403d95b64e9df78dd789b420b888b90b61ac2f76dd8d9d3d22dc25733213eeba79afd98d1ab849c2f33c9e285e54ea5a0cf2c37b58700aad2090eccd2519004850f3bca276c02ab03b56b739efb25b3084c665fa13bab69e91532a633f776bff7d4288bc736a9f2a796fe99e2de04c6f18c265897ac01f83ef2ff3dc7d25cb2ade93a1430d093ed03ddf6c8f869b254c6f093a092c2f3abdd68bdac099f191e2a25447438a4a996ecfd3e0493cc42f5f4afcedee3cef85ee3205b47dd9e285480ca818219429f51371947c09507db2a6175d60d69f844f9d269f9c3f5f75b0365d3d243679f7398e7d3d1c053893e79e3c617898c55989b5b3811850af38b4f0ff9968dd7cfbe952625e1abb7c51542ee81741e76119db05f968fc92bae8566c63107ba3c5e725a507b53932088e1fae44c901260e2821c9117cb36153266e599f423218bc492a6691cb10d4492f3dd7fba462cb1477274af6bff4eb74e17be566e3dcbe37ce690310d699a15f3604687d59c796f81e73079b1bf392067eb1473cc26862c1d920698d3add46c4d4769f4eeb11d777b4a193fa9cd1577d75ff25a0e55a4ebb5bd47b1896cef474764f9b7892397293c148c0ea3c8d572417d03f6ab56b750135e6756d4a34aec0c620359507693a6fb5d43c0a76df83a0813d545f2e64f7c5c1a5d494f22f31fd42e899f5d90efc8653cbd16c7b5501e97657cd97728d6e7375caabaf66735faabf56444b09a4e5a919bfe5eb0643a3e44e187c1d1b2fb5ace5df9957a4594687eb69853ec4660ce49c40c572a0f708aeeca04d0685f460439482d2496a21e0ada7ce67decf106487b50f32f15884f0e96821119b05637ff4bf092b1d517497af18e332");
				xecure.SetAttribute("storage", "hard,removable,pkcs11");
				xecure.SetAttribute("sec_option", "0:hard:iccard");
				xecure.SetAttribute("seckey", "XW_SKS_SFVIRTUAL_DRIVER");
				xecure.SetAttribute("sec_context", "sec_context");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// If the activity is already finishing when the background work ends, the chain
				// stops here instead of starting a request for a screen that is going away.
				if (mainActivity.isFinishing()) {
					return;
				}
				requestNotice();
			}
		};
		task.execute();
	}

	/**
	 * Eversafe 초기 설정
	 */
	@SuppressLint("HandlerLeak")
	private void initEversafe() {
		// Eversafe 초기화
		boolean eversafeAvailable = StartingInfo.getInstance().isEversafeAvailable();
		// Eversafe is started only when StartingInfo reports it available; in either case the
		// chain continues to showNotice.
		if (eversafeAvailable) {
			mainActivity6.initEversafe2();
		}

		showNotice();
	}

	/**
	 * 서버에서 모바일앱 공지사항, 서비스가용성을 확인
	 * @see #showNotice()
	 * @see #requestStartingInfo()
	 */
	private void requestNotice() {
		// The reply either carries an error code or JSON with NOTICE_AVAILABLE, NOTICE_MESSAGE and
		// SERVICE_AVAILABLE flags, where "T" means true.
		JSONRequestTask task = new JSONRequestTask(context, Constants.PM_NOTICE_URL, null, new JSONRequestTask.Callback() {
			@Override
			public void onResult(String anUrl, JSONRequestTask.Result aJsonResult) {
				String error_code = aJsonResult.getErrorCode();

				// An error code does not halt startup. After this block, control falls through to
				// requestStartingInfo.
				if (error_code != null) {
					if (error_code.equals("T005"))
						mainActivity.getString(R.string.alert_network_error_msg_t005);
					else if (error_code.equals("T002"))
						mainActivity.getString(R.string.alert_network_error_msg_t002);
					else if (error_code.equals("T003"))
						mainActivity.getString(R.string.alert_network_error_msg_t003);
					else if (error_code.equals("T004"))
						mainActivity.getString(R.string.alert_network_error_msg_t004);
					else if (error_code.equals("T006"))
						mainActivity.getString(R.string.alert_etc_io_error_msg);
					else if (error_code.equals("T999"))
						mainActivity.getString(R.string.alert_unknown_error_msg);
					else if (error_code.equals("T007") || error_code.equals("T008")
							|| error_code.equals("T009") || error_code.equals("T010"))
						mainActivity.getString(R.string.alert_etc_io_error_msg);
					else if (error_code.equals("T011"))
						mainActivity.getString(R.string.alert_network_error_msg_t011);
					else if (error_code.equals("T012") || error_code.equals("T013")
							|| error_code.equals("T014") || error_code.equals("T015")
							|| error_code.equals("T016"))
						mainActivity.getString(R.string.alert_etc_io_error_msg);
					else if (error_code.equals("T017"))
						mainActivity.getString(R.string.alert_network_error_msg_t017);
					else if (error_code.equals("T018") || error_code.equals("T019") || error_code.equals("T020"))
						mainActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else {
					try {
						JSONObject jsonData = aJsonResult.getJSONData();
						String noticeAvailable = jsonData.optString("NOTICE_AVAILABLE");
						String noticeMsg = jsonData.optString("NOTICE_MESSAGE");
						final String serviceAvailable = jsonData.optString("SERVICE_AVAILABLE");

						// With a notice, the service flag decides what OK does: "T" continues to
						// start info, and anything else, including an empty string for a missing
						// key, ends the app.
						if ("T".equals(noticeAvailable)) {
							CommonAlertDialog.showOkDialog(context, noticeMsg, new CommonAlertDialog.Callback() {
								@Override
								public void onClick(int which) {
									if ("T".equals(serviceAvailable) == false) {
										mainActivity.finishApp();
									}
									else {
										requestStartingInfo();
									}
								}
							});
							return;
						}
						else {
							// Without a notice, an unavailable service still gets a dialog that
							// ends the app. When SERVICE_AVAILABLE is "T", execution drops through
							// to requestStartingInfo below.
							if ("T".equals(serviceAvailable) == false) {
								CommonAlertDialog.showOkDialog(context, R.string.alert_service_not_available, new CommonAlertDialog.Callback() {
									@Override
									public void onClick(int which) {
										mainActivity.finishApp();
									}
								});
								return;
							}
						}
					} catch (Exception e) {
						// 공지 확인에 실패해도 시작정보 요청을 계속 진행한다.
					}
				}

				// Reached on an error code, on an exception while reading the JSON, or when no
				// notice is set and the service is available.
				requestStartingInfo();
			}
		});
		// Connect and read timeouts are each 60 * 1000 = 60000 ms.
		task.setConnectTime(60 * 1000);
		task.setReadTime(60 * 1000);
		// Certificate handling depends on the connect mode set earlier by initConnectMode.
		if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
			task.setTrustAllCertificates(true);
		}

		task.execute();
	}

	/**
	 * 시작정보를 요청하고 {@link StartingInfo} 데이터 설정
	 * @see #requestNotice()
	 */
	private void requestStartingInfo() {
		// Guards the path where the notice dialog's callback arrives after the activity has
		// started finishing.
		if (mainActivity.isFinishing()) {
			return;
		}

		// Requests page "STCNT0012" through networkRequest, which exists only once V3 started
		// successfully.
		networkRequest.requestJson("STCNT0012", null, false, true, new JSONResponseHandler(mainActivity) {
			@Override
			public void onReceive(String aPageId, String aResultCode, int anHttpResultCode, String aRetUrl, JSONObject aReceivedData) {
				try {
					// toString(2) can itself throw JSONException, which ends up in the T004
					// parsing-error dialog below.
					Logger.d(simpleName, "onReceive, pageId:" + aPageId + ", returnCd:" + aResultCode + ",actionCd:" + anHttpResultCode + ", returnUrl:" + aRetUrl + ", response:" + (aReceivedData == null ? "" : aReceivedData.toString(2)));

					// Only "0000" advances the chain; any other result code ends this handler
					// without calling initEversafe.
					if ("0000".equals(aResultCode)) {
						startingInfo = StartingInfo.setData(aReceivedData);
						// The device UID notice flag is stored only when the server sends a value:
						// "T" stores true, any other non-empty value stores false, and an empty
						// value keeps the previous setting.
						if (TextUtils.isEmpty(startingInfo.mDeviceIdNoticeAvailable) == false) {
							WooriPrefs.putDeviceUidNoticeVisibility(context, "T".equals(startingInfo.mDeviceIdNoticeAvailable));
						}

						BannerInfo notiBannerInfo = startingInfo.getBannerInfo("SMTPOT_PUSHBANNER");
						if (notiBannerInfo != null) {
							WooriPrefs.putNotiBannerImageURL(context, notiBannerInfo.mImagePath);
						}
						WooriPrefs.putSmsAuthScrapFilter(context, startingInfo.mSmsAuthScrapFilter);
						// An empty OID list falls back to CaNames.knownCaNames; non-REAL modes
						// then append extra test CA names after a comma.
						if (startingInfo.mOID.length() == 0) {
							startingInfo.mOID = CaNames.knownCaNames;
						}
						if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
							startingInfo.mOID += ",yessignCA-Test Class 1,yessignCA-Test Class 2,zenveTia FTCA04";
						}
						initEversafe();
					}
				} catch (JSONException jsonEx) {
					jsonEx.printStackTrace();
					// A parsing failure shows "[T004]" before the message, and OK ends the app.
					showTitledOkDialog("T004", mainActivity.getString(R.string.alert_res_parsing_error_msg));
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Any other failure, such as a null field in the reply, shows "[T999]" before
					// the message and ends the app.
					showTitledOkDialog("T999", mainActivity.getString(R.string.alert_unknown_error_msg));
				}
			}
		});
	}

	/**
	 * 시작정보의 공지사항을 노출. 서비스 가용성이 "F"이면 확인 시 앱을 종료하고,
	 * 그렇지 않으면 사용자가 확인을 누를 때 {@link #checkAppVersion()} 실행<br />
	 * 서버에서 내려받은 {@link StartingInfo} 데이터에 공지사항이 없으면 {@link #checkAppVersion()} 실행
	 */
	private void showNotice() {
		try {
			// The notice appears only when mNoticeMessage is non-empty. With mServiceAvailable
			// "F", OK ends the app; any other value continues to checkAppVersion.
			if (TextUtils.isEmpty(startingInfo.mNoticeMessage) == false) {
				CommonAlertDialog.showOkDialog(context, startingInfo.mNoticeMessage, "F".equals(startingInfo.mServiceAvailable) ? new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						mainActivity.finishApp();
					}
				} : new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						checkAppVersion();
					}
				});
			} else {
				checkAppVersion();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 앱의 버전을 체크
	 * <ul>
	 *     <li>현재앱버전 = 실행중인 앱의 버전</li>
	 *     <li>추천앱버전 = 최신 앱의 버전</li>
	 *     <li>최소사용버전 = 이보다 낮으면 앱이 구동되지 않는 버전</li>
	 * </ul>
	 * 현재앱버전 &lt; 추천앱버전인 경우:
	 * <ul>
	 *     <li>최소사용버전보다 작은 경우: 업데이트 메시지를 표시하고 확인 시 스토어 URL을 실행하고 앱을 종료</li>
	 *     <li>최소사용버전보다 작지 않은 경우: 선택 업데이트 표시 설정이 "T"이면 메시지를 표시. 사용자 동의를 받아 스토어 URL을 실행하거나 {@link #checkServerTime()} 실행</li>
	 * </ul>
	 * @see #showNotice()
	 * @see #openUrl(String)
	 * @see #checkServerTime()
	 */
	private void checkAppVersion() {
		String curVersion = SystemUtil.getApplicationVersion(context);
		String appVer = startingInfo.mAppVer;
		String minVer = startingInfo.mAppMinVer;

		try {
			// Versions are compared as integers after dropping the dots. For example, current
			// "1.2.3" becomes 123, recommended "1.3.0" becomes 130 and minimum "1.2.0" becomes
			// 120. Since 123 < 130 but not < 120, the optional-update branch is taken.
			int intCurVer = Integer.parseInt(curVersion.replace(".", ""));
			int intAppVer = Integer.parseInt(appVer.replace(".", ""));
			int intMinVer = Integer.parseInt(minVer.replace(".", ""));

			if (intCurVer < intAppVer) {
				// The store URL is taken from the app info keyed by mAppId and read only when an
				// update is due.
				final String storeUrl = startingInfo.getAppInfo(startingInfo.mAppId).mStoreUrl;

				// Below the minimum version, the only button opens the store and openUrl ends the
				// app, so there is no way to continue.
				if (intCurVer < intMinVer) {
					CommonAlertDialog.showOkDialog(context, startingInfo.mAppUpdateMessage, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							openUrl(storeUrl);
						}
					});
					return;
				}
				else if ("T".equals(startingInfo.mAppOUpdateDisplay)) {
					CommonAlertDialog.showOkCancelDialog(context, startingInfo.mAppOUpdateMessage, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								openUrl(storeUrl);
							}
							else {
								checkServerTime();
							}
						}
					});
					return;
				}
			}

			checkServerTime();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 서버로부터 받은 서버시간이 사용기기의 현재 시간과 5분(300000ms) 넘게 차이 나면 안내문을 표시한 후
	 * {@link #proceedToMain()} 실행
	 * @see #checkAppVersion()
	 * @see #proceedToMain()
	 */
	private void checkServerTime() {
		try {
			Date dateNow = new Date();
			// Server time is expected as yyyyMMddHHmmss in the device's default time zone, since
			// the format has no zone set.
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date dateServer = timeFormat.parse(startingInfo.mServerTime);

			// The absolute difference is compared, so a clock that is either ahead or behind
			// counts. For example, a 301-second gap is 301000 ms > 300000 ms, so the notice is
			// shown first. Either path ends in proceedToMain.
			if (Math.abs(dateNow.getTime() - dateServer.getTime()) > 300 * 1000) {	// 5분
				CommonAlertDialog.showOkDialog(context, R.string.alert_system_time_not_match, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int which) {
						proceedToMain();
					}
				});
			} else {
				proceedToMain();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 인트로 로딩 종료를 알리고 메인화면으로 이동
	 * @see #checkServerTime()
	 */
	private void proceedToMain() {
		// Last link of the chain; the activity takes over from here.
		mainActivity6.onIntroLoadCompleted();
	}
	
	/*
	 * V3MobilePlus 설치 완료 리스너를 구현한 콜백메소드를 오버라이딩
	 * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener#OnInstallCompleted()
	 */
	@Override
	public void OnInstallCompleted() {
		// CLEAR_TOP brings MainActivity back on top of the existing stack after V3 has been
		// installed.
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/*
	 * V3MobilePlus 패치 완료 리스너를 구현한 콜백메소드를 오버라이딩
	 * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener#OnPatchState(boolean)
	 */
	@Override
	public void OnPatchState(boolean patchState) {
		Logger.d(simpleName, "OnPatchState, aPatchState=" + patchState);
	}

	/*
	 * V3MobilePlus 시작 완료 리스너를 구현한 콜백메소드를 오버라이딩
	 * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener#OnV3MobilePlusStarted()
	 */
	@Override
	public void OnV3MobilePlusStarted() {
		Logger.d(simpleName, "OnV3MobilePlusStarted");
	}

	@Override
	public boolean isSecureScreen() {
		mainActivity.finishApp();
		return true;
	}
	
	
	//=================================================================
	// AI FDS 추가
	public void requestEXData() {
		// Device data collection is asynchronous. The delegate must be set before the call so the
		// result reaches i3GProcessFinish.
		I3GServiceProc i3GProc = new I3GServiceProc();
		i3GProc.delegate = this;

		i3GProc.i3GGetEXData(context,
				Constants.AI_FDS_SERVER_IP,
				Constants.AI_FDS_SERVER_PORT,
				Constants.AI_FDS_SOKECT_IMEOUT,
				"",
				Constants.AI_FDS_CUS_CODE,
				"",
				"",
				"0",
				""
				);
	}


	@Override
	public void i3GProcessFinish(DeviceResult result) {
		Logger.d(simpleName, "getNatip()       : " + result.getNatip());
		Logger.d(simpleName, "getResult()      : " + result.getResult());
		Logger.d(simpleName, "getResultStr()   : " + result.getResultStr());
		Logger.d(simpleName, "getsDeviceInfo() : " + result.getsDeviceInfo());
		// The NAT IP and result string are stored whatever the result code, and startup always
		// continues to V3 afterwards.
		WooriPrefs.putAiFdsNData(context, result.getNatip());
		WooriPrefs.putAiFdsWData(context, result.getResultStr());
		initV3MobilePlus();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(simpleName, "onActivityResult, requestCode=" + requestCode);

		// 101 is the request code given to startRequiredPermission, so returning from the
		// permission screen resumes startup whatever was granted.
		if(requestCode == 101) {
			runStartupChecks();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// mainActivity6 must be set here because onCreate already uses it, and it is used again
		// later in the chain.
		if(activity instanceof MainActivity) {
			mainActivity6 = (MainActivity) activity;
		}
		else {
			throw new IllegalArgumentException("the parent activity must be MainActivity");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When Util reports an SSL-error package, the user can update it with the positive button
		// or continue to checkPermissions with the other button. Otherwise permissions are checked
		// directly.
		if (Util.isSSLErrorPackage(mainActivity6)) {
			CommonAlertDialog.showOkCancelDialog(mainActivity6, Util.getSSLErrorMessage(mainActivity6), new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Util.goSSLErrorPackageUpdate(mainActivity6);
					}
					else {
						checkPermissions();
					}
				}
			});
		}
		else {
			checkPermissions();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the layout is attached by the fragment framework rather
		// than to the container here.
		fragmentView = inflater.inflate(R.layout.fragment_intro, null);
		return fragmentView;
	}

	@Override
	public void onDestroy() {
		// Cancelling the request and unregistering the listener stop late callbacks from reaching
		// a destroyed fragment.
		super.onDestroy();

		if(networkRequest != null) {
			networkRequest.cancel();
		}

		if(v3Interface != null) {
			v3Interface.unregisterResultListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both conditions are needed. A failed V3 start alone just waits on its dialog, while
		// returning after the install was requested ends the app.
		if(v3ResultCode != 0 && v3InstallRequested) {
			mainActivity.finishApp();
		}
	}
}
