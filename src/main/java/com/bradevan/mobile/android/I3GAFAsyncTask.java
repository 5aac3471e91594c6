/*
 * Runs in the background over InfoReporter objects. For each one it optionally fetches the NAT IP
 * from the collection URL, stores it as that reporter's device key, takes its encrypted info and
 * sends it when SharableStorage holds a WAS URL. The last reporter's values are returned in a map.
 * onPostExecute turns that map into a DeviceResult for the delegate on the UI thread. setCollUrl,
 * setTimeout and setDelegate must be called before execute.
 */
package com.bradevan.mobile.android;

import android.os.AsyncTask;

import com.bradevan.mobile.android.logging.IpResponseFetcher;
import com.bradevan.mobile.android.info.DeviceResult;
import com.bradevan.mobile.android.info.InfoReporter;

import java.util.HashMap;

public class I3GAFAsyncTask extends AsyncTask<InfoReporter, String, HashMap<String, String>>
{
	private I3GAsyncResponse delegate = null;
	private String collUrl;
	private int timeout;
	private boolean isEx = false;
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected HashMap<String, String> doInBackground(InfoReporter... infoReporters)
	{
		return collectNatInfo(infoReporters);
	}

	/**
	 * Fills the keys result, natIP and sProtocolString. Each reporter overwrites them, so only the
	 * last one's values remain. After an exception, the map keeps whatever was written before it,
	 * starting from result "1".
	 */
	private HashMap<String, String> collectNatInfo(InfoReporter... infoReporters)
	{
		HashMap<String, String> result = new HashMap<>();
		result.put("result", "1");

		try
		{
			IpResponseFetcher ipResponseFetcher;
			String responseResult = "";
			for (int i = 0; i < infoReporters.length; i++)
			{
				if (collUrl != null)
				{
					// A timeout of 0, the field default when setTimeout is never called, becomes
					// 1000.
					ipResponseFetcher = new IpResponseFetcher(collUrl, timeout == 0 ? 1000 : timeout);
					result.put("natIP", ipResponseFetcher.fetchResponseIp());
					result.put("result", ipResponseFetcher.status);
				}
				else
				{
					result.put("natIP", "");
					result.put("result", "1");
				}

				// With no collection URL, the device key is set to an empty string.
				infoReporters[i].deviceKey = result.get("natIP");
				responseResult = infoReporters[i].getEncryptedInfo();

                if (SharableStorage.getInstance().containsKey("WASUrl")) {
                    // "0" marks a successful send and "1" a failed one. Without a WAS URL, result
                    // keeps the fetcher status or "1".
                    result.put("result", infoReporters[i].send(responseResult) ? "0" : "1");
                }
				result.put("sProtocolString", responseResult);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> map)
	{
		super.onPostExecute(map);

		// Keys that were never written, for instance after an early exception, reach the
		// DeviceResult as null.
		if (delegate != null)
		{
			DeviceResult dr = new DeviceResult();
			dr.setNatip(map.get("natIP"));
			dr.setResultStr(map.get("sProtocolString"));
			dr.setResult(map.get("result"));

			delegate.i3GProcessFinish(dr);
		}
	}

	private void notifyResult(HashMap<String, String> map)
	{
		super.onPostExecute(map);

		if (delegate != null)
		{
			DeviceResult dr = new DeviceResult();
			dr.setNatip(map.get("natIP"));
			dr.setResultStr(map.get("sProtocolString"));
			dr.setResult(map.get("result"));

			delegate.i3GProcessFinish(dr);
		}
	}
	public I3GAsyncResponse getDelegate()
	{
		return delegate;
	}
	
	public void setCollUrl(String collUrl)
	{
		this.collUrl = collUrl;
	}

	public void setDelegate(I3GAsyncResponse delegate)
	{
		this.delegate = delegate;
	}

	public void setIsEx(boolean ex) {
		isEx = ex;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
