/*
 * Wraps one named, app-private SharedPreferences file, with setters that save through apply() and
 * getters that fall back to null or false.
 */
package com.privevan.dr.Function;

import android.content.Context;
import android.content.SharedPreferences;

/*********************
 * One SharedPreferences file, by name
 ******************/

public class PrefManager {
    private final SharedPreferences pref;

    public PrefManager(Context context, String name) {
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        // apply() updates memory at once and writes to disk later, so reads right after see the
        // new value.
        pref.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return pref.getString(key, null);
    }

    public void setBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false, like a stored false; getContainKey tells them apart.
        return pref.getBoolean(key, false);
    }

    public void setInteger(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public void setFloat(String key, float value) {
        pref.edit().putFloat(key, value).apply();
    }

    public boolean getContainKey(String key) {
        return pref.contains(key);
    }

    public void clearSession() {
        pref.edit().clear().apply();
    }
}
