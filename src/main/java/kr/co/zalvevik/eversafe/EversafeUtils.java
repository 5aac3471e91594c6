/*
 * Produces six-digit time-based one-time codes by running HMAC-SHA1 over 30-second steps. It also
 * resolves the installed APK path and computes a policy bitmask from stored shared data or from
 * local flags. create(Date) turns a time into a step number for create(long), and vertify compares
 * a supplied code with the code for the current step.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zalvevik.eversafe.config.EversafeAdditionalMap;

class EversafeUtils {
    private static final byte[] SECRET_KEY = "<HMAC_SECRET_KEY>".getBytes();
    public static final long DISTANCE = 30000L;
    private static final String ALGORITHM = "HmacSHA1";

    /**
     * Writes the step as an 8-byte big-endian message. The low 4 bits of the last of the 20 SHA-1
     * bytes give an offset of 0 to 15, so the four bytes read always stay inside the hash. The
     * sign bit is masked off and the value is reduced modulo 1000000.
     */
    private static final long create(long now) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] msg = new byte[8];
        int i = msg.length;

        while(i-- > 0) {
            msg[i] = (byte) now;
            now >>>= 8;
        }

        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(SECRET_KEY, ALGORITHM));
        byte[] hash = mac.doFinal(msg);
        int offset = hash[19] & 15;
        long truncatedHash = 0L;

        for(int j = 0; j < 4; ++j) {
            truncatedHash <<= 8;
            truncatedHash |= hash[offset + j] & 255;
        }

        truncatedHash &= 2147483647L;
        truncatedHash %= 1000000L;
        return truncatedHash;
    }

    public static final String create(Date time) throws InvalidKeyException, NoSuchAlgorithmException {
        long timestamp = time.getTime() / DISTANCE;
        // Pads to six digits, e.g. 4821 becomes "004821".
        return String.format("%06d", new Object[]{Long.valueOf(create(timestamp))});
    }

    static String getAPKPath(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.sourceDir;
    }

    /**
     * Each enabled flag ORs its bits into the mask; e.g. ADB plus proxy gives 64 | 1024 = 1088,
     * and OS forgery alone gives 15.
     */
    private static int getLocalPolicy(EversafeAdditionalMap eversafeAdditionalMap) {
        int policy = 0;
        if(eversafeAdditionalMap.getADB()) {
            policy |= 64;
        }

        if(eversafeAdditionalMap.getDebug()) {
            policy |= 128;
        }

        if(eversafeAdditionalMap.getOSForgery()) {
            policy |= 1;
            policy |= 2;
            policy |= 4;
            policy |= 8;
        }

        if(eversafeAdditionalMap.getProxy()) {
            policy |= 1024;
        }

        if(eversafeAdditionalMap.isEmulate()) {
            policy |= 2048;
            policy |= 4096;
        }

        if(eversafeAdditionalMap.isRemoteInst()) {
            policy |= 8192;
        }

        if(eversafeAdditionalMap.isRemoteRun()) {
            policy |= 16384;
        }

        return policy;
    }

    private static int getPolicy(String policy){
        return Integer.parseInt(policy);
    }

    /**
     * A stored policy string takes precedence over the local flags; a non-numeric stored value
     * makes Integer.parseInt throw NumberFormatException.
     */
    static final int getPolicy(EversafeContext eversafeContext) {
        String policy = eversafeContext.getSharedDataString("policy");
        return policy == null ? getLocalPolicy(eversafeContext.getEversafeAdditionalMap()):getPolicy(policy);
    }

    /**
     * Matches only the code for the current 30-second step, so a code from the previous step
     * fails.
     */
    protected static final boolean vertify(String varification) throws InvalidKeyException, NoSuchAlgorithmException {
        return create(new Date()).equals(varification);
    }
}
