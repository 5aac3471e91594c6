/*
 * Static helpers that read device, app, locale, screen and network facts from Android services,
 * and build a device UUID that is stored through TMSUtil. The UUID path starts at
 * createDeviceToken or the deprecated getGlobalDeviceToken. Each one reads the stored UUID and
 * stops when it has more than one non-blank character, then checks an enable flag. It then builds
 * a value with generateUUID, getStringUUID or getStringUUIDWithOutPermission and stores it only
 * when it differs from the old one. ANDROID_ID is the main input; TelephonyManager IDs, or the
 * build model and serial, are mixed in for some API levels and ID values. Several getters catch
 * exceptions, print the trace and return a default such as '' instead of throwing.
 */
package com.tms.sdk.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("ServiceCast")
public class PhoneState {

	private static final boolean IS_NEW_UUID = true;
	private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
	
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * True while the Wi-Fi entry from ConnectivityManager is connected or still connecting.
     */
    public static boolean getWifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnectedOrConnecting();
    }

    /**
     * A device with no mobile network type gets a null NetworkInfo, which yields false instead of
     * an exception.
     */
    public static boolean get3GState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mMobile != null && mMobile.isConnectedOrConnecting();
    }

    public static String getOsVersion() {
        String osVersion = "";
        try {
            // RELEASE is a static field, so the instance adds nothing; the result is the
            // user-visible version text, or '' if the read throws.
            Build.VERSION version = new Build.VERSION();
            osVersion = version.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return osVersion;
    }

    /**
     * Returns whatever TelephonyManager.getDeviceId gives, which may be null; any exception, such
     * as a SecurityException when READ_PHONE_STATE is not granted, leaves ''.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            // versionName comes from the manifest of this app's own package; 'unknown' is used
            // only when the package manager cannot find that package.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (NameNotFoundException e) {
            appVersion = "unknown";
            e.printStackTrace();
        }
        return appVersion;
    }

    @SuppressLint("DefaultLocale")
    public static String getCountry(Context context) {
        String country = "";
        try {
            // Country of the current resource configuration locale, which is '' for a locale
            // without a country; any exception also gives ''.
            country = getSystemLocaleLegacy(context).getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return country;
    }

    public static String getLanguage(Context context) {
        String language = "";
        try {
            // Language code of the same configuration locale, e.g. 'en' or 'ko'; '' on any
            // exception.
            language = getSystemLocaleLegacy(context).getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return language;
    }

    public static boolean getTabletFlag(Context context) {
        // Masking keeps only the size bits of screenLayout. 4 is the value of
        // SCREENLAYOUT_SIZE_XLARGE, so a LARGE (3) or XLARGE layout counts as a tablet, while
        // NORMAL (2) or SMALL (1) do not.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (xlarge == true || large == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Raw pixel size of the default display as {width, height}; the Context overload below returns
     * dp instead.
     */
    public static int[] getDeviceSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int[] devSize = {display.getWidth(), display.getHeight()};
        return devSize;
    }

    /**
     * Falls back to 0 only when the app's own package is not found, so 0 marks a failed lookup.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String checkAvailableConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The choice uses isAvailable, not connection state. Wi-Fi wins whenever it is available,
        // mobile is tried next, and the fixed message is returned when neither applies.
        if (wifi.isAvailable()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // WifiInfo packs the IPv4 address into an int with the first octet in the lowest byte,
            // so e.g. 0x0101A8C0 formats as 192.168.1.1.
            String deviceIP = Formatter.formatIpAddress(info.getIpAddress());
            return deviceIP;
        } else if (mobile != null && mobile.isAvailable()) {
            return GetLocalIpAddress();
        } else {
            return "No Network Available";
        }
    }

    /**
     * Error-tolerant twin of getLocalIpAddress: a SocketException and an empty search each turn
     * into a fixed message string instead of an exception or null.
     */
    private static String GetLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                    .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address in enumeration order wins; no address family
                    // is checked, so it may be an IPv6 address.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            return "ERROR Obtaining IP";
        }
        return "No IP Available";
    }

    /**
     * Same search as GetLocalIpAddress, but a SocketException propagates to the caller and null
     * means no non-loopback address was found.
     */
    public static String getLocalIpAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                .hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    return inetAddress.getHostAddress().toString();
                }
            }
        }
        return null;
    }

    public static int[] getDeviceSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The string round trip turns the int pixel count into a float, and dividing by density
        // gives dp. For example, 1080 px at density 3.0 is 360 dp, and 1440 px at 3.5 is 411.43,
        // cast to 411 below.
        float w_dp = (((Float.parseFloat(String.valueOf(dm.widthPixels) + "")) / dm.density));
        float h_dp = (((Float.parseFloat(String.valueOf(dm.heightPixels) + "")) / dm.density));
        int width_dp = (int) w_dp;
        int height_dp = (int) h_dp;
        int[] sizeArr = {width_dp, height_dp};
        return sizeArr;
    }

    public static String checkRooting() {
        try {
            // Returns 'Y' whenever the runtime can start an 'su' process, and 'N' when exec
            // throws, such as when no such binary can be found.
            Runtime.getRuntime().exec("su");
            return "Y";
        } catch (Exception e) {
            return "N";
        }
    }

    public static boolean isAvailablePush() {
        boolean isAvail = false;
        try {
            // ECLAIR_MR1 is API 7, so this is true on any device at that level or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {		//2.1 이상
                isAvail = true;
            }
        } catch (Exception e) {

        }
        return isAvail;
    }

    public static boolean isNotificationNewStyle() {
        boolean temp = false;
        try {
            // JELLY_BEAN is API 16; true from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                temp = true;
            }
        } catch (Exception e) {

        }
        return temp;
    }

    public static void setLanguage(Context context, String langCode) {
        // The Locale is built from langCode alone, with no country, and also becomes the JVM
        // default seen by later Locale.getDefault calls.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        // A fresh Configuration carries only the new locale; updateConfiguration merges it into
        // the application resources.
        Configuration conf = new Configuration();
        setSystemLocaleLegacy(conf, locale);

        // Only below API 17 are the resources updated; on newer versions this method changes just
        // the JVM default locale.
        if (Build.VERSION.SDK_INT < 17)
            context.getApplicationContext().getResources().updateConfiguration(conf,
                    context.getResources().getDisplayMetrics());

    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocaleLegacy(Context context) {
        // Read through the deprecated locale field, which holds the primary locale of the current
        // resources configuration.
        return context.getResources().getConfiguration().locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocale(Context context) {
        return null;
    }

    private static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        // Writes the deprecated single-locale field that setLanguage then passes to
        // updateConfiguration.
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    /**
     * Returns '' when the build reports its serial as Build.UNKNOWN, otherwise the serial itself.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceSerialNumber() {
        String serialNumber = "";
        if (Build.SERIAL.equals(Build.UNKNOWN)) {
            serialNumber = "";
        } else {
            serialNumber = Build.SERIAL;
        }
        return serialNumber;
    }


    /**
     * UUID 생성하고 저장한다.
     */
    public static boolean createDeviceToken(Context context) {

        //TMS UUID 생성하고 저장한다. UUID 최초 생성 딱 1번만 수행한다
        final String strOldUUID = TMSUtil.getUUID(context);     //기존 uuid 불러옴

        // The stored UUID counts as present only when its trimmed length exceeds 1, so '' or a
        // single character lets generation go on; an existing value is never replaced here.
        if (strOldUUID.trim().length() > 1) {
            CLog.i("strOldUUID is exists, strOldUUID : " + strOldUUID);
            return false;           //uuid 재생성하지 않음. 기존 uuid가 이미 존재함.
        }

        // Y or an empty flag enables generation; any other value makes the method return false
        // without storing anything.
        String enable_SDK_UUID = TMSUtil.getEnableUUIDFlag(context);

        CLog.i(String.format("createDeviceToken enable_SDK_UUID : %s / %s", enable_SDK_UUID, "Y"));

        // 0. UUID 변경 여부
        // Y 또는 빈 값 : 변경 O, 그 외 : 변경 X
        if (enable_SDK_UUID.equals("Y") || enable_SDK_UUID.isEmpty()) {

            //Replace UUID
            final String strChangeUUID = generateUUID(context);

            // Generated values are either '' or 36 characters, so they match only when both are
            // ''; in that case nothing is stored.
            if (strOldUUID.equals(strChangeUUID)) {
                return false;
            } else {
                CLog.i("ChangeNewUUID : " + strChangeUUID);
                //uuid 새로 생성하여 저장한다.
                TMSUtil.setUUID(context, strChangeUUID);
            }
        } else {
            return false;
        }

        // true means a new UUID has just been written through TMSUtil.setUUID.
        return true;
    }


    /**
     * Builds a 36-character UUID string from ANDROID_ID, choosing the source by ID value and API
     * level. The same inputs always give the same text, which lets createDeviceToken compare it
     * with the stored one.
     */
    public static String generateUUID(Context context) {

        String strUUID = "";

        /**
         *  1. ANDROID_ID를 얻는다.
         */
        String __deviceId;

        __deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

        StringBuilder __devIdShortBuffer = new StringBuilder();
        String __aID = __deviceId;

        try
        {
            /**
             *  안드로이드 버전에 따라 UUID 생성 방법이 다르다.
             *  ANDROID_ID를 바로 사용하는 케이스와
             *  DEVICE_ID + SIM Serial + ANDROID_ID 를 사용하는 케이스가 있음
             */

            if ("9774d56d682e549c".equals(__aID))
            {
                // An ANDROID_ID equal to this fixed literal is not used on its own, so the ID
                // falls back to the TelephonyManager-based getStringUUID.
                CLog.w("Not Support Devices Create androidID");

                /**
                 * 3-1 . getStringUUID() 를 활용한다.
                 */
                return getStringUUID(context);
            }
            else
            {
                /**
                 * 2. 기존 __aID 변수에 담긴 ANDROID_ID로 UUID를 생성 한다.
                 */

                if(!isLowerVersionDevice()){
                    // 2-1. 기기 버전 별 androidID 처리
                    UUID deviceUuid = UUID.nameUUIDFromBytes(__aID.getBytes("utf8"));
                    if(deviceUuid == null) {
                        return "";
                    }
                    // From API 19 on, the name-based UUID of ANDROID_ID is used directly.
                    // UUID.toString always yields 36 characters (32 hex digits and 4 hyphens), so
                    // diff computes to 0.
                    int diff =  36 - deviceUuid.toString().length();

                    __devIdShortBuffer.append(deviceUuid.toString());
                    for(int i=0;i<diff;i++){
                        __devIdShortBuffer.append("0");
                    }
                    CLog.d("UUID by androidId : " + __devIdShortBuffer.toString());
                    strUUID = __devIdShortBuffer.toString();
                }else{
                    /**
                     * 3-1 . getStringUUID() 를 활용한다.
                     */
                    strUUID = getStringUUID(context);
                }
            }
        }
        catch (UnsupportedEncodingException __e)
        {
            __e.getStackTrace();
        }
        // Stays '' only if the UTF-8 charset lookup throws, since every other branch either
        // returns or assigns a value.
        return strUUID;
    }

    /**
     * 저장된 UUID가 없으면 UUID를 새로 생성하여 저장된 값과 비교하고,
     * 다를 경우 신규 UUID로 교체한다.
     */
    @Deprecated
    public static String getGlobalDeviceToken(Context context) {
        // Same test as createDeviceToken's early exit, but here the stored UUID is returned rather
        // than false.
        try {
            final String strOldUUID = TMSUtil.getUUID(context);
            if (strOldUUID.trim().length() > 1) {
                return strOldUUID;           //uuid 재생성하지 않음. 기존 uuid가 이미 존재함.
            }

            // 0. UUID 변경 여부
            //Y 또는 빈 값 : 변경 O, 그 외 : 변경 X
            String enable_TmsUUID = ProPertiesFileUtil.getString(context, "enable_TmsUUID").trim();
            // getString yields '' for a missing key, so a missing enable_TmsUUID entry enables
            // generation just like 'Y'.
            if (enable_TmsUUID.equals("Y") || enable_TmsUUID.isEmpty()) {
                CLog.i(String.format("%s %s", "enable_TmsUUID", "Y"));
            } else {
                // Any other flag value returns '' and leaves the stored UUID untouched.
                return "";
            }

            //Manifest.permission.READ_PHONE_STATE : Android6.0(api 23)부터 runtime permission 설정
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                // With READ_PHONE_STATE granted, the UUID mixes ANDROID_ID with the
                // TelephonyManager device ID and SIM serial.
                CLog.i("PERMISSION_GRANTED");
                //permission 허용됨(perm - IMEI 값을 사용하도록)
                final String strChangeUUID = getStringUUID(context);
                //저장된 값과 비교하여 변경된 값이 있을 경우 교체한다.
                StringBuilder tmpUUID = new StringBuilder();
                // A match leaves storage as it is; either way the freshly computed value is
                // returned.
                if (strOldUUID.equals(strChangeUUID)) {
                } else {
                    CLog.i("ChangeNewUUID : " + strChangeUUID);
                    //uuid 새로 생성하여 저장한다.
                    TMSUtil.setUUID(context, strChangeUUID);
                }
                tmpUUID.append(strChangeUUID);

                return tmpUUID.toString();

            } else {
                //permission 허용되지 않음(permission 사용하지 않고 androidID 값을 사용하도록)

                CLog.i("PERMISSION_DENIED");
                // Without the permission only ANDROID_ID, or the build model and serial, can be
                // used, so the result may be '' on newer devices.
                final String strChangeUUID = getStringUUIDWithOutPermission(context);

                //저장된 값과 비교하여 변경된 값이 있을 경우 교체한다.
                StringBuilder tmpUUID = new StringBuilder();
                if (strOldUUID.equals(strChangeUUID)) {
                } else {
                    CLog.i("ChangeNewUUID : " + strChangeUUID);
                    //uuid 새로 생성하여 저장한다.
                    TMSUtil.setUUID(context, strChangeUUID);
                }
                tmpUUID.append(strChangeUUID);
                return tmpUUID.toString();

            }

        } catch (Exception e) {
            // Any exception on the way is printed, and the caller gets ''.
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Mixes ANDROID_ID with the TelephonyManager device ID and SIM serial into one UUID. Without
     * READ_PHONE_STATE these reads may throw a SecurityException, which is not caught here.
     */
    public static String getStringUUID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial;

        // Concatenating with '' turns a null device ID or SIM serial into the text 'null', so
        // hashCode is never called on null.
        tmDevice = "" + tm.getDeviceId();

        tmSerial = "" + tm.getSimSerialNumber();

        final String androidId = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID);

        // The high 64 bits are the ANDROID_ID hash widened from int. The low 64 bits put the
        // device ID hash in the upper half and OR in the SIM serial hash, also widened from int.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        // As in generateUUID, toString already gives 36 characters, so diff is 0.
        int diff = 36 - deviceUuid.toString().length();
        StringBuilder builder = new StringBuilder();
        builder.append(deviceUuid.toString());
        for (int i = 0; i < diff; i++) {
            builder.append("0");
        }

        CLog.d("androidId : " + androidId + " tmDevice : " + tmDevice + " tmSerial : " + tmSerial);
        CLog.d("UUID by TelephonyManager : " + builder.toString());
        return builder.toString();
    }

    /**
     * Builds the UUID without any phone permission. It is name-based from ANDROID_ID, or built
     * from hashes of the build model and serial when ANDROID_ID is the fixed literal.
     */
    private static String getStringUUIDWithOutPermission(Context context) {

        String __deviceId;
        { /* 1. ANDROID_ID를 얻는다. */
            __deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }

        UUID deviceUuid = null;
        StringBuilder UUIDbuilder = new StringBuilder();
        String __aID = __deviceId;

        try {
            /**
             *  ANDROID_ID를 바로 사용하는 케이스와
             *  DeviceName + SerialNumber + ANDROID_ID 를 사용하는 케이스가 있음
             */

            if ("9774d56d682e549c".equals(__aID)) {
                CLog.w("Not Support Devices Create androidID");
                // Up to API 24 (N) the model plus serial path is used; newer devices with this
                // ANDROID_ID get ''.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    // 1. DeviceName
                    String tmpDeviceName = "" + PhoneState.getDeviceName();
                    // 2. DeviceSerialNumber
                    String tmpSerialNumber = "" + PhoneState.getDeviceSerialNumber();

                    // a is the hash of the fixed literal itself, so it is the same on every device
                    // taking this path and only l tells them apart.
                    long a = __aID.hashCode(),
                            b = (long) tmpSerialNumber.hashCode() << 32;
                    /**
                     * 3. SerialNumber hashCode(상위 32비트)와 DeviceName hashCode를 64비트로 결합.
                     */
                    long l = tmpDeviceName.hashCode() | b;
                    /**
                     * 4. ANDROID_ID hashCode + 결합된 long 값으로 UUID 산출
                     */
                    deviceUuid = new UUID(a, l);
                } else {
                    // Android 7.1 이상은 UUID 산출 불가
                    CLog.e("Not Support Devices Create UUID");
                    return "";
                }
            } else { /** 2. 기존 __aID 변수에 담긴 ANDROID_ID로 UUID를 생성 한다. */
                // nameUUIDFromBytes makes an MD5-based version 3 UUID, so the same ANDROID_ID
                // always maps to the same value.
                deviceUuid = UUID.nameUUIDFromBytes(__aID.getBytes("utf8"));
            }

            if (deviceUuid == null) {
                return "";
            }

            int diff = 36 - deviceUuid.toString().length();
            UUIDbuilder.append(deviceUuid.toString());
            for (int i = 0; i < diff; i++) {
                UUIDbuilder.append("0");
            }

        } catch (UnsupportedEncodingException __e) {
            __e.getStackTrace();
        }
        // Returns '' when an encoding exception cut the build short before anything was appended.
        return UUIDbuilder.toString();
    }

    /**
     * KITKAT is API 19; below it, generateUUID skips the name-based path and uses getStringUUID.
     */
    private static boolean isLowerVersionDevice() {
        //버전확인 : 4.4(19) 미만일 경우 true 리턴
        CLog.i("BuildVersionSdk = " + Build.VERSION.SDK_INT);

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        CLog.e("onRequestPermissionsResult()");
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }
}
