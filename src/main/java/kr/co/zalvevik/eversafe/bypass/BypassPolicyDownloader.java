/*
 * Fetches the policy from the server on a background thread and saves it to files/bypass/policy,
 * where BypassPolicyParser reads it. doInBackground runs the download and packs the inputs plus
 * the success flag into a BypassBundle. onPostExecute then delivers that bundle to the callback on
 * the main thread. After an OK response, a broadcast carries the status code to receivers of the
 * app's log action.
 */
package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kr.co.zalvevik.eversafe.log.EversafeLog;

public class BypassPolicyDownloader extends AsyncTask<Void, Void, BypassBundle> {

    private static final String TAG = BypassPolicyDownloader.class.getSimpleName();
    /**
     * Must be non-null by the time the task finishes, because onPostExecute calls it without a
     * check.
     */
    public BypassPolicyDownloaderResponse bpdr = null;

    public interface BypassPolicyDownloaderResponse {void processFinish(BypassBundle result);}

    private Context applicationContext;
    private String baseUrl = null;
    private String appId = null;
    private Map<String, Object> additionalInfo = null;
    /**
     * In milliseconds, applied to both connecting and reading.
     */
    private int timeout;

    public BypassPolicyDownloader(Context applicationContext, String baseUrl, String appId, Map<String, Object> additionalInfo, int timeout, BypassPolicyDownloaderResponse bpdr){
        this.applicationContext = applicationContext;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.additionalInfo = additionalInfo;
        this.timeout = timeout;
        this.bpdr = bpdr;
    }

    @Override
    protected BypassBundle doInBackground(Void... voids) {
        boolean result;
        result = this.policyDownloader(applicationContext, baseUrl, timeout);
        EversafeLog.d(TAG, "download result: " + result);
        BypassBundle bypassBundle = new BypassBundle(baseUrl, appId, additionalInfo, result);
        return bypassBundle;
    }

    @Override
    protected void onPostExecute(BypassBundle bypassBundle) {
        super.onPostExecute(bypassBundle);
        bpdr.processFinish(bypassBundle);
    }

    /**
     * Returns true only after an HTTP 200 response has been fully copied to the policy file. Any
     * other status returns false and leaves an existing file untouched.
     */
    public boolean policyDownloader(Context context, String baseUrl, int timeout) {
        // policyPath = <App Data Path>/bypass/policy

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // mkdir creates only this one level; the files directory itself comes from the context.
        File file = new File(context.getFilesDir() + "/bypass");

        if (file.exists() == false) {
            file.mkdir();
        }

        File aFile = new File(context.getFilesDir() + "/bypass/policy");
        String policyUrl = baseUrl + "/mode/a";

        Intent intent = new Intent();

        try {
            URL url = new URL(policyUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.connect();

            int resCode = con.getResponseCode();

            EversafeLog.d(TAG,"Result Code: " + resCode);

            // Checked before the file is touched, so a failed request cannot remove the last
            // stored policy.
            if (resCode != HttpURLConnection.HTTP_OK)
                return false;

            if(aFile.exists() == true) {
                EversafeLog.d(TAG, "policy file exists!");
                // The old policy is removed only once the response is known to be OK; the output
                // stream below creates the file again.
                aFile.delete();
                EversafeLog.d(TAG, "policy file deleted");
            }


            EversafeLog.d(TAG, "confirm policy file existence: " + aFile.exists());
            // The action is the package name plus a fixed suffix, so only receivers filtering on
            // that exact string get it. hashCode is always 0 for these messages.
            intent.setAction(context.getPackageName()+"/"+"EversafeHttpClientLog");
            intent.putExtra("type", "bypass");
            intent.putExtra("hashCode", 0);
            intent.putExtra("bypassSender",BypassPolicyDownloader.class.getSimpleName());
            intent.putExtra("bypassMsg", "BypassCheck res code: " + resCode);
            context.sendBroadcast(intent);


            fileOutputStream = new FileOutputStream(aFile);
            inputStream = con.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // read returns -1 at end of stream, which ends the loop, and each write copies only
            // the bytes actually read.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }

            fileOutputStream.close();
            inputStream.close();
            return true;

        }catch (MalformedURLException err){
            EversafeLog.d(TAG, err.getLocalizedMessage());
            return false;
        }catch (IOException err){
            EversafeLog.d(TAG, err.getLocalizedMessage());
            return false;
        }
    }
}
