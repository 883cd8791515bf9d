package com.evnonex.lockscreen.Utils;

import com.evnonex.lockscreen.applock.Utils.AppLockUtils;

/**
 * The screen-lock side's name for the theme helpers, setCustomTheme and ReteriveThemeDetails,
 * which stand in AppLockUtils.
 */
public class LockScreenUtils extends AppLockUtils {
}
