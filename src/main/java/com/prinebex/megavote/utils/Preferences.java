package com.prinebex.megavote.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. A value keeps the type it was stored
 * with (String, Integer, Long or Boolean), chosen by the value or by the default it is read with.
 */
public class Preferences {
    private static final String PREFS_NAME = "megavote_prefs";

    private static SharedPreferences mPrefs = null;

    public static void init(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Object getValue(String key, Object defValue) {
        if (defValue instanceof Integer) {
            return mPrefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return mPrefs.getLong(key, (Long) defValue);
        } else if (defValue instanceof Boolean) {
            return mPrefs.getBoolean(key, (Boolean) defValue);
        }
        return mPrefs.getString(key, (String) defValue);
    }

    public static void setValue(String key, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
