/*
 * Reads device identifiers, screen size, system settings and package facts, and starts other apps
 * or system screens, all through static methods that take a Context and keep no state between
 * calls. The telephony getters turn a null value or a thrown failure into an empty string. The
 * settings readers choose Settings.Secure, Settings.System or Settings.Global by API level and
 * treat any nonzero value as true. The launch helpers look up a package's launcher activity
 * through PackageManager and start it as an explicit component, or fall back to viewing a market
 * URL. isGMSRunning falls back on checkPlayServices, which can show a dialog and so needs an
 * Activity context when the error is recoverable.
 */
package com.cyritro.smart.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyritro.smart.common.R;
import com.cyritro.smart.common.device.DeviceUidUtil;

/**
 * 시스템 정보를 처리해주는 유틸리티 클래스입니다.
 *  
 */
@SuppressLint("NewApi")
public final class SystemUtil {
	
	/**
	 * 구글 플레이 스토어 서비스 체크
	 */
	public static boolean checkPlayServices(Context context) {
	    // Any status other than SUCCESS makes the method return false, after telling the user
	    // either through the library's error dialog or through a toast.
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    if(status != ConnectionResult.SUCCESS) {
	        if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
	        	// The context is cast to Activity only on this recoverable branch, so an
	        	// application or service context throws ClassCastException here; 9000 is the
	        	// request code handed to the dialog.
	        	Dialog errDlg = GooglePlayServicesUtil.getErrorDialog(status, (Activity)context, 9000);
	        	errDlg.show();
	        }
	        else {
	        	Toast.makeText(context, "Google Play Service is not supported", Toast.LENGTH_LONG).show();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * 애플리케이션 버전을 반환합니다.
	 * 
	 * @param context 컨텍스트
	 * @return 애플리케이션 버전
	 */
	public static String getApplicationVersion(Context context) {
		// If the lookup throws, the empty string is returned; otherwise versionName is returned as
		// it is.
		String version = "";
		PackageInfo packageInfo;

		try {
			// Flag 0 asks for no extra package details, since only versionName is read.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 문자열을 UTF-8 기준 Base64 값으로 반환
	 * 
	 * @param data
	 * @return
	 */
	public static String getBase64Value(String data) {
		String result = "";
		
		try {
			// getBytes("UTF-8") declares UnsupportedEncodingException, and a null data throws
			// NullPointerException; both land in the catch and leave the result empty.
			result = Base64.encodeBytes(data.getBytes("UTF-8"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * 화면 높이 반환
	 * 
	 * @param context
	 * @return
	 */
	public static int getDisplayHeight(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// A null default display yields 0 instead of throwing further down.
		if (display == null) {
			return 0;
		}

		// getSize picks the call that suits the running API level; y is the height in pixels.
		return getSize(display).y;
	}

	/**
	 * 화면 너비 반환
	 * 
	 * @param context
	 * @return
	 */
	public static int getDisplayWidth(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display == null) {
			return 0;
		}

		// x is the width in pixels, taken from the same Point that getDisplayHeight reads y from.
		return getSize(display).x;
	}
	
	/**
	 * IMEI 정보 반환
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		String result;
		TelephonyManager telMan;

		try {
			telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException or any other failure, as well as a null id, yields an empty
			// string, so callers never receive null from this method.
			result = telMan.getDeviceId();
			
			if(result == null) {
				result = "";
			}
		}
		catch(Exception e) {
			result = "";
		}
		
		return result;
	}

	/**
	 * IMSI 반환
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMSI(Context context) {
		String result;
		TelephonyManager telMan;

		try {
			telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Follows the same null-or-failure-to-empty rule as getIMEI, so callers can compare
			// the result without a null check.
			result = telMan.getSubscriberId();
			
			if(result == null) {
				result = "";
			}
		} catch(Exception e) {
			result = "";
		}

		return result;
	}
	
	/**
	 * USIM의 전화번호정보(사전) 파라미터
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		String result;
		TelephonyManager telMan;

		// Unlike the other telephony getters, this one has no try block, so a failure here
		// propagates to the caller; only a null number becomes an empty string.
		telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		result = telMan.getLine1Number();

		if(result == null) {
			result = "";
		}

		return result;
	}
	
	/**
	 * PrevUniqueId 반환
	 * @param context
	 * @return
	 */
	public static String getPrevUniqueId(Context context) {
		String result;
		TelephonyManager tm;
		
		result = null;
		
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The "" + prefix turns a null id into the text "null" before encoding, so a
			// successful call always gives two encoded parts joined by a hyphen; any exception
			// leaves the result null rather than empty.
			result = Base64.encodeBytes(("" + tm.getDeviceId()).getBytes("UTF-8")) + "-"
					+ Base64.encodeBytes(("" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes("UTF-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * SIM 시리얼번호 반환
	 * 
	 * @param context
	 * @return
	 */
	public static String getSimSerial(Context context) {
		String result;
		TelephonyManager telMan;

		try {
			telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telMan.getSimSerialNumber();
			
			if(result == null) {
				result = "";
			}
		}
		catch(Exception e) {
			result = "";
		}
		
		return result;
	}
	
	private static Point getSize(Display display) {
		Point point = new Point();

		// API 13 added Display.getSize; older releases fill the same Point from getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(point);
		} else {
			point.set(display.getWidth(), display.getHeight());
		}

		return point;
	}

	/**
	 * GUID 문구를 반환합니다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getUniqueIdFromAndroidIdAndDeviceId(Context context) {
		return DeviceUidUtil.getDeviceUid(context);
	}

	/**
	 * WiFi MAC 주소를 반환합니다. 항상 null을 반환합니다.
	 * 
	 * @param context
	 * @return null
	 */
	public static String getWifiMacAddress(Context context) {
		return null;
	}
	
	/**
	 * ADB(USB 디버깅모드) 사용 여부를 반환합니다.
	 * 
	 * @param context 컨텐스트
	 * @return Boolean형 사용 여부는[true:사용할때, false:사용하지 않을때]
	 */
	@SuppressLint("InlinedApi")
	public static boolean isADBEnabled(Context context) {
		int adbSetting;

		// ADB_ENABLED is read from Settings.Secure below API 17 and from Settings.Global from 17
		// on; the default 0 makes a missing setting read as disabled.
		if(android.os.Build.VERSION.SDK_INT < 17) {
			adbSetting = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		}
		else {
			adbSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		}

		return adbSetting != 0;
	}

	/**
	 * 모든 Activity 개발자 모드 사용 유무를 반환합니다.
	 * 
	 * @param context
	 * @return Boolean형 사용 여부는[true:사용할때, false:사용하지 않을때]
	 */
	@SuppressLint("InlinedApi")
	public static boolean isAlwaysFinishActivities(Context context) {
		int adbSetting;

		if (android.os.Build.VERSION.SDK_INT < 17) {
			// Below API 17 this flag is read from Settings.System, unlike ADB_ENABLED, which is
			// read from Settings.Secure.
			adbSetting = Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		} else {
			adbSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}

		return adbSetting != 0;
	}

	/**
	 * 어플리케이션 설치 여부 확인
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isApplicationInstalled(Context context, String packageName) {
		Intent checkExcuteFlag;
		boolean result;
		
		// A launcher intent limited to the package tests for a launchable activity, so an
		// installed package with no launcher entry counts as not installed; isPackageInstalled
		// checks package presence instead.
		checkExcuteFlag = new Intent(Intent.ACTION_MAIN);
		checkExcuteFlag.addCategory(Intent.CATEGORY_LAUNCHER);
		checkExcuteFlag.setPackage(packageName);

		result = context.getPackageManager().resolveActivity(checkExcuteFlag, 0) != null;
		
		return result;
	}
	
	/**
	 * 구글 플레이 서비스 실행 여부 확인
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGMSRunning(Context context) {
		ActivityManager manager;
		
		manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// A running process named exactly com.google.android.gms counts as running; otherwise the
		// availability check decides, and it may show a dialog or a toast.
		for (ActivityManager.RunningAppProcessInfo service : manager.getRunningAppProcesses()) {
			if(service.processName.equals("com.google.android.gms")) {
				return true;
			}
		}

		return checkPlayServices(context);
	}

	/**
	 * 비마켓앱 설치 설정값을 반환합니다.
	 * 
	 * @param context 컨텐스트
	 * @return Boolean형 설정값은[true:설치 허용, false:설치 금지]
	 */
	@SuppressLint("InlinedApi")
	public static boolean isInstallNonMarketApps(Context context) {
		int isInstall = 0;

		// Three ranges apply: below 17 reads Secure, 17 to 25 reads Global, and 26 and up returns
		// false without reading any setting.
		if (android.os.Build.VERSION.SDK_INT < 17) {
			isInstall = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		} else if(android.os.Build.VERSION.SDK_INT < 26) {
			isInstall = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
		} else {
			// API 26 이상에서는 설정값을 읽지 않고 설치 금지로 처리
			isInstall = 0;
		}

		return isInstall != 0;
	}
	
	/**
	 * 구글 마켓을 통해 설치 여부 확인
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalledFromGooglePlay(Context context, String packageName) {
		// The installer name is compared with the Play Store package; a null installer gives false
		// because equals is called on the constant.
		String script = context.getPackageManager().getInstallerPackageName(packageName);
		if ("com.android.vending".equals(script))
		{
		    return true;
		}		
		return false;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	       // trim drops surrounding whitespace from the name; an absent package reaches the catch
	       // and gives false, while a null packageName throws NullPointerException, which is not
	       // caught.
	       if (pm.getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA) != null) {
	           installed =true;
	       }
	    } catch (PackageManager.NameNotFoundException e) {
	       installed =false;
	    }
	    return installed;
	}
	
	/**
	 * 태블릿 디바이스 여부를 반환제공합니다.
	 * 
	 * @param context 컨텐스트
	 * @return Boolean형 설정값은[true:태블릿 단말, false:폰 단말]
	 */
	public static boolean isTablet(Context context) {
		// The value comes from a boolean resource, so resource qualifiers, not code, decide which
		// devices count as tablets.
		return context.getResources().getBoolean(R.bool.is_tablet);
	}
	
	/**
	 * 어플리케이션 실행
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void startApplication(Context context, String packageName) {
		Intent resovleIntent;
		ResolveInfo resolveInfo;
		ComponentName cn;

		resovleIntent = new Intent(Intent.ACTION_MAIN);
		resovleIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resovleIntent.setPackage(packageName);

		// Resolution finds the package's launcher activity, whose class name then builds an
		// explicit component.
		resolveInfo = context.getPackageManager().resolveActivity(resovleIntent, 0);
		if(resolveInfo == null) {
			// With no launcher activity there is nothing to start, so ActivityNotFoundException is
			// thrown before startActivity is reached.
			throw new ActivityNotFoundException();
		}
		
		cn = new ComponentName(packageName, resolveInfo.activityInfo.name);
		Intent startLaonPassIntent = new Intent(Intent.ACTION_MAIN);
		startLaonPassIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startLaonPassIntent.setComponent(cn);
		// NEW_TASK lets a non-Activity context start the app; CLEAR_TOP and RESET_TASK_IF_NEEDED
		// bring an existing task of that app forward to its launcher screen rather than stacking
		// another copy.
		startLaonPassIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(startLaonPassIntent);
	}

	/**
	 * URL로 구글 플레이 이동
	 * 
	 * @param context
	 * @param url
	 */
	public static void startApplicationInstallGooglePlay(Context context, String url) {
		Intent intent;

		// The system picks an activity able to view the URL, and startActivity throws
		// ActivityNotFoundException if none can.
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 어플리케이션 실행 or 구글 플레이 이동
	 * 
	 * @param context
	 * @param packageName
	 * @param url
	 */
	public static void startApplicationOrLinkGooglePlay(Context context, String packageName, String url) {
		Intent intent, checkExcuteFlag;
		ResolveInfo resolveInfo;
		ComponentName cn;
		int flag;

		checkExcuteFlag = new Intent(Intent.ACTION_MAIN);
		checkExcuteFlag.addCategory(Intent.CATEGORY_LAUNCHER);
		checkExcuteFlag.setPackage(packageName);

		resolveInfo = context.getPackageManager().resolveActivity(checkExcuteFlag, 0);

		// The lookup is the same as in startApplication, but a missing launcher falls back to
		// viewing the URL instead of throwing; only the launch branch adds RESET_TASK_IF_NEEDED.
		if(resolveInfo != null) {
			cn = new ComponentName(packageName, resolveInfo.activityInfo.name);

			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(cn);
			
			flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		}

		intent.setFlags(flag);
		context.startActivity(intent);
	}

	/**
	 * 애플리케이션 설정 화면을 실행합니다.
	 * 
	 * @param context 컨텐스트
	 */
	public static void startApplicationSettings(Context context) {
		Intent applicationSettingsIntent;

		// NEW_TASK is required when the context is not an Activity, such as an application
		// context.
		applicationSettingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		applicationSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(applicationSettingsIntent);
	}

	/**
	 * 개발자모드 실행
	 * 
	 * @param context
	 */
	public static void startDevelopmentSettings(Context context) {
		Intent developmentSettingsIntent;
		// NEW_TASK is set for the same reason as in startApplicationSettings: the caller may not
		// be an Activity.
		developmentSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		developmentSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(developmentSettingsIntent);
	}
	
	/**
	 * 구글 플레이에서 프로그램 설치
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void startInstallGooglePlay(Context context, String packageName) {
		startApplicationInstallGooglePlay(context, "market://details?id=" + packageName);
	}
	
	/**
	 * security설정 실행
	 * 
	 * @param context
	 */
	public static void startSecuritySettings(Context context) {
		Intent developmentSettingsIntent;
		developmentSettingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		developmentSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(developmentSettingsIntent);
	}
	
	/**
	 * 보안 설정-알 수 없는 소스 실행
	 * 
	 * @param context
	 */
	public static void startUnknownSourcesSetting(Context context) {
		// GINGERBREAD_MR1 is API 10, so API 11 and above open the security screen, and earlier
		// releases open the application settings screen.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			startSecuritySettings(context);
		} else {
			startApplicationSettings(context);
		}
	}
}
