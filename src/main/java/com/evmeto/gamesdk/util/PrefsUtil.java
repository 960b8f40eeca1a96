/*
 * Keeps every SDK setting in one private SharedPreferences file. Reads return an empty string or
 * false when a key is absent. Every write goes through commit, so the value is stored before the
 * put method returns.
 */
package com.evmeto.gamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK自己的SharedPreferences
 */
public class PrefsUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("evmeto_gamesdk", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // An absent key and a key cleared to "" both return "", so callers such as SdkLog.refresh
        // cannot tell them apart.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
