/*
 * Controls a separate security app through a bound AIDL service and reports its events to
 * registered listeners. RmCtlV3MobilePlus checks that the package is installed and usable, then
 * binds to it, waking the app by starting one of its activities when binding fails. The connection
 * callback arrives later and carries out the command stored in mRmCtlCommand and mLicenseKey, and
 * it registers mCallback so remote stop requests and malware reports reach the listeners.
 * closeAIDLBind undoes both the binding and the install receiver. Install helpers open a store
 * page or a local APK, patch checks run through PatchManager with an alarm that ends them, and
 * requestIntegrityCheck compares the installed app's signing certificate.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.telsarix.v3mobileplus.interfaces.installer.ProductInstaller;
import com.telsarix.v3mobileplus.interfaces.patch.PatchManager;

import java.util.ArrayList;
import java.util.List;

public class V3MobilePlusCtl {

	/**
	 * Bundle key under which setIntroType stores its value; the bundle is sent to the service only
	 * when a start command connects, so the intro type must be set before binding.
	 */
	private static final String INTRO_TYPE = "INTRO_TYPE";
	public static final int INTRO_TYPE_DEFAULT = 0;
	public static final int INTRO_TYPE_TOAST = 1;
	public static final int INTRO_TYPE_NONE = 2;
	
	private final String V3MOBILEPLUS_PACKAGENAME	= "com.telsarix.v3mobileplus";
	private final String GOOGLEPLAY_INSTALL_URL		= "market://details?id=" + V3MOBILEPLUS_PACKAGENAME;
	public static final String TAG = "V3MobilePlus - AIDL";
	public static final boolean DEBUG = false;

	/**
	 * Service responses have the form "code|detail"; only an exact "0" counts as success, and
	 * "-1|0" is what requestWork returns when neither remote call gives an answer.
	 */
	private static final String RESPONSE_SUCCESS = "0";
	private static final String RESPONSE_FAILURE = "-1|0";
	public static final int ERR_SUCCESS = 0;
    public static final int ERR_FAILURE = -1;
    public static final int ERR_NOT_INSTALLED = 101;
    public static final int ERR_NEW_VERSION = 102;
	public static final int ERR_NOT_CONNECTABLE = 103;
    public static final int ERR_INVALIED_LICENSEKEY = 104;
    public static final int ERR_ASSET_APK = 105;
    public static final int ERR_ALREADY_NEW_INSTALLED = 106;
    public static final int ERR_V3M_NOT_USABLE = 107;

	/**
	 * The 2xx codes come only from requestIntegrityCheck; the 1xx codes come from the bind,
	 * install and command paths.
	 */
	public static final int ERR_V3M_NOT_FOUND = 201;
	public static final int ERR_V3M_NOT_CHECK = 202;
	public static final int ERR_V3M_NOT_SIGNING = 203;
		
	public static final int RMCTLV3_CMD_START = 1;
	public static final int RMCTLV3_CMD_STOP = 2;
	public static final int RMCTLV3_CMD_KEEPALIVE = 3;

	/**
	 * These share the values 1 to 3 with the RMCTLV3_CMD_* codes, so mRmCtlCommand starting at
	 * STATE_START means it starts out equal to RMCTLV3_CMD_START.
	 */
	public static final int STATE_START = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_STOP = 3;
	private final long KEEPALIVE_TIME = 1 * 60 * 1000; // 1min
	private static V3MobilePlusCtl instance;
	/**
	 * Static and replaced on every getInstance call, so the singleton always uses the context
	 * passed most recently.
	 */
	private static Context mCtx;
	private int mRmCtlCommand = STATE_START;
	private int mState = 0;
	private String mLicenseKey = null;
	private IV3MobilePlusCommand mV3Command = null;
	private ArrayList<V3MobilePlusResultListener> mV3MPlusResultListener = null;
	private ArrayList<V3MobilePlusMalwareDetectListener> mV3MPlusMalwareDetectListener = null;
	private BroadcastReceiver mInstallAppReceiver = null;
	private Bundle mConfiguration = new Bundle();
	
	public class AppInstallerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// For a package: URI the scheme-specific part is the bare package name, which is
			// compared against the target package below.
			String pkgName = intent.getData().getSchemeSpecificPart();

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (pkgName.equals(V3MOBILEPLUS_PACKAGENAME)) {

					if (mV3MPlusResultListener != null && mV3MPlusResultListener.size() > 0)
					{
						for (V3MobilePlusResultListener resultListener:mV3MPlusResultListener) {
							resultListener.OnInstallCompleted();
						}
					}
				}
			}
		}

	}

	private IV3MobileRemoteCallBack mCallback = new IV3MobileRemoteCallBack.Stub() {
		
		@Override
		public void remoteCallbackCommand(int code) {
			// Remote commands are ignored while the stored command is start and the connection has
			// not yet reached STATE_RUNNING; only a stop code has any effect, and it unbinds.
			if ((mRmCtlCommand == STATE_START) && (mState != STATE_RUNNING)) return;
		 
		    switch (code) {
		    case RMCTLV3_CMD_STOP:
		    	closeAIDLBind();
		    	break;
		    }
		}
		
		@Override
		public void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwareInfos) {
			if (mV3MPlusMalwareDetectListener != null && mV3MPlusMalwareDetectListener.size() > 0)
			{
				for (V3MobilePlusMalwareDetectListener detectListener:mV3MPlusMalwareDetectListener) {
					if (detectListener != null) detectListener.OnMalwareDetected(malwareInfos);
				}
			}
		}
	};

	/**
	 * bindService returns before this callback arrives, so the switch reads the command and key
	 * that RmCtlV3MobilePlus stored after starting the bind.
	 */
	ServiceConnection srvConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,IBinder service) {
			mV3Command = IV3MobilePlusCommand.Stub.asInterface(service);
			String response = RESPONSE_FAILURE;
			switch (mRmCtlCommand) {
			case STATE_START:
				// 최초 수행 또는 워치독 동작.
				if (mV3Command != null) {
					try {
						// The configuration and callback are registered before the start request
						// so the service has both when it begins; a failure here is ignored and
						// the start request is still sent.
						mV3Command.setConfig(mConfiguration);
						mV3Command.registerCallback(mCallback);
					} catch (Exception e) {}
					response = requestWork(mRmCtlCommand, mLicenseKey);
					if (mV3MPlusResultListener != null && mV3MPlusResultListener.size() > 0)
					{
						for (V3MobilePlusResultListener resultListener:mV3MPlusResultListener) {
							resultListener.OnV3MobilePlusStarted();
						}
					}
					// Marks the connection running, which lets remoteCallbackCommand act on a stop
					// code.
					mState = STATE_RUNNING;
				}
				break;
			case RMCTLV3_CMD_STOP:
				// Reached when a stop was requested while unbound: the stop is sent now that the
				// binder exists, and the binding is then dropped.
				if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
					// Stop 요청
					response = requestWork(mRmCtlCommand, mLicenseKey);
					closeAIDLBind();
				}
				break;
			case RMCTLV3_CMD_KEEPALIVE:
				if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
					try {
						response = requestWork(mRmCtlCommand, mLicenseKey);
						// Only the part before "|" is compared; for example "-1|0" gives "-1",
						// which is not "0", so the binding is closed.
						String resStr = response.split("\\|")[0];
						if (!resStr.equals(RESPONSE_SUCCESS)) { // KeepAlive 실패 응답
							closeAIDLBind();
						}
					} catch (Exception e) {
					}
				}
				return;
				default:
					break;
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			mV3Command = null;
		}
	};

	public V3MobilePlusCtl() {
		mV3MPlusResultListener = new ArrayList<V3MobilePlusResultListener>();
		mV3MPlusMalwareDetectListener = new ArrayList<V3MobilePlusMalwareDetectListener>();
	}

	private boolean checkV3MobilePlusInstalled() {
		final PackageManager pm = mCtx.getPackageManager();
		try {
			pm.getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_CONFIGURATIONS);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Tolerates being called repeatedly: each step checks for null, and every exception is
	 * swallowed.
	 */
	private void closeAIDLBind() 
	{
		try {
			if (mInstallAppReceiver != null) {
				mCtx.unregisterReceiver(mInstallAppReceiver);
				mInstallAppReceiver = null;
			}
			// The callback is unregistered and the service unbound only while the binder is alive;
			// with a dead binder mV3Command is left as it is.
			if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
				try {
					mV3Command.unregisterCallback(mCallback);
				} catch (RemoteException e) {
				}
				
				mV3Command = null;
				mCtx.unbindService(srvConn);
			}
		}catch (Exception e) {} 
	}

	/**
	 * Double-checked creation; this is safe only because the constructor sets no state that other
	 * threads read without locking.
	 */
	public static  V3MobilePlusCtl getInstance(Context ctx)
	{
		if (instance == null) 
		{
			synchronized (V3MobilePlusCtl.class)
			{
				if (instance == null)
					instance = new V3MobilePlusCtl();
			}
		}
		mCtx = ctx;
		return instance;
	}

	/**
	 * Sends the command together with an auth key, the caller's package name and a fixed version
	 * string; a null reply is treated as the service lacking the versioned call, and doTask is
	 * used instead. A null reply from doTask, or any exception, including a null mV3Command, gives
	 * "-1|0".
	 */
	private String requestWork(int cmd, String licensekey) 
	{
		String resStr;
		
		String authKey = AuthManager.getInstance(mCtx).getAuthKey();
		try { 
			resStr = mV3Command.doTaskWithVersion(authKey, cmd, mCtx.getPackageName(), licensekey,"2.5.4.83");
			// 버전 전달 기능 지원 체크
			if (resStr == null) {
				resStr = mV3Command.doTask(authKey, cmd, mCtx.getPackageName(), licensekey);
				if (resStr == null) resStr = RESPONSE_FAILURE;
			}
		} catch (Exception e) {
			resStr = RESPONSE_FAILURE;	
		}
		return resStr;
	}

	/**
	 * Starts an activity inside the target package, trying a second component name if the first
	 * cannot be started, then blocks for 500 ms so the app's process can start before the next
	 * bind attempt.
	 */
	private void sendIntentForWakeUp()
	{
		try{
			// Intent Activity 호출
			Intent act = new Intent();
			act.setComponent(new ComponentName(V3MOBILEPLUS_PACKAGENAME, "com.telsarix.v3mobileplus.interfaces.legacywebinterface.WebInterfaceActivity"));
			mCtx.startActivity(act);
		}catch(Exception e1){
			try
			{
				Intent act = new Intent();
				act.setComponent(new ComponentName(V3MOBILEPLUS_PACKAGENAME, "com.telsarix.v3mobileplus.interfaces.interface.WebInterfaceActivity"));
				mCtx.startActivity(act);
			}catch(Exception e2){
			}
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}

	private static final int PATCH_TIMEOUT_MAX= 20*1000; 
	private static final int PATCH_TIMEOUT_MIN= 3*1000; 

	/**
	 * The broadcast action is the current time in milliseconds, so each call gets its own action
	 * and receiver; the receiver fires once, stops the patch check, cancels the alarm and
	 * unregisters itself.
	 */
	private void setAlarmTime(final PatchManager patchManager, int millisTime)
	{
		String alarmIntent = String.valueOf(System.currentTimeMillis());
		final Intent intent = new Intent(alarmIntent);
		final PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager am = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

		// From API 19, set() may be delivered late, so setExact is used to keep the timeout
		// precise; ELAPSED_REALTIME does not wake a sleeping device.
		if (Build.VERSION.SDK_INT >= 19 )
		{
			am.setExact(AlarmManager.ELAPSED_REALTIME
					, SystemClock.elapsedRealtime() + Long.valueOf(millisTime), sender);
		}
		else
		{
			am.set(AlarmManager.ELAPSED_REALTIME
					, SystemClock.elapsedRealtime() + Long.valueOf(millisTime), sender);	
		}

		// When the alarm fires the patch check is stopped and this receiver unregisters itself.
		final Context regCtx = mCtx;
		BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				patchManager.stopPatch();
				am.cancel(sender);
				regCtx.unregisterReceiver(this);
			}
		};

		IntentFilter filter = new IntentFilter(alarmIntent);
		regCtx.registerReceiver(alarmReceiver, filter);
	}

	private void setInstallAppIntentFilter() {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");

		// Kept in mInstallAppReceiver so closeAIDLBind and RmCtlV3MobilePlus can unregister it,
		// and so callers register it only once.
		mInstallAppReceiver = new AppInstallerReceiver();
		mCtx.registerReceiver(mInstallAppReceiver, intentFilter);
	}
	
	private void startSetKeepaliveAlarm() {
		//TODO.. 일정 시간마다 KeepAlive 해야함... 나중에 구현하지 뭐...
	}

	private void stopSetKeepaliveAlarm() {
		//TODO.. 일정 시간마다 KeepAlive 해야함... 나중에 구현하지 뭐...
	}
		
	/**
	 * Returns at once if a live binder already exists. If the first bind fails there are up to
	 * three wake-up-and-retry rounds, so at most four bind attempts, with about 1.5 s of sleeping;
	 * ERR_SUCCESS means the bind was accepted, not that the connection callback has arrived.
	 */
	private int tryAIDLBind() {

		if (checkV3MobilePlusInstalled() == false) return V3MobilePlusCtl.ERR_NOT_INSTALLED;

		if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
			return V3MobilePlusCtl.ERR_SUCCESS;
		}

		int err = tryBindService();

		if (err != V3MobilePlusCtl.ERR_SUCCESS) {
			if (err == V3MobilePlusCtl.ERR_NOT_CONNECTABLE) 
			{
				int count = 0;
				do {
					sendIntentForWakeUp();
					err = tryBindService();
					count++;
				} while (err == V3MobilePlusCtl.ERR_NOT_CONNECTABLE && count < 3);
			}
		}

		return err;
	}

	private int tryBindService() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(V3MOBILEPLUS_PACKAGENAME, "com.telsarix.v3mobileplus.interfaces.AppInterfaceService"));

		// BIND_AUTO_CREATE starts the service if needed; a false result means the system could not
		// find or bind the component.
		boolean bindResult = mCtx.bindService(intent, srvConn, Context.BIND_AUTO_CREATE);
		if (bindResult == true) {
			return V3MobilePlusCtl.ERR_SUCCESS;
		}

		return V3MobilePlusCtl.ERR_NOT_CONNECTABLE;
	}

	/**
	 * Null listeners are rejected, and duplicates are not checked, so adding a listener twice
	 * makes it fire twice.
	 */
	public synchronized boolean registerMalwareDetectListener(V3MobilePlusMalwareDetectListener listener) {

		boolean result = false;

		if (mV3MPlusMalwareDetectListener != null && listener != null)
		{
			mV3MPlusMalwareDetectListener.add(listener);
			result = true;
		}

		return result;
	}

	public synchronized boolean unRegisterMalwareDetectListener(V3MobilePlusMalwareDetectListener listener) {

		boolean result = false;

		if (mV3MPlusMalwareDetectListener != null && mV3MPlusMalwareDetectListener.contains(listener))
		{
			mV3MPlusMalwareDetectListener.remove(listener);
			result = true;
		}

		return result;
	}


	public synchronized void registerResultListener(V3MobilePlusResultListener listener) {
		if (mV3MPlusResultListener != null)
			mV3MPlusResultListener.add(listener);
	}

	public synchronized void unRegisterResultListener(V3MobilePlusResultListener listener) {
		if (mV3MPlusResultListener != null && mV3MPlusResultListener.contains(listener))
			mV3MPlusResultListener.remove(listener);
	}

	/**
	 * A null key is rejected before anything else. When the package is missing, the install
	 * receiver is removed and ERR_NOT_INSTALLED is returned. The command and key are stored even
	 * if binding fails, so a later connection callback acts on the latest request.
	 */
	public synchronized int RmCtlV3MobilePlus(int type, String licensekey) {
		int result = V3MobilePlusCtl.ERR_SUCCESS;

		if (licensekey == null) return V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY;

		if (!ProductInstaller.isInstallationProduct(mCtx, V3MOBILEPLUS_PACKAGENAME))
		{
			if (mInstallAppReceiver != null) {
				mCtx.unregisterReceiver(mInstallAppReceiver);
				mInstallAppReceiver = null;
			}
			return V3MobilePlusCtl.ERR_NOT_INSTALLED;
		}
		
		if (!ProductInstaller.isUsableProduct(mCtx, V3MOBILEPLUS_PACKAGENAME)) return V3MobilePlusCtl.ERR_V3M_NOT_USABLE;

		result = tryAIDLBind();

		mRmCtlCommand = type;
		mLicenseKey = licensekey;
		
		if (result != V3MobilePlusCtl.ERR_SUCCESS) {
			return result;
		}

		String resStr;
		switch (type) {
		case RMCTLV3_CMD_START:
			// On a fresh bind the start work happens in onServiceConnected; here the state is only
			// set to STATE_START unless the connection is already running.
			if (mState != STATE_RUNNING) mState = STATE_START;
			break;
		case RMCTLV3_CMD_STOP:
			if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
				try {
					mState = STATE_STOP;
					resStr = requestWork(mRmCtlCommand,mLicenseKey);

					// Any reply other than "0" is split and its detail part parsed, so "-1|104"
					// returns 104; a reply without "|" or a non-numeric part throws and ends in
					// ERR_NOT_CONNECTABLE below.
					if (resStr.equals(RESPONSE_SUCCESS)) {
						result = V3MobilePlusCtl.ERR_SUCCESS;
					} else {
						String errcode = resStr.split("\\|")[1];
						result = Integer.valueOf(errcode);
					}
					closeAIDLBind();
				} catch (Exception e) {
					closeAIDLBind();
					result = V3MobilePlusCtl.ERR_NOT_CONNECTABLE;
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Takes effect on the next start connection, because mConfiguration is sent only in
	 * onServiceConnected.
	 */
	public void setIntroType(int type) {
		mConfiguration.putInt(INTRO_TYPE, type);
	}

	public synchronized boolean isV3MobileInstalled() {
		return ProductInstaller.isInstallationProduct(mCtx, V3MOBILEPLUS_PACKAGENAME);
	}

	/**
	 * The package-added receiver is registered first, so listeners get OnInstallCompleted when the
	 * app is installed. If the market: URI throws, the https store page is tried, and -1 is
	 * returned if that throws too.
	 */
	public synchronized int startProductMarketInstaller() {
		try {
			if (mInstallAppReceiver == null) setInstallAppIntentFilter();
			return ProductInstaller.startOpenMarketInstaller(mCtx, GOOGLEPLAY_INSTALL_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return ProductInstaller.startOpenMarketInstaller(mCtx, "https://play.google.com/store/apps/details?id=" + V3MOBILEPLUS_PACKAGENAME);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized int startProductInstallURL(String URI) {
		try {

			if (mInstallAppReceiver == null) setInstallAppIntentFilter();

			return ProductInstaller.startOpenMarketInstaller(mCtx, URI);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The https fallback is used only when the given URI matches the market URL, ignoring
		// case; any other URI that throws returns -1.
		if(URI.equalsIgnoreCase(GOOGLEPLAY_INSTALL_URL))
		{
			try
			{
				return ProductInstaller.startOpenMarketInstaller(mCtx, "https://play.google.com/store/apps/details?id=" + V3MOBILEPLUS_PACKAGENAME);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * A null path returns -1 before any receiver is registered.
	 */
	public synchronized int startLocalProductInstaller(String apkPath) 
	{
		if (apkPath == null) return -1;

		if (mInstallAppReceiver == null) setInstallAppIntentFilter();

		return ProductInstaller.startLocalAPKInstaller(mCtx, apkPath);
	}

	public synchronized int installTStore() {

		if (mInstallAppReceiver == null) setInstallAppIntentFilter();

		try {
			return ProductInstaller.installTStore(mCtx);
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized int installOlleh() {

		if (mInstallAppReceiver == null) setInstallAppIntentFilter();

		try {
			return ProductInstaller.installOllehMarket(mCtx);
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized int installLGUPlus() {
		if (mInstallAppReceiver == null) setInstallAppIntentFilter();

		try {
			return ProductInstaller.installLGUPlus(mCtx);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The timeout is clamped to 3 to 20 seconds: 30 gives 20000 ms, 1 gives 3000 ms, 10 stays at
	 * 10000 ms. A very large seconds value can overflow the int product, and a negative result is
	 * raised to 3000.
	 */
	public void checkV3MPatchVersion(int seconds)
	{
		int millisTime = seconds * 1000;
		if (millisTime > PATCH_TIMEOUT_MAX) millisTime = PATCH_TIMEOUT_MAX; 
		else if (millisTime < PATCH_TIMEOUT_MIN) millisTime = PATCH_TIMEOUT_MIN; 

		PatchManager pM = new PatchManager();
		pM.setTimeout(millisTime);
		// The alarm is set after the check starts and calls stopPatch when it fires, ending a
		// check that is still running after the timeout.
		pM.checkPatch(mCtx, mV3MPlusResultListener);
		setAlarmTime(pM,millisTime);
	}

	/**
	 * Starts a check without setting an alarm, so this class never stops it.
	 */
	public void checkV3MPatchVersion()
	{
		PatchManager pM = new PatchManager();
		pM.checkPatch(mCtx, mV3MPlusResultListener);
	}

	public synchronized boolean isV3MobileRunning(String licensekey) {
		if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
			return true;
		}
		return false;
	}

	@SuppressLint("PackageManagerGetSignatures")
	public synchronized int requestIntegrityCheck()
	{
		int ret = ERR_SUCCESS;
		Signature[] sig;
		
		try {
			PackageInfo pkgInfo;
			// From API 28 signers come from signingInfo; older releases use the deprecated
			// signatures field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				pkgInfo = mCtx.getPackageManager().getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_SIGNING_CERTIFICATES);

				if (pkgInfo == null) return ERR_V3M_NOT_CHECK;

				sig = pkgInfo.signingInfo.getApkContentsSigners();
			}else {
				pkgInfo = mCtx.getPackageManager().getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_SIGNATURES);

				if (pkgInfo == null) return ERR_V3M_NOT_CHECK;

				sig = pkgInfo.signatures;
			}

			String valid = "3082019b30820104a00302010202044b84b93a300d06092a864886f70d01010505003011310f300d0603550403130641686e4c61623020170d3130303232343035323933305a180f32303630303231323035323933305a3011310f300d0603550403130641686e4c616230819f300d06092a864886f70d010101050003818d0030818902818100ea026802bd244414697938a78ab685223204cc216bf698619f2428e14e5b3d0de8658d0cd6807480455131a3017718bd0318d59c47edda6b41feaaddb87c8803330640ae87bdf3d521aa3c7c065cdd049d4fa2b76c6047fd3ae7cacebf953bbb1a4e39ab1cace6e5d66d30a49396ca7d3a5e83402054a43b404f7b64060468e70203010001300d06092a864886f70d010105050003818100e0fddd199b6a32462cb12b69c6e10c0fc3fe19629bf6d0d0edc2d25aacc06cd08e1397c241b52be68ba24e02ad2efab799dc919d6dc1c9303d5850dab346a4b254f5692c9a5165c74d599974d895baf88b0de1b9da9309546bf762bc420bca74e8e2dc2087f01a389a03e2916cf2504b3427facf2a1bb4add493324b51dd5192";
			boolean verificationResult = false;

			// Exactly one signer is required; zero signers or several give ERR_V3M_NOT_SIGNING
			// without any comparison.
			if (sig.length != 1) return ERR_V3M_NOT_SIGNING;

			for (int i = 0; i < sig.length; i++) {

                // toCharsString gives the certificate bytes in hex, compared as a whole against
                // the embedded expected value.
                if (sig[i].toCharsString().equals(valid))
				{
					verificationResult = true;
					break;
                }
            }

            if (!verificationResult)
            	ret = ERR_V3M_NOT_SIGNING;

        }catch (Exception e)
		{
			// Any exception, including the package not being found, is reported as
			// ERR_V3M_NOT_FOUND.
			ret = ERR_V3M_NOT_FOUND;
		}

		return ret;
	}
}
