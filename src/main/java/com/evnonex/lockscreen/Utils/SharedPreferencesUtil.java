package com.evnonex.lockscreen.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the screen-lock settings in the "LOCKSCREEN" preferences, the file that
 * CheckLock, MainActivity and AppLockUtils read back. init must be called before any other member.
 */
public class SharedPreferencesUtil {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
