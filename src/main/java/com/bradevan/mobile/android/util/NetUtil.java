/*
 * Static helpers for IPv4 conversions and Android device queries. The conversions move addresses
 * between dotted strings, ints, byte arrays and InetAddress. The device queries read the app
 * version from PackageManager and the active connection type from ConnectivityManager. The class
 * keeps no state. normalizeIp shows how the helpers chain: an int passes through intToInetAddress
 * and intToIpString to a dotted string, then back through ipToInt. Several methods catch failures
 * and return null, 0 or an empty string instead of throwing.
 */
package com.bradevan.mobile.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Network 처리 util
 */
public final class NetUtil
{
    /**
     * int 값의 바이트 순서를 뒤집는다.
     */
    public static int swapEndian(int value)
    {
        // Each byte moves to its mirror position and is masked, which also clears the sign bits
        // that >> shifts in; for example, 0x11223344 becomes 0x44332211.
        int a, b, c, d;
        a = value << 24 & 0xff000000;
        b = value << 8 & 0x00ff0000;
        c = value >> 8 & 0x0000ff00;
        d = value >> 24 & 0x000000ff;
        return a | b | c | d;
    }

    /**
     * 문자열을 정수로 변환.
     */
    public static int ipToInt(String ip)
    {
        int nIp = 0;
        for (String s : ip.split(Pattern.quote(".")))
        {
            nIp = (nIp << 8) | Integer.parseInt(s);
        }

        return nIp;
    }

