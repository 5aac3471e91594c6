/*
 * Background task that calls runI3GMobile on each bound II3GService in turn. It reports the last
 * return value, as the result string of a DeviceResult, to the public delegate on the UI thread.
 */
package com.bradevan.mobile.android;

import android.os.AsyncTask;

import com.bradevan.mobile.android.app.II3GService;
import com.bradevan.mobile.android.info.DeviceResult;

public class I3GServiceCallAsyncTask extends AsyncTask<II3GService, String, Integer> {
    public I3GAsyncResponse delegate = null;

    public boolean isEx = false;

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
    protected Integer doInBackground(II3GService... ii3GService) {
        return runServices(ii3GService);
    }

    /**
     * Returns -1 for an empty array, or if any call throws, even after earlier services succeeded.
     * Otherwise it returns the last service's value; for example, returns of 0 then 3 report 3.
     */
    private static Integer runServices(II3GService... ii3GService) {
        int result = -1;
        int lastResult = -1;
        try
        {
            for (int i = 0; i < ii3GService.length; i++)
            {
                lastResult = ii3GService[i].runI3GMobile();
            }
            // Only report a result once every service has run
            result = lastResult;
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (delegate != null)
        {
            DeviceResult dr = new DeviceResult();

            // -1 here means a failure or no services. Any other value is what the last
            // runI3GMobile call returned.
            dr.setResult(String.valueOf(result));

            delegate.i3GProcessFinish(dr);
        }
    }

    private void notifyResult(Integer result)
    {
        super.onPostExecute(result);

        if (delegate != null)
        {
            DeviceResult dr = new DeviceResult();
            dr.setResult(String.valueOf(result));

            delegate.i3GProcessFinish(dr);
        }
    }
}
