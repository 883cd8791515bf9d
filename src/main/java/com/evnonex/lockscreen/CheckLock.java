/*
 * Gates entry to ScreenLockActivity behind whatever lock is saved in the "LOCKSCREEN" preferences.
 * onCreate reads the lock type, theme id and vibration flag. It then does one of three things:
 * forwards at once when no lock is set, shows a pattern grid whose callback compares each drawing
 * with PATTERNKEY, or shows a four-digit keypad. For a PIN, onClick appends digits to pinString
 * and lights one dot per digit, with tapCount counting them. On the fourth digit savePin compares
 * the entry with savedPin and either forwards or resets it. tapCount, pinString and dots are
 * shared by onClick and savePin and must stay in step.
 */
package com.evnonex.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.applock.lock9.Lock9View;

import moe.banana.support.ToastCompat;

public class CheckLock extends AppCompatActivity implements View.OnClickListener {


    /**
     * Four PIN indicator images built by addBottomDots; dots[i] is lit once i+1 digits have been
     * entered.
     */
    private ImageView[] dots;
    private TextView tt0;
    private TextView tt1;
    private TextView tt2;
    private TextView tt3;
    private TextView tt4;
    private TextView tt5;
    private TextView tt6;
    private TextView tt7;
    private TextView tt8;
    private TextView tt9;
    private TextView clear;
    private LinearLayout patternLayout;
    private Lock9View patternView;

    private LinearLayout dotsLayout;
    private LinearLayout pinLayout;

    private String patternString = null;

    /**
     * Digits entered so far, kept in 0..4; it is also the index of the next dot to light and
     * equals pinString's length whenever pinString is non-null.
     */
    private int tapCount = 0;
    /**
     * Digits typed so far, or null when none; set back to null after every four-digit check.
     */
    private String pinString = null;
    /**
     * PIN stored under PINKEY; loaded only when the lock type is "PIN".
     */
    private String savedPin;

    private Context mContext;
    private int bgImageId;
    private LockScreenUtils lsu;
    /**
     * Boxed flag read from VIBRATIONONOFF; both unlock paths check it for null before unboxing it.
     */
    private Boolean vibrationonoff = false;
    private Vibrator v = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mContext = this;

        // Null when no lock type has ever been stored; the check below treats that the same as
        // "NONE".
        String lockType = mContext.getSharedPreferences("LOCKSCREEN",Context.MODE_PRIVATE).getString("LOCKTYPE", null);

        // theme id . . . .
        bgImageId = mContext.getSharedPreferences("LOCKSCREEN",Context.MODE_PRIVATE).getInt("THEMEID", 0);

        //Check for vibration is enabled or not
        vibrationonoff = mContext.getSharedPreferences("LOCKSCREEN",Context.MODE_PRIVATE).getBoolean("VIBRATIONONOFF", false);

