/*
 * Background task that calls runi3GGetEXData(true) and getInfoString on each bound II3GService and
 * merges every returned map into one. On the UI thread, the merged map becomes a DeviceResult,
 * including sDeviceInfo. That result goes to the public delegate field, which must be set before
 * execute.
 */
package com.bradevan.mobile.android;

import android.os.AsyncTask;

import com.bradevan.mobile.android.app.II3GService;
import com.bradevan.mobile.android.info.DeviceResult;

import java.util.HashMap;

public class I3GGetExAsyncTask extends AsyncTask<II3GService, String, HashMap<String, String>> {
    public I3GAsyncResponse delegate = null;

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
    protected HashMap<String, String> doInBackground(II3GService... ii3GService) {
        return collectExData(ii3GService);
    }

    /**
     * Later services overwrite same-named keys from earlier ones. An exception, including a remote
     * one, stops the loop and returns what was merged so far, possibly an empty map.
     */
    private static HashMap<String, String> collectExData(II3GService... ii3GService) {
        HashMap<String, String> result = new HashMap<>();
        try
        {
            for (int i = 0; i < ii3GService.length; i++)
            {
                result.putAll(ii3GService[i].runi3GGetEXData(true));
                result.put("sDeviceInfo", ii3GService[i].getInfoString());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> map) {
        super.onPostExecute(map);

        // natIP, sProtocolString and result come only from the service maps, and any key they lack
        // becomes null in the DeviceResult.
        if (delegate != null)
        {
            DeviceResult dr = new DeviceResult();
            dr.setNatip(map.get("natIP"));
            dr.setResultStr(map.get("sProtocolString"));
            dr.setResult(map.get("result"));
            dr.setsDeviceInfo(map.get("sDeviceInfo"));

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
            dr.setsDeviceInfo(map.get("sDeviceInfo"));

            delegate.i3GProcessFinish(dr);
        }
    }
}
