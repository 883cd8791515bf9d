package com.evnonex.lockscreen.applock.locks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evnonex.lockscreen.applock.ForgotPasswordActivity;
import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.services.AppCheckServices;

/**
 * The dialog that AppCheckServices puts over a locked app: the right app-lock password leaves
 * that app open, cancel goes to the home screen.
 */
public abstract class AppLockDialog extends Dialog implements PasswordEntry.Listener {

    private final String packageName;
    private final boolean isPin;

    AppLockDialog(Context context, String packageName, boolean isPin) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        this.packageName = packageName;
        this.isPin = isPin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PasswordEntry(getContext(), isPin,
                AppLockSharedPreference.getInstance().getPassword(getContext()), this).getView());
    }

    @Override
    public void onUnlock() {
        AppCheckServices.previousApp = packageName;
        dismiss();
    }

    @Override
    public void onForgot() {
        Intent forgot = new Intent(getContext(), ForgotPasswordActivity.class);
        forgot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(forgot);
        dismiss();
    }

    @Override
    public void onCancel() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(home);
        dismiss();
    }
}
