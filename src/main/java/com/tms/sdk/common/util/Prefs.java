/*
 * Wraps one SharedPreferences file named 'pref_tms' with typed getters that never throw and
 * setters that commit each write at once. A single Editor is created in the constructor and reused
 * by every put. Getters return fixed defaults (false, -1, -1, '') when a key is missing or holds
 * another type.
 */
package com.tms.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.tms.sdk.ITMSConsts;

public class Prefs implements ITMSConsts {
    private SharedPreferences prefs;
    private Editor edit;

    public Prefs(final Context context) {
        // MODE_MULTI_PROCESS makes the file reload from disk at this call if another process wrote
        // it, so a new Prefs sees those changes.
        prefs = context.getSharedPreferences("pref_tms", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        edit = prefs.edit();
    }

    public Boolean getBoolean(final String key) {
        boolean value = false;
        try {
            value = prefs.getBoolean(key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int getInt(final String key) {
        int value = -1;
        try {
            // Returns -1 both for a missing key and for a stored -1, so callers cannot tell them
            // apart. A key of another type throws a ClassCastException, which is caught.
            value = prefs.getInt(key, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public Long getLong(final String key) {
        long value = -1;
        try {
            value = prefs.getLong(key, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getString(final String key) {
        String value = "";
        try {
            value = prefs.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void putBoolean(final String key, final boolean value) {
        try {
            edit.putBoolean(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit runs even if the put threw, and it writes synchronously on the calling thread.
        edit.commit();
    }

    public void putInt(final String key, final int value) {
        try {
            edit.putInt(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        edit.commit();
    }

    public void putLong(final String key, final long value) {
        try {
            edit.putLong(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        edit.commit();
    }

    public void putString(final String key, final String value) {
        try {
            edit.putString(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        edit.commit();
    }
}
