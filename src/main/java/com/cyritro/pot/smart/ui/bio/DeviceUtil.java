/*
 * Static device and platform helpers for the bio flow: a device identifier, a Base64 digest of an
 * installed package's signing certificates, hex encoding, screen-lock detection by API level, and
 * an authenticator support probe through PassService. getSignatureDigest builds on
 * getSignatureHashes, and isScreenLockSet dispatches to isDeviceSecured on API 23 and later or to
 * the lock-pattern and keyguard checks before that. No state is kept between calls.
 */
package com.cyritro.pot.smart.ui.bio;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.cyritro.smart.common.util.SystemUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    /**
     * On SM-N930 models the ID is a UUID built from hashes of the ANDROID_ID, the telephony device
     * ID and the SIM serial; other models defer to SystemUtil. Any exception, such as a missing
     * phone permission, is printed and an empty string is returned.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            if (Build.MODEL.indexOf("SM-N930") != -1) {		// SM-N930 경우 디바이스아이디 생성 방식 다름
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String tmDevice, tmSerial, androidId;
                // Concatenating with an empty string turns a null return into the text null, so
                // the hashCode calls below never see null.
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                // The ANDROID_ID hash forms the upper 64 bits and the combined telephony hashes
                // the lower 64; toString gives the 36-character hyphenated form.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
                deviceId = deviceUuid.toString();
            } else {
                deviceId = SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Concatenates the Base64 SHA-256 string of every signing certificate into a 1024-byte buffer,
     * keeps only the written bytes and Base64-encodes them again without padding or line breaks.
     * With one signature the inner string is 43 characters, so the result is 58 characters. More
     * than 1024 bytes of hashes overflows the buffer and throws.
     */
    public synchronized static String getSignatureDigest(Context context, String pkgName) {
        // 패키지의 서명(Signature)에 대한 SHA-256 해시 값을 base64 형식으로 가져온다.
        ByteBuffer bFirSign = ByteBuffer.allocate(1024);
        List<String> hashList = getSignatureHashes(context, pkgName);
        for(String hash : hashList) {
            bFirSign.put(hash.getBytes());
        }
        byte[] bArrFirSignOrigin = bFirSign.array();
        // array() returns the whole 1024-byte backing array, so the copy trims it to position(),
        // the count of bytes actually written.
        byte[] byteFirSing = Arrays.copyOfRange(bArrFirSignOrigin, 0, bFirSign.position());
        // Without NO_WRAP the Android encoder inserts line terminators, which the replaceAll
        // strips so the digest is a single line.
        String strFirDigest = Base64.encodeToString(byteFirSing, Base64.NO_PADDING).replaceAll("(\r\n|\n)", "");
        return strFirDigest;
    }

    /**
     * Returns lowercase hex with two digits per byte, or null for a null or empty array; for
     * example {0x0A, (byte) 0xFF} gives 0aff.
     */
    public static String bytesToHex(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        String s;

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, and the prepended zero
            // plus the last-two-characters substring pads single-digit values such as 0x0A to 0a.
            s = "0" + Integer.toHexString(bytes[i] & 0xFF);
            sb.append(s.substring(s.length() - 2));
        }
        return sb.toString();
    }

    /**
     * From API 23 KeyguardManager.isDeviceSecure answers directly; older versions fall back to two
     * legacy checks, and either one being true counts as locked.
     */
    public static boolean isScreenLockSet(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 23) {
            return isDeviceSecured(context);
        }
        else {
            return isLockPatternEnabled(context) || isKeyguardSecured(context);
        }
    }



    /**
     * initialize is called before each support query; an unsupported SDK or a SecurityException
     * both yield false instead of propagating.
     */
    public static boolean isAuthenticatorSupported(Context context, String authenticatorId) {
        PassService passService = PassService.getInstance(context);
        try {
            passService.initialize();
            return passService.isSupportedAuthenticator(authenticatorId);
        } catch (PassUnsupportedException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }





    /**
     * Android signature 를 SHA-256 로 해싱한다.
     */
    private synchronized static List<String> getSignatureHashes(Context context, String pkg) {
        List<String> list = new ArrayList<String>();
        PackageInfo pi = null;
        try {
            // An unknown package returns an empty list, which makes getSignatureDigest return an
            // empty string.
            pi = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {

            return list;
        }
        for (Signature sig : pi.signatures) {
            MessageDigest md;
            try {
                // A fresh digest per signature; if SHA-256 is unavailable that signature is
                // skipped rather than failing the whole list.
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                continue;
            }
            md.update(sig.toByteArray());

            byte[] digest = md.digest();

            // Without NO_WRAP the encoder appends a line terminator, removed by the replaceAll
            // below.
            byte[] base64 = Base64.encode(digest, Base64.NO_PADDING);

            String destStr = new String(base64).replaceAll("(\r\n|\n)", "");
            list.add(destStr);
        }
        return list;
    }

    private static boolean isLockPatternEnabled(Context context) {
        ContentResolver cr = context.getContentResolver();
        boolean result = true;
        try {
            // Only the value 1 counts as enabled, and a missing setting is treated as disabled.
            if (Settings.Secure.getInt(cr, "lock_pattern_autolock") == 1) {
                result = true;
            } else {
                result = false;
            }
        }
        catch (Settings.SettingNotFoundException e) {

            result = false;
        }
        return result;
    }

    private static boolean isKeyguardSecured(Context context) {
        KeyguardManager keyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        int sdkVersion = Build.VERSION.SDK_INT;

        // isKeyguardSecure exists only from API 16, so earlier versions report not secured.
        if (sdkVersion >= 16) {
            return keyManager.isKeyguardSecure();
        }
        else {

            return false;
        }
    }

    /**
     * Reached only through isScreenLockSet on API 23 and later, matching the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isDeviceSecured(Context context) {
        KeyguardManager keyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyManager.isDeviceSecure();
    }

}
