package com.evnonex.lockscreen.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnonex.lockscreen.applock.Data.AppLockConstants;
import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.locks.PasswordEntry;

/**
 * Asks for the app-lock password, as a PIN or a pattern by pwType, before the app list opens.
 */
public class PasswordVerifyActivity extends AppCompatActivity implements PasswordEntry.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getSharedPreferences(AppLockConstants.MyPREFERENCES, MODE_PRIVATE)
                .getString(AppLockConstants.PASSWORD_TYPE, AppLockConstants.PASSWORD_TYPE_PATTERN);
        setContentView(new PasswordEntry(this, type.equals(AppLockConstants.PASSWORD_TYPE_PIN),
                AppLockSharedPreference.getInstance().getPassword(this), this).getView());
    }

    @Override
    public void onUnlock() {
        startActivity(new Intent(this, AppLockMainActivity.class));
        finish();
    }

    @Override
    public void onForgot() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
