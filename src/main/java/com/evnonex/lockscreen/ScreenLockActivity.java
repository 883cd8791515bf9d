/*
 * Settings screen for choosing the lock type and switching the vibration and notification flags.
 * onCreate reads both flags from the "LOCKSCREEN" preferences and the "key" intent extra to set
 * the starting button images, then wires the listeners. The toggles flip a Boolean field and write
 * the new value through SharedPreferencesUtil. None stores its lock type directly, while PIN and
 * Pattern open PinActivity or PatternActivity for a result. An interstitial ad is loaded at start,
 * reloaded after each close and shown on back when ready, and onResume reapplies the custom theme.
 */
package com.evnonex.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.SharedPreferencesUtil;

public class ScreenLockActivity extends AppCompatActivity {

    private RelativeLayout mainLayout;
    private FrameLayout noneFrameLayout, pinFrameLayout, patternFrameLayout;
    private ImageButton noneRadioBtn, pinRadioBtn, patternRadioBtn, vibrateBtn, notifyBtn;
    private LinearLayout backBtn;
    private LockScreenUtils lsu;
    private static final int RESULT_CLOSE_ALL = 1030;
    private String pinValue, patternValue;
    /**
     * vib and notify track what each toggle currently shows and decide the next value written on
     * click; the two onoff fields hold only the values read in onCreate.
     */
    private Boolean vib = false, notify = false, notificationonoff = false, vibrationonoff = false;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenlock);
        // Initialised before any listener below can write through SharedPreferencesUtil.
        SharedPreferencesUtil.init(this);
        // Must run before the code below, which sets images and listeners on the buttons that
        // initView looks up.
        initView();

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Loads a new ad whenever one is closed, so another is ready for a later back press.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Both reads default to false, so when a flag has never been stored its toggle starts in
        // the off state with the unlock image.
        notificationonoff = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).getBoolean("NOTTFICATIONONOFF", false);
        vibrationonoff = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE).getBoolean("VIBRATIONONOFF", false);

        // false shows the unlock image and true the lock image; notifyBtn below uses the same
        // mapping.
        if (vibrationonoff == false) {
            vib = false;
            vibrateBtn.setBackgroundResource(R.mipmap.unlock);
        } else if (vibrationonoff == true) {
            vib = true;
            vibrateBtn.setBackgroundResource(R.mipmap.lock);
        }

        if (notificationonoff == false) {
            notify = false;
            notifyBtn.setBackgroundResource(R.mipmap.unlock);
        } else if (notificationonoff == true) {
            notify = true;
            notifyBtn.setBackgroundResource(R.mipmap.lock);
        }

        // The "key" extra picks the highlighted option: "patternlock" highlights Pattern,
        // "pinlock" highlights PIN, and any other string or a missing extra highlights None.
        if (getIntent().getStringExtra("key") != null) {
            String lockType = getIntent().getExtras().getString("key");
            if (lockType.equals("patternlock")) {
                noneRadioBtn.setBackgroundResource(R.mipmap.inactive);
                pinRadioBtn.setBackgroundResource(R.mipmap.inactive);
                patternRadioBtn.setBackgroundResource(R.mipmap.active);
            } else if (lockType.equals("pinlock")) {
                noneRadioBtn.setBackgroundResource(R.mipmap.inactive);
                pinRadioBtn.setBackgroundResource(R.mipmap.active);
                patternRadioBtn.setBackgroundResource(R.mipmap.inactive);
            } else {
                noneRadioBtn.setBackgroundResource(R.mipmap.active);
                pinRadioBtn.setBackgroundResource(R.mipmap.inactive);
                patternRadioBtn.setBackgroundResource(R.mipmap.inactive);
            }

        } else {
            noneRadioBtn.setBackgroundResource(R.mipmap.active);
            pinRadioBtn.setBackgroundResource(R.mipmap.inactive);
            patternRadioBtn.setBackgroundResource(R.mipmap.inactive);
        }


        // Writes the opposite of vib, then updates the image and the field to match; for example,
        // when vib is true it stores false and shows the unlock image.
        vibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (vib == true) {
                    SharedPreferencesUtil.setBoolean("VIBRATIONONOFF", false);
                    vibrateBtn.setBackgroundResource(R.mipmap.unlock);
                    vib = false;
                } else if (vib == false) {
                    SharedPreferencesUtil.setBoolean("VIBRATIONONOFF", true);
                    vibrateBtn.setBackgroundResource(R.mipmap.lock);
                    vib = true;
                } else
                    vibrateBtn.setBackgroundResource(R.mipmap.unlock);

            }
        });

        // Same toggle logic as vibration, stored under the NOTTFICATIONONOFF key.
        notifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notify == true) {
                    SharedPreferencesUtil.setBoolean("NOTTFICATIONONOFF", false);
                    notifyBtn.setBackgroundResource(R.mipmap.unlock);
                    notify = false;
                } else if (notify == false) {
                    SharedPreferencesUtil.setBoolean("NOTTFICATIONONOFF", true);
                    notifyBtn.setBackgroundResource(R.mipmap.lock);
                    notify = true;
                } else
                    notifyBtn.setBackgroundResource(R.mipmap.unlock);

            }
        });

        // None is the only option saved directly by this screen; the PIN and pattern choices are
        // stored by the activities they open.
        noneRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferencesUtil.setString("LOCKTYPE", "NONE");
                pinRadioBtn.setBackgroundResource(R.mipmap.inactive);
                patternRadioBtn.setBackgroundResource(R.mipmap.inactive);
                noneRadioBtn.setBackgroundResource(R.mipmap.active);

            }
        });
        // Highlights PIN before PinActivity has saved anything, then launches it with request code
        // 103, the same code that the pattern button uses.
        pinRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noneRadioBtn.setBackgroundResource(R.mipmap.inactive);
                patternRadioBtn.setBackgroundResource(R.mipmap.inactive);
                pinRadioBtn.setBackgroundResource(R.mipmap.active);
                Intent pinIntent = new Intent(ScreenLockActivity.this, PinActivity.class);
                startActivityForResult(pinIntent, 103);
            }
        });

        // Mirrors the PIN button, launching PatternActivity instead.
        patternRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noneRadioBtn.setBackgroundResource(R.mipmap.inactive);
                pinRadioBtn.setBackgroundResource(R.mipmap.inactive);
                patternRadioBtn.setBackgroundResource(R.mipmap.active);
                Intent patternIntent = new Intent(ScreenLockActivity.this, PatternActivity.class);
                startActivityForResult(patternIntent, 103);
            }
        });
    }

    /**
     * The back layout calls finish directly, so leaving through it skips onBackPressed and no
     * interstitial is shown.
     */
    private void initView() {

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        noneFrameLayout = (FrameLayout) findViewById(R.id.fl1);
        pinFrameLayout = (FrameLayout) findViewById(R.id.fl2);
        patternFrameLayout = (FrameLayout) findViewById(R.id.fl3);

        noneRadioBtn = (ImageButton) findViewById(R.id.noneradiobtn);
        pinRadioBtn = (ImageButton) findViewById(R.id.pinradiobtn);
        patternRadioBtn = (ImageButton) findViewById(R.id.patternradiobtn);
        vibrateBtn = (ImageButton) findViewById(R.id.vibrateonoff);
        backBtn = (LinearLayout) findViewById(R.id.back);
        notifyBtn = (ImageButton) findViewById(R.id.notifyonoff);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * A new LockScreenUtils instance applies the custom theme to mainLayout each time the screen
     * resumes.
     */
    @Override
    protected void onResume() {
        lsu = new LockScreenUtils();
        lsu.setCustomTheme(getApplicationContext(), mainLayout);
        super.onResume();
    }


    /**
     * Builds a request with the test device marker and starts loading; isLoaded stays false until
     * the load completes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if loading has finished; super still runs either way, so the screen
        // closes whether or not an ad appears.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the result straight to the superclass; the highlight set before launching the child
     * activity stays as it is, whatever result comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
