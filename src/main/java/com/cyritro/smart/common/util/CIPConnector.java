/*
 * Reports page or service access to the CIP endpoint given at construction. request derives a
 * short service id from a page path and remembers it in mLastServiceId. It then hands the values
 * to an AsyncTask that POSTs to mCIPUrl, with device, app and call data carried as request
 * headers. The inner DeviceInformation supplies the device headers by reading system services
 * through the outer mContext, and it caches model and carrier per instance. makePageURLForCIP is a
 * separate static helper that builds a page URL in the same query format.
 */
package com.cyritro.smart.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class CIPConnector {

	private Context mContext;
	private String mLastServiceId;
	private String mCIPUrl;

	/**
	 * <b>CIPConnector를 만듭니다.</b><br>
	 * @param context parameter(안드로이드 컨텍스트)<br>
	 * @param cipUrl CIP선 URL<br>
	 */
	public CIPConnector(Context context, String cipUrl) {
		mContext = context;
		mCIPUrl = cipUrl;
	}
	
	/**
	 * <b>URL 생성</b><br>
	 * @param startingURI 시작 주소 입니다.<br>
	 * @param pageURI 접근 서비스 URL 입니다.<br>
	 * @param paramURI 서비스 요청시 사용자가 전달하는 파라메터가 있으면 추가해 주세요.<br>
	 * 
	 * @return String 아래 포맷의 문자열로 반환합니다.<br>
	 *  {startingURI}?withyou={pageURI}&__ID={paramURI}<br>
	 */
	public static String makePageURLForCIP(String startingURI, String pageURI, String paramURI){
		// No URL encoding is applied: startingURI "s", pageURI "p" and paramURI "7" give
		// "s?withyou=p&__ID=7", while a null or empty paramURI gives just "s?withyou=p".
		String onlyPageURL =  startingURI +"?withyou="+pageURI;
		
		if(!TextUtils.isEmpty(paramURI)){
			onlyPageURL = onlyPageURL + "&" + "__ID=" + paramURI;
		}
		return onlyPageURL;
	}
	
	public void request(){
		// Does nothing until a four-argument request has run; after that it sends empty app,
		// service and user values with success false, not the remembered id.
		if(mLastServiceId != null){
			request("","","",false);
		}
	}
	/**
	 * <b>CIP선 전송 메소드</b><br>
	 * @param appId 앱/WEB의 APPID 입니다.<br>
	 * @param service 서비스ID 입니다.<br>
	 * @param userInfo 사용자의 정보입니다.<br>
	 * @param isSuccess 해당 접근이 성공적이었는지 여부를 전달해 주세요.<br>
	 */
	public void request(String appId, String service, String userInfo, boolean isSuccess){
		String serviceId;
		try {
			// A path such as "/sec/menu/main.jsp" splits on "/" to its last segment "main.jsp" and
			// becomes "main". A value without ".jsp" is used unchanged, and a null service throws
			// here and ends up as an empty id.
			if(service.contains(".jsp")){
				String[] arrSectionAndService = service.split("/");//상대경로 및 절대경로를 처리하기 위해
				serviceId = arrSectionAndService[arrSectionAndService.length-1].replace(".jsp", "");
			}else{
				serviceId = service;
			}
		} catch (Exception e) {
			serviceId="";
			e.printStackTrace();
		}
		mLastServiceId = serviceId;
		
		// Arguments reach doInBackground in execute order, so args[0] to args[3] are appId,
		// serviceId, userInfo and "true" or "false"; the network work runs off the calling thread.
		new AsyncTask<String, Void, Void>(){
			@Override
			protected Void doInBackground(String... args) {

				HttpURLConnection conn = null;
				OutputStream out = null;
				OutputStreamWriter outw = null;
				BufferedWriter writer = null;
				try {

					DeviceInformation deviceInfo = new DeviceInformation(); 

					URL connectURL = new URL(mCIPUrl);
					conn = (HttpURLConnection) connectURL.openConnection();

					conn.setRequestMethod("POST");
					// Zero selects the default chunk length, so the body is streamed without a
					// declared size; connect and read each time out after ten seconds.
					conn.setChunkedStreamingMode(0);
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					conn.addRequestProperty("Content-Type", "text/plain");
					conn.addRequestProperty("DEVICE", deviceInfo.getDeviceModel());
					conn.addRequestProperty("OS", "Android");
					conn.addRequestProperty("DEVICE_ID", 
							SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
					conn.addRequestProperty("OS_VERSION", deviceInfo.getOsVersion());
					conn.addRequestProperty("CARRIER", deviceInfo.getCarrier());
					conn.addRequestProperty("NETWORK_TYPE", deviceInfo.getNetworkType());
					conn.addRequestProperty("APP_VERSION", 
							mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode + "");
					conn.addRequestProperty("APP_IDENTIFIER", mContext.getPackageName());
					conn.addRequestProperty("Accept-Language", 
							deviceInfo.getLanguage());	

					//ALOPEX 요구 헤더들....
					conn.setRequestProperty("CONTENTS_VERSION", "100");
					conn.setRequestProperty("APP_ID", args[0]);
					conn.setRequestProperty("SERVICE", args[1]);
					conn.setRequestProperty("USER_ID", args[2]);
					conn.setRequestProperty("SUCCESS", args[3]);
					// screen_id repeats args[2], the userInfo value, not the service id.
					conn.setRequestProperty("screen_id", args[2]);

					if (conn.getResponseCode() == 200) {

					} else {
						String testString = "{\"hello\":\"I Love CIP\"}";	

						out = conn.getOutputStream();
						outw = new OutputStreamWriter(out, "UTF-8");
						writer = new BufferedWriter(outw);

						writer.write(testString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Writers are closed outermost first, then the connection is released; an
					// exception while closing is printed and skips the remaining cleanup steps.
					try {
						if(writer != null){
							writer.close();
						}
						if(outw != null){
							outw.close();
						}
						if(out != null){
							out.close();
						}

						if(conn != null){
							conn.disconnect();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}.execute(appId, serviceId, userInfo, Boolean.valueOf(isSuccess).toString());
	}

	public class DeviceInformation {

		private String mDeviceId = null;
		private String mDeviceModel = null;
		private String mCarrier = null;

		public float getAlopexVersion() {
			return 2.0f;
		}

		public String getDeviceModel() {
			if (mDeviceModel == null) {
				mDeviceModel = android.os.Build.MODEL;
			}
			return mDeviceModel;
		}

		public String getOsVersion() {
			return android.os.Build.VERSION.RELEASE;
		}

		public String getCarrier() {
			if (mCarrier == null) {
				TelephonyManager tManger = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				mCarrier = tManger.getNetworkOperatorName();
				// An empty operator name, as with no SIM, is stored as "No SimCard", so the
				// telephony service is queried only once per instance.
				mCarrier = "".equals(mCarrier) ? "No SimCard" : mCarrier;
			}

			return mCarrier;
		}

		public String getDeviceId() {
			if (mDeviceId == null) {
				mDeviceId = Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// A null or empty ANDROID_ID gives "No DeviceID" without storing that fallback in
				// mDeviceId.
				if (mDeviceId == null || "".equals(mDeviceId)) {
					return "No DeviceID";
				}
			} else {
				return mDeviceId;
			}

			return mDeviceId;
		}

		public String getNetworkType() {

			ConnectivityManager networkInfo =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Gives the active network's type name in lower case, such as "wifi" or "mobile", or
			// the literal string "null" when no network is active.
			return networkInfo.getActiveNetworkInfo()!=null?networkInfo.getActiveNetworkInfo().getTypeName() .toLowerCase():"null";
		}

		public String getLanguage() {
			// Keeps only the part of the default locale's language code that comes before any
			// underscore.
			return Locale.getDefault().getLanguage().split("_")[0];
		}

	}
}
