package com.evnonex.lockscreen.applock.locks;

import android.content.Context;

/**
 * The app-lock dialog with the PIN pad.
 */
public class PinLockDialog extends AppLockDialog {

    public PinLockDialog(Context context, String packageName) {
        super(context, packageName, true);
    }
}
