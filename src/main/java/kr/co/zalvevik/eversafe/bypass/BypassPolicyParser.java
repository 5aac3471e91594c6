/*
 * Turns the saved policy file into BypassPolicy objects. The file must hold a JSON object with an
 * "android" array of entries (os, lib, an arch array and percent) and a top-level "rList" array
 * shared by every entry. Parsing is all or nothing: a missing key, a bad element or a non-numeric
 * percent makes parsePolicy return null rather than a partial list.
 */
package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BypassPolicyParser {

    private static final String TAG = BypassPolicyParser.class.getSimpleName();

    /**
     * Never returns null. A missing or unreadable file yields an empty string, which then fails
     * JSON parsing in parsePolicy.
     */
    private String readPolicyFile(Context context){
        String filePath = context.getFilesDir() + "/bypass/policy";
        String returnString = "";

        try {

            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));

            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();

            while (line != null) {
                // Each line is rejoined with a newline; the JSON parser treats these as
                // whitespace.
                stringBuilder.append(line).append("\n");
                line = bufferedReader.readLine();
            }

            returnString = stringBuilder.toString();
            bufferedReader.close();
            EversafeLog.d(TAG, returnString);

        }catch(FileNotFoundException fnfe){
            EversafeLog.d(TAG, fnfe.getLocalizedMessage());
            EversafeLog.d(TAG, "File Not Found!");

        }catch(IOException ioe){
            EversafeLog.d(TAG, ioe.getLocalizedMessage());

        }

        return returnString;
    }

    private String[] toStrArray(JSONArray jsonArray){
        String[] str = new String[jsonArray.length()];
        try {
            for(int i=0; i<jsonArray.length(); i++){
                EversafeLog.d(TAG, "archArray: " + jsonArray.get(i).toString());
                // Strips one double quote at either end, so an element printed as "64" with its
                // quotes becomes 64; quotes inside the value are kept.
                str[i] = jsonArray.get(i).toString().replaceAll("^\"|\"$","");
            }
        }catch(JSONException jsonException){
            EversafeLog.d(TAG,jsonException.getLocalizedMessage());
            // null tells the caller the whole array is unusable.
            return null;
        }

        return str;
    }

    public ArrayList<BypassPolicy> parsePolicy(Context context){

        ArrayList<BypassPolicy> rVal = new ArrayList<BypassPolicy>();
        String policyStr = readPolicyFile(context);

        if(policyStr == null) {
            EversafeLog.d(TAG, "policyStr is null");
            return null;
        }
        try {
            // The text is parsed once for each array, and a missing key for either one throws
            // JSONException.
            JSONArray jsonArray = new JSONObject(policyStr).getJSONArray("android");
            JSONArray rListArray = new JSONObject(policyStr).getJSONArray("rList");
            for ( int index = 0; index < jsonArray.length(); index++ ){
                String[] archArray = toStrArray(jsonArray.getJSONObject(index).getJSONArray("arch"));
                // A null arch result is rethrown as a JSONException so it takes the single failure
                // path below.
                if (archArray == null){
                    throw new JSONException("Error on parsing arch");
                }
                // percent is read as a string and then parsed as an int, so "50" and 50 both work.
                // A value such as 50.5 throws NumberFormatException, which is caught below.
                BypassPolicy bypassPolicy = new BypassPolicy(jsonArray.getJSONObject(index).getString("os"),
                                                             jsonArray.getJSONObject(index).getString("lib"),
                                                             archArray,
                                                             Integer.parseInt(jsonArray.getJSONObject(index).getString("percent")));
                // rList is converted again for each entry, so every policy gets its own array with
                // the same contents.
                String[] rListArr = toStrArray(rListArray);
                if (rListArr != null){
                    bypassPolicy.setrList(rListArr);
                }

                rVal.add(bypassPolicy);
            }
        }catch(JSONException | NumberFormatException jsonE){
            EversafeLog.d(TAG, jsonE.getLocalizedMessage());
            EversafeLog.d(TAG, "Error on json parsing");
            return null;
        }
        // An empty "android" array gives an empty list, not null.
        return rVal;
    }

}
