/*
 * Keeps boolean flags in one private preferences file of the app, which is looked up on each call.
 * put uses apply, so reads see the new value at once while the disk write happens later.
 */
package common.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.base.AppHolder;

public class PreferenceUtils {
    private static final String PREFS_FILE = "app_prefs";

    private static SharedPreferences prefs() {
        return AppHolder.getApp().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
