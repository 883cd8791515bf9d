package com.evnonex.lockscreen.applock.locks;

import android.content.Context;

/**
 * The app-lock dialog with the pattern view.
 */
public class PatternLockDialog extends AppLockDialog {

    public PatternLockDialog(Context context, String packageName) {
        super(context, packageName, false);
    }
}
