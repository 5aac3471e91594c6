/*
 * Android service that exposes device-information calls through a bound II3GService stub. Each
 * stub call either builds a fresh DeviceInfoCollector2 on the stored context or delegates to the
 * shared DeviceInfoMgr, and identifiers are encrypted with CryptoUtil. Exceptions are logged and
 * turned into a null or 0 result. Collection and WAS server settings must be passed through their
 * setters before runI3GMobile or runi3GGetEXData, which work through DeviceInfoMgr. onBindo lets
 * an in-process caller obtain the stub with its own context without binding.
 */
package com.bradevan.mobile.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.bradevan.mobile.android.app.II3GService;
import com.bradevan.mobile.android.info.DeviceIdStore;
import com.bradevan.mobile.android.info.DeviceInfo2;
import com.bradevan.mobile.android.info.DeviceInfoCollector2;
import com.bradevan.mobile.android.info.DeviceInfoMgr;
import com.bradevan.mobile.android.util.CryptoUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class I3GService extends Service
{
	Context			context;
	int				runCount		= 0;
	int				runStatus		= 0;
	private DeviceInfoMgr	deviceInfo;
	JSONObject externalParams = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding succeeds only when the intent action is exactly the II3GService class name. Any
		// other intent gets null, and the bind fails.
		if (II3GService.class.getName().equals(intent.getAction()))
		{
			return binder;
		}

		return null;
	}

	/**
	 * Sets the context and creates the manager only on the first call. Later calls keep the first
	 * context.
	 */
	public IBinder onBindo(Context onBindo)
	{
		if (deviceInfo == null)
		{
			context = onBindo;
			deviceInfo = new DeviceInfoMgr();
		}

		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = this;

		// Skipped when onBindo has already created the manager, so settings passed through that
		// instance survive.
		if (deviceInfo == null)
		{
			deviceInfo = new DeviceInfoMgr();
		}
	}

	@Override
	public void onDestroy()
	{
		// Stub calls that use deviceInfo after this point fail. Most of them catch the exception
		// and return null or 0.
		deviceInfo = null;

		super.stopSelf();
		super.onDestroy();
		Log.i("I3GService", "on destroy");
	}

	/**
	 * Each method here that catches an exception logs it and returns null, or 0 from runI3GMobile,
	 * so callers must treat null as a failure.
	 */
	private II3GService.Stub binder = new II3GService.Stub()
	{

		@Override
		public final String getMAC()
		{
			String result = "";

			try
			{

				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				// An empty IMEI returns an empty string instead of being encrypted.
				if (deviceInfoCollector.networkInfo.getImei().equals(""))
					return "";

				result = CryptoUtil.encrypt(deviceInfoCollector.networkInfo.getImei());

				new StringBuilder("getMAC................[").append(result).append("]");
			}
			catch (Exception e)
			{
				Log.e("I3GService", "getMAC error", e.fillInStackTrace());

				return null;
			}

			return result;
		}

		@Override
		public final String getMACHDD()
		{
			String result = "";

			try
			{

				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				// Encrypts the IMEI and the wrapped HDD info joined by "$". For example, IMEI "A"
				// and wrapped value "B" encrypt "A$B".
				result = CryptoUtil.encrypt(new StringBuilder().append(deviceInfoCollector.networkInfo.getImei()).append("$").append(DeviceInfo2.wrapValue(deviceInfoCollector.phoneInfo.getHddInfo())).toString());

				new StringBuilder("getMACHDD................[").append(result).append("]");
			}
			catch (Exception e)
			{
				Log.e("I3GService", "getMACHDD error", e.fillInStackTrace());

				return null;
			}

			return result;
		}

		@Override
		public final String getI3GAndVersion()
		{
			try
			{
				return deviceInfo.getVersion();
			}
			catch (Exception e)
			{
				Log.e("I3GService", "Version string get error", e.fillInStackTrace());
			}

			return null;
		}

		// Mode 11 gives the encrypted IMEI, or an empty string when there is none. Mode 21 gives
		// the encrypted IMEI joined by "$" to the wrapped getValue result. Modes 23 and 24 return
		// an empty string. Any other mode encrypts a bracketed string built from 400, r, the trace
		// key and the stored device id.
		@Override
		public final String getMDUInfo(int stringCode, int r, int mode)
		{
			String result = "";

			try
			{
				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				String errorCode = "";
				new StringBuilder().append(mode);
				new StringBuilder().append(deviceInfoCollector.phoneInfo.getHddInfo());
				switch (mode)
				{
					case 11:
						if (deviceInfoCollector.networkInfo.getImei().equals(""))
							return "";

						errorCode = deviceInfoCollector.networkInfo.getImei();
						result = CryptoUtil.encrypt(errorCode);
						break;
					case 21:
						errorCode = deviceInfoCollector.getValue(context, mode);

						errorCode = new StringBuilder().append(deviceInfoCollector.networkInfo.getImei()).append("$").append(DeviceInfo2.wrapValue(errorCode)).toString();
						result = CryptoUtil.encrypt(errorCode);
						break;
					case 23:
						break;
					case 24:
						break;
					default:
						new DeviceIdStore();

						// Example: r = 5 gives "[400:5:" + trace key + ":" + device id + "]"
						// before encryption.
						errorCode = "[400:" + r + ":" + deviceInfoCollector.networkInfo.traceKey.getKey() + ":" + DeviceIdStore.getDeviceId(context) + "]";

						result = CryptoUtil.encrypt(errorCode);
						break;
				}
			}
			catch (Exception e)
			{
				Log.e("I3GService", "getMDUInfo error", e.fillInStackTrace());

				return null;
			}

			return result;
		}

		@Override
		public final String getItem1()
		{
			String item1 = "";
			try {
				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				item1 = deviceInfoCollector.getMacAddress();
			} catch (Exception e) {
				Log.e("I3GService", "getItem1 error", e.fillInStackTrace());
				return null;
			}
			return item1;
		}

		@Override
		public final String getItem2(int customerCode)
		{
			String item2 = "";
			try {
				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				// customerCode is passed to getValue as the same argument that getMDUInfo fills
				// with its mode.
				item2 = deviceInfoCollector.getValue(context, customerCode);
			} catch (Exception e) {
				Log.e("I3GService", "getItem2 error", e.fillInStackTrace());
				return null;
			}
			return item2;
		}

		@Override
		public final String getMACNormalString()
		{
			String macNormalString = "";
			try {
				DeviceInfoCollector2 deviceInfoCollector = new DeviceInfoCollector2(context);
				macNormalString = deviceInfoCollector.getMacAddress();
			} catch (Exception e) {
				Log.e("I3GService", "getMACNormalString error", e.fillInStackTrace());
				return null;
			}
			return macNormalString;
		}

		@Override
		public final void setCollServerInfo(String collectorUrl, int collTimeout, int whiteMode)
		{
			try
			{
				deviceInfo.setCollectionInfo(collectorUrl, collTimeout, whiteMode);
			}
			catch (Exception e)
			{
				Log.e("I3GService", "coll server info setting error", e.fillInStackTrace());
			}
		}

		@Override
		public final void setWasServerInfo(String wasUrl, int wasTimeout, String PortalUrl)
		{
			try
			{
				deviceInfo.setWasInfo(wasUrl, wasTimeout, PortalUrl);
			}
			catch (Exception e)
			{
				Log.e("I3GService", "coll WAS info setting error", e.fillInStackTrace());
			}
		}

		@Override
		public final String getProtocolString(int deviceKeyType, String deviceKey, String userAgent, String pluginInfo, String jsessionId, String jsonString)
		{
			try
			{
				return deviceInfo.generateProtocol(context, deviceKeyType, deviceKey, userAgent, pluginInfo, jsessionId, jsonString);
			}
			catch (Exception e)
			{
				Log.e("I3GService", "protocol string get error", e.fillInStackTrace());
			}

			return null;
		}

		@Override
		public final Map runi3GGetEXData(boolean collect)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			// There is no try block here, so exceptions from sendAndCollect reach the caller. The
			// map starts empty, so any entries returned come from sendAndCollect.
			deviceInfo.sendAndCollect(context, map, collect);

			return map;
		}

		// Counts runs in the service's runCount field and records a failure in runStatus.
		// onPreExecute zeroes the count, and onPostExecute clears the status.
		final class RunMobileTask extends AsyncTask<Object, Object, Object>
		{

			private RunMobileTask()
			{

			}

			/**
			 * Because onPreExecute resets runCount to 0, a single execution returns 1. A failed
			 * send sets runStatus to 1 until onPostExecute resets it.
			 */
			private Integer runMobile()
			{
				runCount++;

				try
				{
					deviceInfo.send(context);
				}
				catch (Exception e)
				{

					runStatus = 1;

					Log.e("I3GService", "Run error.", e.fillInStackTrace());
				}

				return runCount;
			}

			private void doNothing()
			{

			}

			private void resetStatus()
			{

				runStatus = 0;
			}

			@Override
			protected final Object doInBackground(Object... params)
			{

				return runMobile();
			}

			@Override
			protected final void onPostExecute(Object result)
			{

				resetStatus();
			}

			@Override
			protected final void onPreExecute()
			{

				runCount = 0;
			}

			@Override
			protected final void onProgressUpdate(Object... values)
			{

			}

		}

		@Override
		public final int runI3GMobile()
		{
			int keyStore = 0;

			// Externally set JSON parameters are copied onto the manager before each send. When
			// none are set, any earlier extraParams stay in place.
			if (externalParams != null)
			{
				deviceInfo.extraParams = externalParams;
			}

			try
			{
				// Runs on the calling thread and returns the send result, or 0 if send throws.
				keyStore = deviceInfo.send(context);
			}
			catch (Exception e)
			{
				Log.e("I3GService", "Run error.", e.fillInStackTrace());
			}

			return keyStore;
		}

		@Override
		public final String getInfoString()
		{
			try
			{
				// Returns the protocol value the manager currently holds. It returns null if that
				// value is unset or if deviceInfo was cleared by onDestroy.
				return deviceInfo.protocol;
			}
			catch (Exception e)
			{
				Log.e("I3GService", "info string get error.", e.fillInStackTrace());
			}

			return null;
		}
	};

	/**
	 * Takes effect only the next time runI3GMobile runs.
	 */
	public void setExternalParams(JSONObject externalParams)
	{
		this.externalParams = externalParams;
	}

}
