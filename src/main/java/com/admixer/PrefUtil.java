/*
 * Reads and writes string and int values in a private preferences file kept apart from the app's
 * default preferences.
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the library's own preferences file.
 */
public class PrefUtil {
    static final String PREF_NAME = "admixer_pref";

    static SharedPreferences getPref(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getStrValue(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static void setStrValue(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        getPref(context).edit().putString(key, value).apply();
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return getPref(context).getInt(key, defValue);
    }

    public static void setIntValue(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).apply();
    }
}
