/*
 * Holds the shared-preferences file name and key strings for the password settings, plus ad
 * placement identifier strings.
 */
package com.evnonex.lockscreen.applock.Data;

public class AppLockConstants {
    public static final String MyPREFERENCES = "MyPreferences";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_TYPE_PIN = "pwTypePin";
    public static final String PASSWORD_TYPE_PATTERN = "pwTypePattern";
    public static final String PASSWORD_TYPE = "pwType";
    public static final String IS_PASSWORD_SET = "is_password_set";


    /**
     * These are plain string constants kept beside the preference keys.
     */
    public static final String ADMOBADUNIT_ADID = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String POPUP_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String POPUP_ADMOB_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String FBADUNIT_ADID = "YOUR_FB_PLACEMENT_ID";

}
