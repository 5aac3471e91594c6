/*
 * Collects the device attributes that policies are matched against: Android release, model, a
 * coarse architecture label, a fixed library version string and a phone-number field. Architecture
 * and phone number are captured once in the constructor; the others are read on each call.
 */
package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;
import android.os.Build;

public class BypassDeviceInfo {
    private String arch;
    private String phoneNumber;
    private Context applicationContext;

    public BypassDeviceInfo(Context applicationContext){
        this.applicationContext = applicationContext;
        this.arch = getDeviceArch();
        this.phoneNumber = getDevicePhoneNumber();
    }

    /**
     * Yields "32", "64", "x86" or "NA". From Lollipop on, only the first and most preferred ABI is
     * used, so an arm64-v8a device reports "64" even if it also lists armeabi-v7a.
     */
    private String getDeviceArch(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            String arch = "NA";
            switch(Build.SUPPORTED_ABIS[0]){
                case "armeabi":
                case "armeabi-v7a":
                    arch = "32";
                    break;
                case "arm64-v8a":
                    arch = "64";
                    break;
                case "x86":
                case "x86_64":
                    arch = "x86";
                    break;
            }
            return arch;
        }else{
            String arch = "NA";
            // Before Lollipop only armv7l and aarch64 are recognized, so every other value, x86
            // included, reports "NA".
            switch(System.getProperty("os.arch")){
                case "armv7l":
                    arch = "32";
                    break;
                case "aarch64":
                    arch = "64";
                    break;
                default:
                    arch = "NA";
                    break;
            }
            return arch;
        }

    }

    /**
     * Always the literal string "NULL", not a null reference.
     */
    private String getDevicePhoneNumber(){
        return "NULL";
    }

    public String getAndVer(){
        // android version
        return Build.VERSION.RELEASE;
    }

    public String getArch(){
        return this.arch;
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }
	
	public  String getLibVer() {
        return "3.4.2";
    }

    public String getPhoneNumber(){
        return this.phoneNumber;
    }

}
