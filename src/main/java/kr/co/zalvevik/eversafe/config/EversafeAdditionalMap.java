/*
 * Reads SDK options from a map the caller supplies, and each getter names one key and its default.
 * Values are turned into text with toString and then parsed, so a Boolean and the string "true"
 * read the same, and an absent key always yields the default. The map is held by reference, not
 * copied, so changes the caller makes later are seen by later reads.
 */
package kr.co.zalvevik.eversafe.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The options given to EversafeHelper.initialize, read by key with a default for each. A value may
 * be given as its own type or as text ("true", "5000").
 */
public class EversafeAdditionalMap {

    /**
     * Shared with whoever passed it in; nothing here writes to it.
     */
    private final Map<String, Object> map;

    public EversafeAdditionalMap() {
        this(new HashMap<String, Object>());
    }

    public EversafeAdditionalMap(Map<String, Object> map) {
        this.map = map;
    }

    private boolean bool(String key, boolean defaultValue) {
        Object value = map.get(key);
        // Boolean.parseBoolean is true only for "true" in any case, so "yes", "1" or "on" read as
        // false even where the default is true; only a missing key gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private int integer(String key, int defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Text is trimmed first, so " 5000 " gives 5000; a Double 5000.0 becomes "5000.0" and,
            // like "abc" or a value past the int range, fails to parse and falls back to the
            // default.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private String string(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getLocalLang() {
        String lang = string("localLang");
        // Only a missing key falls back to "ko"; any stored value is returned unchanged.
        return lang == null ? "ko" : lang;
    }

    public boolean getExitApp() {
        return bool("exitApp", true);
    }

    public int getConnectTimeout() {
        return integer("connectTimeout", 10000);
    }

    public int getReadTimeout() {
        return integer("readTimeout", 10000);
    }

    public String getVersionName() {
        return string("versionName");
    }

    public String getVersionCode() {
        return string("versionCode");
    }

    public int getBackgroundMaintenanceSec() {
        return integer("backgroundMaintenanceSec", 600);
    }

    public boolean getAutoLaunch() {
        return bool("autoLaunch", false);
    }

    public boolean getAutoStart() {
        return bool("autoStart", true);
    }

    public boolean isEsNoti() {
        return bool("esNoti", false);
    }

    public boolean getPhoneNum() {
        return bool("phoneNum", false);
    }

    public boolean getBlkdg() {
        return bool("blkdg", false);
    }

    public boolean getModulePath() {
        return bool("modulePath", false);
    }

    public boolean getDebug() {
        return bool("debug", true);
    }

    public boolean getOSForgery() {
        return bool("osForgery", true);
    }

    public boolean getADB() {
        return bool("adb", true);
    }

    public boolean getProxy() {
        return bool("proxy", true);
    }

    public boolean isEmulate() {
        return bool("emulate", true);
    }

    public boolean isPaused() {
        return bool("paused", false);
    }

    public boolean isRemoteInst() {
        return bool("remoteInst", true);
    }

    public boolean isRemoteRun() {
        return bool("remoteRun", true);
    }

    public boolean getAddTokenInfo() {
        return bool("addTokenInfo", true);
    }

    public boolean getOTPTime() {
        return bool("OTPTime", false);
    }
}