    /**
     * App Version
     */
    public static String getAppVersion(Context ctx)
    {
        try
        {
            String packageName = ctx.getPackageName();
            // Reads the versionName of this app's own package; a NameNotFoundException gives null.
            return ctx.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * 프로세스 이름에 해당하는 어플리케이션의 버전을 리턴한다.
     */
    public static String getPackageVersion(final Context context, final String processName)
    {
        Throwable t = null;

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(processName, PackageManager.GET_SIGNATURES);

            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException)
        {
            t = nameNotFoundException.fillInStackTrace();
        }
        catch (Exception exception)
        {
            t = exception.fillInStackTrace();
        }

        // Any failure, including an unknown package name, is logged under the ShUtil tag with its
        // stack trace, and the method returns null.
        Log.e("ShUtil", "get version error", t);

        return null;
    }

    /**
     * UTF-8 인코딩 기준 로그 문자열 최대 길이 지정
     * 크기를 벗어나는 부분은 잘라낸다.
     */
    public static String truncateUtf8(String str, int maxLength)
    {
        if (str == null)
        {
            return "";
        }

        // Length is counted in bytes of the platform default charset, not in chars. Over the
        // limit, the encoded bytes go to ByteUtil.truncate and are decoded again with the same
        // charset. A null input returns an empty string.
        if (str.getBytes().length > maxLength)
        {
            return new String(ByteUtil.truncate(str.getBytes(), maxLength));
        }

        return str;
    }

    private static void showAlert(Activity defaultButton, String title, String message)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(defaultButton);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // Pressing OK sets the activity's result to RESULT_OK; the listener does not
                // finish the activity.
                defaultButton.setResult(Activity.RESULT_OK);
            }
        });

        builder.create();
        builder.show();
    }

    private static void setWrapContent(View v)
    {
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * IP address를 int값으로 변환
     */
    public static int parseIpAddress(String strIP)
    {
        if (strIP == null)
        {
            return 0;
        }

        try
        {
            String[] ports = strIP.trim().split("\\.");
            if (ports.length != 4)
            {
                return 0;
            }
            // 자리수 잘못될 때 에러처리해야함.

            int addr = ((byte) Integer.parseInt(ports[0].trim()) << 24) + (Integer.parseInt(ports[1].trim()) << 16)
                    + (Integer.parseInt(ports[2].trim()) << 8) + (Integer.parseInt(ports[3].trim()));

            return addr;
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * ip address를 string 표기로 변환
     */
    public static String intToIp(int ipaddr)
    {
        try
        {
            // Sort of a big-endian ordering
            byte[] ip = new byte[4];
            // Octets are taken high byte first, so 0xC0A80001 prints as 192.168.0.1. Masking with
            // & 0xff turns the signed bytes back into 0 to 255.
            ip[0] = (byte) ((ipaddr & 0xFF000000) >> 24);
            ip[1] = (byte) ((ipaddr & 0x00FF0000) >> 16);
            ip[2] = (byte) ((ipaddr & 0x0000FF00) >> 8);
            ip[3] = (byte) ((ipaddr & 0x000000FF));

            return String.format("%d.%d.%d.%d", ip[0] & 0xff, ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff);
        }
        catch (Exception e)
        {
            Throwable t = e.fillInStackTrace();
            Log.e("ShUtil", "Ip convert error", t);
        }
        return "";
    }

    /**
     * 현재 네트워크 구분 값을 얻는다.
     *
     * @return NONE, WIFI, MOBILE
     */
    public static String getNetworkType(Context ctx)
    {
        String sNetType = "NONE";

        ConnectivityManager connMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the active network's type name as NetworkInfo reports it. NONE is returned when
        // there is no active network or the name is null.
        NetworkInfo ni = connMgr.getActiveNetworkInfo();

        if (ni != null)
        {
            sNetType = ni.getTypeName();

            if (sNetType == null)
            {
                sNetType = "NONE";
            }
        }
        return sNetType;
    }

    /**
     * ip address를 표준화
     */
    public static int normalizeIp(int ipaddr)
    {
        String ipStr = intToIpString(ipaddr);
        ipStr = ipStr.replaceAll("[^0-9.]", "");
        return ipToInt(ipStr);
    }

    /**
     * 문자열 IP -> Byte 8Byte 변환
     */
    public static byte[] ipToBytes(String str)
    {
        byte[] ret = new byte[8]; // 8Byte

        // 문자열 '.' 기준으로 나누기
        if (str != null)
        {
            String[] ips = str.split("\\.");

            int j = 0;
            for (int i = 0; i < ips.length; i++)
            {
                ret[j] = (byte) ((Integer.parseInt(ips[i]) >> 8) & 0xff); // Integer.parseInt(ips[i])는 255 초과값 반환
                ret[j + 1] = (byte) ((Integer.parseInt(ips[i])) & 0xff);

                j = j + 2;
            }
        }

        return ret;
    }

    /**
     * 문자열의 앞 16바이트를 잘라 문자열로 반환한다.
     */
    public static String toBytes16(String mdn)
    {
        try
        {
            byte[] b = new byte[16];
            // Copies exactly the first 16 default-charset bytes. A shorter or null mdn makes the
            // copy throw; the catch prints the trace and returns an empty string.
            System.arraycopy(mdn.getBytes(), 0, b, 0, 16);

            return new String(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    // IP Address <-> int 변환 static method
    // ========================================================

    /**
     * convert int to InetAddress
     */
    private static InetAddress intToInetAddress(int ip)
    {
        byte[] bytes = new byte[4];
        // Low byte first, so 0x0100A8C0 gives 192.168.0.1.
        bytes[0] = (byte) (0xff & ip);
        bytes[1] = (byte) ((0xff00 & ip) >> 8);
        bytes[2] = (byte) ((0xff0000 & ip) >> 16);
        bytes[3] = (byte) ((0xff000000 & ip) >> 24);

        try
        {
            return InetAddress.getByAddress(bytes);
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * convert int to ip string
     */
    private static String intToIpString(int ip)
    {
        // The regex keeps only digits and dots, which removes the slash that InetAddress.toString
        // puts before the address.
        return intToInetAddress(ip).toString().replaceAll("[^0-9.]", "");
    }

    // ========================================================

    /**
     * 멀티바이트 문자열에서 OTHER_LETTER 종류의 문자를 '_'로 치환한다.
     */
    public static String replaceSpecialChars(String s)
    {
        if (s == null)
        {
            return null;
        }

        // If the byte count equals the char count, each char encodes to one byte in the default
        // charset, and the string is returned unchanged.
        if (s.getBytes().length == s.toCharArray().length)
        {
            return s;
        }

        char[] chars = s.toCharArray();

        StringBuilder builder = new StringBuilder();
        for (char ch : chars)
        {
            // OTHER_LETTER covers scripts such as Hangul and CJK ideographs, so "ab한" becomes
            // "ab_". Latin letters, digits and punctuation are kept.
            if (Character.getType(ch) == Character.OTHER_LETTER)
            {
                ch = '_';
            }
            builder.append(ch);
        }

        return builder.toString();
    }
}
