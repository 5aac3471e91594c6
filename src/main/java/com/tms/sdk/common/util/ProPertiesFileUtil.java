/*
 * Reads keys from the asset file tms.properties, reloading it into the shared static Properties on
 * every getString call. Missing or empty values become '' or the given default.
 */
package com.tms.sdk.common.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.tms.sdk.ITMSConsts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProPertiesFileUtil implements ITMSConsts {
    private static Properties mProperty;

    public static String getString(final Context context, final String key) {
        String value = "";
        propertiesFileOpen(context);
        value = ProPertiesFileUtil.mProperty.getProperty(key);
        if (StringUtil.isEmpty(value)) {
            return "";
        }
        return value;
    }

    public static String getString(final Context context, final String key, final String def) {
        String value = "";

        propertiesFileOpen(context);
        value = ProPertiesFileUtil.mProperty.getProperty(key);
        if (StringUtil.isEmpty(value)) {
            value = def;
        }
        return value;
    }

    private static void propertiesFileOpen(final Context con) {
        try {
            AssetManager am = con.getAssets();
            // A new Properties is made before opening, so when the asset is missing the
            // IOException leaves it empty and lookups fall back to '' or def.
            mProperty = new Properties();
            InputStream is = am.open("tms.properties");
            mProperty.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
