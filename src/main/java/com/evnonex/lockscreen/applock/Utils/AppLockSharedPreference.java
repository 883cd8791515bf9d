package com.evnonex.lockscreen.applock.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.evnonex.lockscreen.applock.Data.AppLockConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The type App lock shared preference.
 * <p>
 * This class used for storing application locked status passwrod etc etc.
 */
public class AppLockSharedPreference {
    /**
     * Single lazily created instance; creation is not synchronized, so first use is expected on
     * one thread.
     */
    private static AppLockSharedPreference instance;
    private final String LOCK_PREFERENCE = "lockStatusPref";
    private final String LAST_APP_AT_SCREEN_OFF = "lastAppOnScreenOff";
    /**
     * Key for a JSON array of package names in the MyPreferences file, read by getLastPrefLocked.
     */
    private String LAST_PREFERENCE_KEY = "locked_app";


    private AppLockSharedPreference() {

    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static AppLockSharedPreference getInstance() {
        if (instance == null) {
            instance = new AppLockSharedPreference();
        }
        return instance;
    }

    /**
     * Is last pref present boolean.
     * check whether last preference is present or not
     *
     * @param context the context
     * @return the boolean
     */
    public boolean isLastPrefPresent(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppLockConstants.MyPREFERENCES,
                Context.MODE_PRIVATE);
        if (settings.contains(LAST_PREFERENCE_KEY)) {
            return true;
        } else
            return false;
    }

    /**
     * Gets last pref locked.
     *
     * @param context the context
     * @return the last pref locked
     */
    public Set<String> getLastPrefLocked(Context context) {
        // Stays null when the key is absent, so callers must check for null rather than an empty
        // set.
        Set<String> listLastPref = null;
        SharedPreferences settings = context.getSharedPreferences(AppLockConstants.MyPREFERENCES,
                Context.MODE_PRIVATE);
        if (settings.contains(LAST_PREFERENCE_KEY)) {
            String jsonLocked = settings.getString(LAST_PREFERENCE_KEY, null);
            Gson gson = new Gson();
            // The stored value must be a JSON string array; duplicate names collapse in the
            // HashSet.
            String[] lockedItems = gson.fromJson(jsonLocked, String[].class);
            listLastPref = new HashSet<String>(Arrays.asList(lockedItems));
        }
        return listLastPref;
    }

    /**
     * Delete last preference.
     *
     * @param context the context
     */
    public void deleteLastPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppLockConstants.MyPREFERENCES,
                Context.MODE_PRIVATE);
        settings.edit().remove(LAST_PREFERENCE_KEY).apply();
    }

    /**
     * Gets password.
     *
     * @param context the context
     * @return the password
     */
    public String getPassword(Context context) {
        SharedPreferences passwordPref = context.getSharedPreferences(AppLockConstants.MyPREFERENCES,
                Context.MODE_PRIVATE);
        if (passwordPref.contains(AppLockConstants.PASSWORD)) {
            // The empty string is returned both when no password was saved and when an empty one
            // was.
            return passwordPref.getString(AppLockConstants.PASSWORD, "");
        }
        return "";
    }

    /**
     * Sets lock to app.
     * * Sets lock preference to app.
     *
     * @param packageName the package name
     * @param context     the context
     */
    public void setLockToApp(String packageName, Context context) {
        // Locked apps are stored as boolean keys named by package in lockStatusPref; only presence
        // of the key counts as locked.
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lockPref.edit();
        editor.putBoolean(packageName, true);
        editor.apply();
    }

    /**
     * Sets unlock to app.
     *
     * @param packageName the package name
     * @param context     the context
     */
    public void setUnlockToApp(String packageName, Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lockPref.edit();
        editor.remove(packageName);
        editor.apply();
    }

    /**
     * Check lock status of app boolean.
     *
     * @param packageName the package name
     * @param context     the context
     * @return the boolean
     */
    public boolean checkLockStatusOfApp(String packageName, Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        // Any value under the package name counts as locked, even false.
        if (lockPref.contains(packageName)) {
            return true;
        } else
            return false;
    }


    /**
     * Store last app on screen off.
     *
     * @param pkgName the pkg name
     * @param context the context
     */
    public void storeLastAppOnScreenOff(String pkgName, Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        // Written with commit so the value is on disk before returning; the result is only logged.
        boolean b = lockPref.edit().putString(LAST_APP_AT_SCREEN_OFF, pkgName).commit();
        Log.i("LOCKTEST", "store previous app " + b);
    }

    /**
     * Gets last app on screen off.
     *
     * @param context the context
     * @return the last app on screen off
     */


    public String getLastAppOnScreenOff(Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string when no app was stored.
        return lockPref.getString(LAST_APP_AT_SCREEN_OFF, "");
    }

    /**
     * Clear last app on screen off.
     *
     * @param context the context
     */
    public void clearLastAppOnScreenOff(Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, Context.MODE_PRIVATE);
        lockPref.edit().remove(LAST_APP_AT_SCREEN_OFF).apply();
    }


}
