/*
 * Collects a four-digit PIN twice from an on-screen keypad and, when both entries agree, stores it
 * as the PIN lock and closes. Each digit tap in onClick appends to pinPassword and lights the next
 * of four dot images built by addBottomDots; the fourth digit hands the string to reenterpin on
 * the first round or to savePin on the confirmation round. tapCount, the reenterpin flag and the
 * three pinPassword fields are shared state: tapCount indexes the dots and is reset to 0 after
 * every fourth digit, and the flag decides which round a finished entry belongs to.
 * SharedPreferencesUtil.init runs in onCreate, before any click can reach savePin.
 */
package com.evnonex.lockscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.SharedPreferencesUtil;

import moe.banana.support.ToastCompat;

public class PinActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The ten digit keys and the delete key; initView registers this activity as the click
     * listener for each, and onClick tells them apart by view id.
     */
    private TextView tt1, tt2, tt3, tt4, tt5, tt6, tt7, tt8, tt9, tt0, clear;
    /**
     * Four dot indicators; the number of lit dots equals tapCount, so the next digit lights
     * dots[tapCount].
     */
    private ImageView[] dots;
    private LinearLayout dotsLayout;
    /**
     * tapCount stays within 0 to 4 and drops back to 0 when a round completes; reenterpin is 0
     * while the first entry is typed and 1 while the confirmation is typed.
     */
    private int tapCount = 0, reenterpin = 0;
    /**
     * pinPassword holds the digits of the round in progress and is null when nothing has been
     * typed; pinPassword1 keeps the finished first entry and pinPassword2 the finished
     * confirmation.
     */
    private String pinPassword = null, pinPassword1 = null, pinPassword2 = null;
    private LinearLayout pinLockLayout;
    /**
     * Replaced with a new instance on every onResume.
     */
    private LockScreenUtils lsu;
    private boolean backpressed = false;

    /**
     * Order matters: the layout must be inflated before initView can find views, and addBottomDots
     * needs the dotsLayout that initView looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        initView();
        addBottomDots();
        // Must be initialised before savePin writes through SharedPreferencesUtil, which can only
        // happen after a click.
        SharedPreferencesUtil.init(this);
    }

    private void initView() {

        pinLockLayout = (LinearLayout) findViewById(R.id.pinLockLayout);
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
     * Builds exactly four inactive dots; removeAllViews runs first so that a repeated call
     * replaces the dots instead of adding four more.
     */
    private void addBottomDots() {
        dots = new ImageView[4];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            // The dots get the ids 0 to 3, their indexes in the array.
            dots[i].setId(i);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes pixels, so the 15 is a left gap in pixels between neighbouring dots
            // and is not scaled by screen density.
            lp.setMargins(15, 0, 0, 0);
            dots[i].setLayoutParams(lp);
            dots[i].setBackgroundResource(R.mipmap.dotinactive);
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Ends the first round: dims all four dots, keeps the finished four-digit entry in
     * pinPassword1 and nulls pinPassword so the next digit starts a new string instead of
     * appending to the old one. onClick has already set the flag to 1 and tapCount to 0 before
     * calling this.
     */
    private void reenterpin(String tempPin) {
        dots[0].setBackgroundResource(R.mipmap.dotinactive);
        dots[1].setBackgroundResource(R.mipmap.dotinactive);
        dots[2].setBackgroundResource(R.mipmap.dotinactive);
        dots[3].setBackgroundResource(R.mipmap.dotinactive);
        pinPassword1 = tempPin;
        pinPassword = null;
    }

    /**
     * Finishes the confirmation round. On a match it stores the PIN, resets all state, updates the
     * lock settings and closes the activity; on a mismatch it resets both rounds, so the user
     * starts again from the first entry. For example, 1234 followed by 1243 leaves all four dots
     * dim and the flag back at 0.
     */
    private void savePin(String tempPin) {

        pinPassword2 = tempPin;

        // pinPassword1 was filled by reenterpin at the end of the first round.
        if (pinPassword1.equals(pinPassword2)) {
            SharedPreferencesUtil.setString("PINKEY", tempPin);
            tapCount = 0;
            reenterpin = 0;
            pinPassword = null;
            pinPassword1 = null;
            pinPassword2 = null;
            // PATTERNKEY is set to null and LOCKTYPE to PIN, so the stored lock type now refers to
            // the PIN saved just above.
            SharedPreferencesUtil.setString("PATTERNKEY", null);
            SharedPreferencesUtil.setString("LOCKTYPE", "PIN");
            ToastCompat.makeText(getApplicationContext(), "Password matched.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            tapCount = 0;
            reenterpin = 0;
            pinPassword = null;
            pinPassword1 = null;
            pinPassword2 = null;
            dots[0].setBackgroundResource(R.mipmap.dotinactive);
            dots[1].setBackgroundResource(R.mipmap.dotinactive);
            dots[2].setBackgroundResource(R.mipmap.dotinactive);
            dots[3].setBackgroundResource(R.mipmap.dotinactive);
            ToastCompat.makeText(getApplicationContext(), "Password did not match. Try again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the last character, for example "123" becomes "12". The string must be non-null and
     * non-empty; onClick calls this only when tapCount is above 0, so at least one digit has been
     * appended.
     */
    private String removeCharacterFromString(String tempPin) {
        return tempPin.substring(0, tempPin.length() - 1);
    }

    /**
     * Every digit case runs the same steps with its own digit. Example trace: tapping 5, 2, 7, 1
     * builds "5271"; on the fourth tap tapCount is 4 and the flag is 0, so a toast asks for
     * re-entry, the flag becomes 1, tapCount returns to 0 and reenterpin keeps "5271". Four more
     * taps then reach savePin with the second string.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ttone:
                // Keeps the dots index within 0 to 3 and caps each round at four digits.
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    // pinPassword starts out null, and appending to a null String in Java would
                    // give "null1", so the first digit is assigned instead of appended.
                    if (pinPassword == null)
                        pinPassword = String.valueOf(1);
                    else
                        pinPassword += String.valueOf(1);
                }

                // The flag and tapCount are changed before reenterpin runs, so the next tap lands
                // on dots[0] and counts as the confirmation round.
                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    // Reached on the fourth digit of the confirmation round.
                    savePin(pinPassword);
                }
                break;
            case R.id.tttwo:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(2);
                    else
                        pinPassword += String.valueOf(2);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttthree:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(3);
                    else
                        pinPassword += String.valueOf(3);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttfour:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(4);
                    else
                        pinPassword += String.valueOf(4);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttfive:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(5);
                    else
                        pinPassword += String.valueOf(5);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttsix:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(6);
                    else
                        pinPassword += String.valueOf(6);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttseven:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(7);
                    else
                        pinPassword += String.valueOf(7);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.tteight:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(8);
                    else
                        pinPassword += String.valueOf(8);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttnine:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(9);
                    else
                        pinPassword += String.valueOf(9);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            case R.id.ttzero:
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount++;
                    if (pinPassword == null)
                        pinPassword = String.valueOf(0);
                    else
                        pinPassword += String.valueOf(0);
                }

                if (tapCount == 4 && reenterpin == 0) {
                    ToastCompat.makeText(getApplicationContext(), "Re-enter password", Toast.LENGTH_SHORT).show();
                    reenterpin = 1;
                    tapCount = 0;
                    reenterpin(pinPassword);
                } else if (tapCount == 4 && reenterpin == 1) {
                    savePin(pinPassword);
                }
                break;
            // Deletes only when one to three digits have been typed. tapCount is reset to 0 in the
            // same click that reaches 4, so the upper bound always holds here. With nothing typed
            // the key does nothing.
            case R.id.ttdel:
                if (tapCount < 4 && tapCount > 0) {
                    // Decrementing first makes tapCount point at the last lit dot; for example, 3
                    // becomes 2 and dots[2] is dimmed.
                    tapCount--;
                    dots[tapCount].setBackgroundResource(R.mipmap.dotinactive);
                    pinPassword = removeCharacterFromString(pinPassword);
                } else if (tapCount == 0)
                    ;
                break;
            default:
                break;
        }
    }

    /**
     * Applies the custom theme to the root pinLockLayout each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        lsu = new LockScreenUtils();
        lsu.setCustomTheme(getApplicationContext(), pinLockLayout);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("TAG", "PLonPause: called");
        super.onPause();
    }


    /**
     * Leaving by back discards any digits typed so far; storage is written only in savePin.
     */
    @Override
    public void onBackPressed() {
        Log.i("TAG", "PLonBackPressed: called");
        super.onBackPressed();
    }
}
