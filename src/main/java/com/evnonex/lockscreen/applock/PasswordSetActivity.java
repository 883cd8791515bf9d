package com.evnonex.lockscreen.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evnonex.lockscreen.applock.fragments.SetPatternFragment;
import com.evnonex.lockscreen.applock.fragments.SetPinFragment;

/**
 * Sets the app-lock password as a PIN or a pattern; the fragments store it and, when the intent
 * has FirstTimePWSet, go on to the app list.
 */
public class PasswordSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_set);
        if (savedInstanceState == null) {
            showFragment(new SetPinFragment());
        }
        findViewById(R.id.button_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SetPinFragment());
            }
        });
        findViewById(R.id.button_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SetPatternFragment());
            }
        });
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
