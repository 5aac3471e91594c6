/*
 * Decides whether a device should be bypassed by walking a list of policies. For each policy, the
 * device's Android and library versions must fall inside that policy's "min:max" ranges and its
 * architecture must appear in the policy's list. The first policy that matches all three settles
 * the outcome with a random draw against its percentage. An exception while comparing versions
 * skips that policy, and when no policy matches the result is false.
 */
package kr.co.zalvevik.eversafe.bypass;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.zalvevik.eversafe.log.EversafeLog;

/**
 * Class to Check Version
 */

public class BypassVersionChecker
{
    private static final String TAG = "BypassVersionChecker";

    /**
     * Scales percentage to a fraction and compares it with a uniform draw in [0,1). For example,
     * 30 becomes 0.3, so only draws below 0.3 (about 30% of calls) return true. A value of 0 or
     * less never returns true, and 100 or more always does.
     */
    private boolean applyPercentage(int percentage)
    {
        double percentageDouble = (double) percentage / 100;
        EversafeLog.d(TAG, "percentage: " + percentageDouble);

        SecureRandom random = new SecureRandom();
        double randomGenNum = random.nextDouble();
        EversafeLog.d(TAG, "randomGenNum: " + randomGenNum);

        if(randomGenNum < percentageDouble)
        {
            EversafeLog.d(TAG, "Bypass TRUE by percentage");
            return true;
        }
        else
        {
            EversafeLog.d(TAG, "Bypass FALSE by percentage");
            return false;
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated integer tokens from left to right, but only up
     * to the shorter token count. Extra trailing tokens are ignored, so "10.1" against "10" gives
     * 0, while "9.0" against "10" gives -1 because 9 < 10. A non-numeric token makes
     * Integer.parseInt throw NumberFormatException, which check catches.
     */
    private int compare(String deviceVer, String policyVer)
    {
        EversafeLog.d(TAG, "DeviceVer: " + deviceVer + " / PolicyVer: " + policyVer);

        // A policy bound of "*" matches any device version.
        if(policyVer.equals("*"))
        {
            return 0;
        }

        String[] deviceVerTokens = deviceVer.split("\\.");
        String[] policyVerTokens = policyVer.split("\\.");

        int minLen = Math.min(deviceVerTokens.length, policyVerTokens.length);

        for(int index=0; index < minLen; index++)
        {
            int deviceVerInt = Integer.parseInt(deviceVerTokens[index]);
            int policyVerInt = Integer.parseInt(policyVerTokens[index]);

            if(deviceVerInt < policyVerInt)
            {
                return -1;
            }
            if(deviceVerInt > policyVerInt)
            {
                return 1;
            }
        }
        return 0;
    }

    private boolean compareArch(String deviceArch, String[] policyArch)
    {
        EversafeLog.d(TAG, "DeviceArch: " + deviceArch + " / PolicyArch: " + Arrays.toString(policyArch));

        // Uses an exact, case-sensitive string match against each listed architecture; an empty
        // list never matches.
        for(int index=0; index < policyArch.length; index++)
        {
            if(policyArch[index].equals(deviceArch))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the device version is neither below min nor above max. For example, device
     * "11" with policy "8:*" compares "11" to "8" as 1 (not below) and to "*" as 0, so it is true.
     */
    private boolean compareVersion(String deviceVer, String policyVer)
    {
        EversafeLog.d(TAG, "DeviceVer: " + deviceVer + " / PolicyVer: " + policyVer);

        String[] policyVerTokens = policyVer.split(":");

        // Policy must be a "min:max" range
        if(policyVerTokens == null || policyVerTokens.length != 2)
        {
            return false;
        }

        int min = compare(deviceVer, policyVerTokens[0]);
        int max = compare(deviceVer, policyVerTokens[1]);

        if(min < 0)
        {
            return false;
        }
        if(max > 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Bypass Version Check
     * @param deviceInfo : Device info
     * @param policyList : Policies for Android Version, EverSafe Library Version, And Architecture
     * @return true : need Bypass, false: normal
     */
    public boolean check(BypassDeviceInfo deviceInfo, ArrayList<BypassPolicy> policyList)
    {
        int policySize = policyList.size();
        int index=0;

        for(index=0; index < policySize; index++)
        {
            boolean andVerRes = false;
            boolean libVerRes = false;
            boolean archRes = false;

            // Only the version comparisons sit inside the try, so a malformed version in one
            // policy skips just that policy instead of aborting the whole check.
            try
            {
                andVerRes = compareVersion(deviceInfo.getAndVer(), policyList.get(index).getAndVer());
                libVerRes = compareVersion(deviceInfo.getLibVer(), policyList.get(index).getLibVer());
            }
            catch(Exception e)
            {
                continue;
            }

            archRes = compareArch(deviceInfo.getArch(), policyList.get(index).getArch());

            if(andVerRes && libVerRes && archRes)
            {
                EversafeLog.d(TAG, "Bypass TRUE by policy");
                // The first fully matching policy is final: its percentage draw is returned even
                // when false, and later policies are not tried.
                return applyPercentage(policyList.get(index).getPercentage());
            }
        }

        EversafeLog.d(TAG, "Bypass FALSE by policy");
        return false;
    }
}
