/*
 * Sets a new pattern lock by asking the user to draw it twice. The Lock9View callback, installed
 * in onResume, steps through two states held in isEnteringFirstTime and isEnteringSecondTime: the
 * first drawing is stored in enteredPassword and the second must match it. On a match the pattern
 * is written under PATTERNKEY through SharedPreferencesUtil, PINKEY is cleared and LOCKTYPE is set
 * to "PATTERN", the keys CheckLock reads. SharedPreferencesUtil.init runs in onCreate, before any
 * setString call can happen.
 */
package com.evnonex.lockscreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.SharedPreferencesUtil;
import com.evnonex.lockscreen.applock.lock9.Lock9View;

import moe.banana.support.ToastCompat;

public class PatternActivity extends AppCompatActivity {

    RelativeLayout mainLayout;
    private Context context;
    private Lock9View patternView;
    private String enteredPassword;
    /**
     * The two flags form the step state: while the first is true the next drawing is stored, and
     * while the second is true the next drawing is compared.
     */
    private boolean isEnteringFirstTime = true;
    private boolean isEnteringSecondTime = false;
    private LockScreenUtils lsu;
    private boolean backpressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_pattern);

        // Must run before the callback's setString calls.
        SharedPreferencesUtil.init(this);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

    }

    @Override
    protected void onResume() {

        // Theme and callback are set in onResume, so they are applied again each time the activity
        // comes back to the foreground; the step state lives in fields and survives this.
        lsu = new LockScreenUtils();

        // setting bg image
        lsu.setCustomTheme(getApplicationContext(), mainLayout);

        patternView = (Lock9View)findViewById(R.id.lock_9_view);
        patternView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String password) {
                // Drawings shorter than four characters are rejected without changing state, so
                // the stored first drawing is still waiting if a short second one is made.
                if(password.length() >= 4){
                    if(isEnteringFirstTime){
                        enteredPassword = password;
                        isEnteringFirstTime = false;
                        isEnteringSecondTime = true;
                        ToastCompat.makeText(getApplicationContext(), "Re-draw pattern", Toast.LENGTH_SHORT).show();
                    }
                    else if(isEnteringSecondTime){
                        // Example: a first drawing of "14789" followed by "14789" saves the
                        // pattern; following it with "1478" passes the length check, fails here
                        // and returns to the first step.
                        if(enteredPassword.matches(password)){
                            ToastCompat.makeText(getApplicationContext(), "Pattern matched.", Toast.LENGTH_SHORT).show();
                            SharedPreferencesUtil.setString("PATTERNKEY", enteredPassword);

                            // removing old pin
                            SharedPreferencesUtil.setString("PINKEY", null);

                            // set pattern type
                            SharedPreferencesUtil.setString("LOCKTYPE", "PATTERN");
                            // After saving, closes this screen and returns to the one that opened
                            // it.
                            finish();
                        }else{
                            ToastCompat.makeText(getApplicationContext(), "Pattern did not match. Try again", Toast.LENGTH_SHORT).show();
                            // Resetting the flags makes the next drawing a new first entry, which
                            // overwrites enteredPassword.
                            isEnteringFirstTime = true;
                            isEnteringSecondTime = false;
                            return;
                        }
                    }
                }else{
                    ToastCompat.makeText(getApplicationContext(), "Connect at least 4 dots. Try again", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("TAG", "PLonPause: called");

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.i("TAG", "PLonBackPressed: called");

        super.onBackPressed();
    }

}