        v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);

        lsu = new LockScreenUtils();

        // The null test comes first so equals is never called on a null lockType.
        if(null == lockType || lockType.equals("NONE")){

            // no lock set: go straight to the lock screen activity

            Intent in = new Intent(this, ScreenLockActivity.class);
            // This path sends an "activity" extra, while the unlock paths below send a "key"
            // extra.
            in.putExtra("activity", "checklock");
            startActivity(in);

            // finish after startActivity destroys this gate, so pressing Back on the lock screen
            // does not come back here.
            finish();

            // Returning stops the pattern and PIN setup below from running on an activity that is
            // already finishing.
            return;
        }


        if(lockType.equals("PATTERN")){

            final String patternValue = mContext.getSharedPreferences("LOCKSCREEN",Context.MODE_PRIVATE).getString("PATTERNKEY",
                    null);

            // When no pattern is stored, nothing is inflated and no callback is set.
            if(null != patternValue) {
                inflatePatternView();

                // set Pattern view here....
                patternView.setCallBack(new Lock9View.CallBack() {
                    @Override
                    public void onFinish(String password) {
                        patternString = password;
                        // Example: saved "1235" and drawn "1235" forwards to the lock screen;
                        // drawn "1236" only shows a toast, and the grid stays up for another try.
                        if(patternValue != null && (patternString != null && patternString.equals(patternValue) )) {
                            Intent in = new Intent(CheckLock.this, ScreenLockActivity.class);
                            in.putExtra("key", "patternlock");
                            startActivity(in);

                            finish();

                            // Vibrates for 500 ms after the next activity is started; the null
                            // check avoids unboxing a null Boolean.
                            if(vibrationonoff != null && vibrationonoff)
                                v.vibrate(500);
                        }
                        else{
                            ToastCompat.makeText(getApplicationContext(), "Incorrect password.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        else if(lockType.equals("PIN")){

            savedPin = mContext.getSharedPreferences("LOCKSCREEN",Context.MODE_PRIVATE).getString("PINKEY", null);
            if(null != savedPin){
                // As with the pattern, the keypad is inflated only when a PIN is stored.
                inflatePinView();
            }
        }
    }

    /**
     * Sets the service_pattern layout, hides its forgot-password and cancel controls and applies
     * the saved theme to patternLayout.
     */
    private void inflatePatternView() {
        setContentView(R.layout.service_pattern);
        patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
        patternLayout.setVisibility(View.VISIBLE);
        TextView forget = (TextView) findViewById(R.id.forgetpassword1);
        forget.setVisibility(View.INVISIBLE);
        // Must be looked up after setContentView; onCreate sets its callback right after this
        // method returns.
        patternView = (Lock9View) findViewById(R.id.lock_9_view);

        //setting bg image

        lsu.setCustomTheme(getApplicationContext(), patternLayout);
        findViewById(R.id.button_cancel1).setVisibility(View.GONE);
    }

    /**
     * setContentView must run before initPinView and addBottomDots because both use findViewById,
     * and addBottomDots also needs the dotsLayout that initPinView looks up.
     */
    private void inflatePinView() {

        setContentView(R.layout.service_pin);
        pinLayout = (LinearLayout) findViewById(R.id.pinLockLayout);

        TextView forget = (TextView) findViewById(R.id.forgetpassword2);
        forget.setVisibility(View.INVISIBLE);

        //setting bg image
        lsu.setCustomTheme(getApplicationContext(), pinLayout);

        findViewById(R.id.button_cancel2).setVisibility(View.GONE);

        initPinView();
        addBottomDots();
    }


    /**
     * Routes all ten digit keys and the delete key to this activity's onClick and caches
     * dotsLayout for addBottomDots.
     */
    private void initPinView() {

        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        tt0 = (TextView) findViewById(R.id.ttzero);
        tt0.setOnClickListener(this);

        tt1 = (TextView) findViewById(R.id.ttone);
        tt1.setOnClickListener(this);

        tt2 = (TextView) findViewById(R.id.tttwo);
        tt2.setOnClickListener(this);

        tt3 = (TextView) findViewById(R.id.ttthree);
        tt3.setOnClickListener(this);

        tt4 = (TextView) findViewById(R.id.ttfour);
        tt4.setOnClickListener(this);

        tt5 = (TextView) findViewById(R.id.ttfive);
        tt5.setOnClickListener(this);

        tt6 = (TextView) findViewById(R.id.ttsix);
        tt6.setOnClickListener(this);

        tt7 = (TextView) findViewById(R.id.ttseven);
        tt7.setOnClickListener(this);

        tt8 = (TextView) findViewById(R.id.tteight);
        tt8.setOnClickListener(this);

        tt9 = (TextView) findViewById(R.id.ttnine);
        tt9.setOnClickListener(this);

        clear = (TextView) findViewById(R.id.ttdel);
        clear.setOnClickListener(this);
    }

    /**
     * Builds exactly four dots to match the four-digit limit in onClick; removeAllViews clears any
     * existing children first so a repeat call does not add a second row.
     */
    private void addBottomDots() {
        dots = new ImageView[4];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            // Gives the dots ids 0..3, one per array index.
            dots[i].setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 15-pixel left margin (raw pixels, not dp) spaces the dots apart.
            params.setMargins(15, 0, 0, 0);
            dots[i].setLayoutParams(params);

            dots[i].setBackgroundResource(R.mipmap.dotinactive);
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Called when tapCount reaches 4. On a match it clears the entry and forwards with the
     * "pinlock" extra. On a mismatch it clears the entry, shows a toast and dims all four dots, so
     * the next attempt starts again at dot 0.
     */
    private void savePin() {
        // savedPin is non-null here because the keypad is inflated only when a PIN is stored, and
        // pinString holds four digits by the time tapCount is 4.
        if (savedPin != null && pinString != null) {
            if (pinString.equals(savedPin)){
                tapCount = 0;
                pinString = null;

                Intent in = new Intent(this, ScreenLockActivity.class);
                in.putExtra("key", "pinlock");
                startActivity(in);

                finish();

                if(vibrationonoff != null && vibrationonoff)
                    v.vibrate(500);
            }
            else {
                tapCount = 0;
                pinString = null;

                ToastCompat.makeText(mContext, "Incorrect password.",Toast.LENGTH_SHORT).show();

                // Dimming every dot keeps the display consistent with tapCount being 0, so the
                // next key press lights dots[0].
                dots[0].setBackgroundResource(R.mipmap.dotinactive);
                dots[1].setBackgroundResource(R.mipmap.dotinactive);
                dots[2].setBackgroundResource(R.mipmap.dotinactive);
                dots[3].setBackgroundResource(R.mipmap.dotinactive);

            }
        }
    }

    /**
     * Drops the last character, for example "537" becomes "53"; the caller only calls it when
     * tapCount > 0, so the string is never empty here.
     */
    private String removeCharacterFromString(String s){
        return s.substring(0,s.length() -1);
    }

    @Override
    public void onClick(View v) {
        // Each digit case works the same way: below four digits it lights dots[tapCount],
        // increments the count and appends the digit, then calls savePin at four. Example: tapping
        // 5, 3, 7, 1 gives pinString "5371", lights dots 0 to 3, and savePin runs with tapCount 4.
        switch (v.getId()) {

            case R.id.ttone:
                // The < 4 guard keeps the dots index within 0..3.
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(1);
                    } else {
                        pinString = pinString + String.valueOf(1);
                    }
                }
                // savePin resets tapCount to 0 in both of its branches, so the next digit starts a
                // fresh entry.
                if (tapCount == 4) savePin();
                break;

            case R.id.tttwo:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(2);
                    } else {
                        pinString = pinString + String.valueOf(2);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttthree:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(3);
                    } else {
                        pinString = pinString + String.valueOf(3);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttfour:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(4);
                    } else {
                        pinString = pinString + String.valueOf(4);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttfive:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(5);
                    } else {
                        pinString = pinString + String.valueOf(5);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttsix:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(6);
                    } else {
                        pinString = pinString + String.valueOf(6);
                    }
                }
                if (tapCount == 4) savePin();
                break;


            case R.id.ttseven:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(7);
                    } else {
                        pinString = pinString + String.valueOf(7);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.tteight:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(8);
                    } else {
                        pinString = pinString + String.valueOf(8);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttnine:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(9);
                    } else {
                        pinString = pinString + String.valueOf(9);
                    }
                }
                if (tapCount == 4) savePin();
                break;


            case R.id.ttzero:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinString == null) {
                        pinString = String.valueOf(0);
                    } else {
                        pinString = pinString + String.valueOf(0);
                    }
                }
                if (tapCount == 4) savePin();
                break;

            case R.id.ttdel:
                // Decrements first and then dims dots[tapCount], which is the most recently lit
                // dot. Example: at tapCount 3 the count becomes 2, dots[2] is dimmed and "537"
                // becomes "53". At 0 there is nothing to delete, and at 4 savePin has already
                // reset the count.
                if (tapCount < 4 && tapCount > 0) {
                    tapCount--;
                    dots[tapCount].setBackgroundResource(R.mipmap.dotinactive);
                    pinString = removeCharacterFromString(pinString);
                }
                else{
                    if (tapCount == 0){
                        //Do Nothing
                    }
                }
                break;
        }
    }

    /**
     * Only delegates to the superclass; a partly typed PIN is not cleared when the activity
     * pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
