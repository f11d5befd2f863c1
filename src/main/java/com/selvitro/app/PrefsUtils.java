/*
 * Static helpers that store, test and read string values in one private preferences file named
 * selvitro, looked up again from the given context on each call. Writes use apply, so they reach
 * disk in the background, and a read right after a write already sees the new value.
 */
package com.selvitro.app;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("selvitro", Context.MODE_PRIVATE);
    }

    public static void saveVariableIntoPrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean checkExistVariableFromPrefs(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static String getVariableFromPrefs(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }
}
