/*
 * Loads the stored policy list and lets BypassVersionChecker judge it against this device's
 * information. Any failure to read or parse the policy file, including a missing file, returns
 * false.
 */
package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.log.EversafeLog;

public class BypassChecker {
    private static final String TAG = BypassChecker.class.getSimpleName();

    public boolean BypassCheck(Context context, BypassDeviceInfo bypassDeviceInfo){
        ArrayList<BypassPolicy> policies;
        BypassVersionChecker bypassVersionChecker = new BypassVersionChecker();
        BypassPolicyParser bypassPolicyParser = new BypassPolicyParser();

        policies= bypassPolicyParser.parsePolicy(context);

        // An empty policy list is not null, so it is still passed to the checker.
        if(policies != null) {
            return bypassVersionChecker.check(bypassDeviceInfo, policies);
        }

        EversafeLog.d(TAG, "File does not exist || IOException || JSONException");
        return false;
    }

}
