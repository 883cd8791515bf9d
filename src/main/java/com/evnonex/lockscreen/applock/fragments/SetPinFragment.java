/*
 * Collects a four-digit PIN from a ten-key pad and asks for it twice. Row indicators show how many
 * digits have been entered. Each digit tap lights the next indicator and appends the digit to
 * pinPassword. When tapCount reaches four, savePin runs. On the first pass, savePin stores the PIN
 * and resets the entry. On the second pass, it compares the new PIN with the stored one, and on a
 * match it writes the PIN and a PIN-type marker to the "MyPreferences" store and finishes the
 * activity. The delete key steps back one digit.
 */
package com.evnonex.lockscreen.applock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.applock.AppLockMainActivity;
import com.evnonex.lockscreen.applock.R;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;

import moe.banana.support.ToastCompat;

/**
 * Fragment in which the user enters a 4-digit PIN twice to set it as the lock password.
 */
public class SetPinFragment extends Fragment  implements View.OnClickListener {
    // UI references.
    private LinearLayout dotsLayout;
    /**
     * Four indicator images; the index of the next one to light equals tapCount.
     */
    private ImageView[] dots;
    private TextView tt0, tt1, tt2, tt3, tt4, tt5, tt6, tt7, tt8, tt9;
    private LinearLayout ttDelete;
    /**
     * PIN from the first pass, held until the confirmation pass is compared against it.
     */
    private String strPasswordEntered;
    /**
     * The store and its editor are created in onCreateView and reused by every later savePin call.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * True once a first PIN has been captured, meaning the next complete PIN is treated as the
     * confirmation.
     */
    private boolean firstTimePW = false;
    /**
     * Number of digits entered in the current pass, from 0 to 4; savePin resets it to 0 except on
     * a successful match.
     */
    private int tapCount = 0;
    /**
     * Digits typed so far in this pass; null until the first digit and again after each savePin.
     */
    private String  pinPassword=null ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pin_set_password,
                container, false);
        AppLockUtils.setCustomTheme(getActivity(), rootView);

        // initView must run before addBottomDots, because addBottomDots fills dotsLayout, which
        // initView looks up.
        initView(rootView);
        addBottomDots();
        sharedPreferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        return rootView;
    }

    /**
     * Routes all ten digit keys and the delete key to this fragment's onClick, which tells them
     * apart by view id.
     */
    private void initView(View rootView){
        dotsLayout = (LinearLayout)rootView.findViewById(R.id.layoutDots);

        tt0 = (TextView)rootView.findViewById(R.id.ttzero);
        tt0.setOnClickListener(this);
        tt1 = (TextView)rootView.findViewById(R.id.ttone);
        tt1.setOnClickListener(this);
        tt2 = (TextView)rootView.findViewById(R.id.tttwo);
        tt2.setOnClickListener(this);
        tt3 = (TextView)rootView.findViewById(R.id.ttthree);
        tt3.setOnClickListener(this);
        tt4 = (TextView)rootView.findViewById(R.id.ttfour);
        tt4.setOnClickListener(this);
        tt5 = (TextView)rootView.findViewById(R.id.ttfive);
        tt5.setOnClickListener(this);
        tt6 = (TextView)rootView.findViewById(R.id.ttsix);
        tt6.setOnClickListener(this);
        tt7 = (TextView)rootView.findViewById(R.id.ttseven);
        tt7.setOnClickListener(this);
        tt8 = (TextView)rootView.findViewById(R.id.tteight);
        tt8.setOnClickListener(this);
        tt9 = (TextView)rootView.findViewById(R.id.ttnine);
        tt9.setOnClickListener(this);
        ttDelete = (LinearLayout)rootView.findViewById(R.id.ttdel);
        ttDelete.setOnClickListener(this);
    }

    /**
     * Rebuilds the four indicators from scratch; removeAllViews keeps repeated calls from adding
     * extra dots.
     */
    private void addBottomDots() {
        dots = new ImageView[4];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getActivity());
            // The indicators get ids 0 to 3; they have no click listener, so onClick does not
            // receive them.
            dots[i].setId(i);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(15,0,0,0);
            dots[i].setLayoutParams(lp);
            dots[i].setBackgroundResource(R.mipmap.dotinactive);
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Called with a full four-digit string. For example, a first pass of "1234" is stored and the
     * dots cleared. A second pass of "1234" is then saved, while "1243" clears firstTimePW so the
     * next four digits start over as a new first PIN.
     */
    private void savePin(String pinString) {
        try {
            if (firstTimePW) {
                // contentEquals compares the two PINs character by character.
                if (strPasswordEntered.contentEquals(pinString)) {
                    editor.putBoolean("is_password_set", true);
                    editor.putString("password", strPasswordEntered);
                    editor.putString("pwType", "pwTypePin");
                    // Synchronous write, so the values are stored before the activity is finished.
                    editor.commit();
                    Intent intent;

                    // The main activity is opened only when the host intent carries the
                    // FirstTimePWSet extra; it is started here without intent flags.
                    if (getActivity().getIntent().getBooleanExtra("FirstTimePWSet",false)) {
                        intent = new Intent(getActivity(), AppLockMainActivity.class);
                        startActivity(intent);
                    }

                    getActivity().finish();
                } else {
                    // Mismatch: the stored first PIN is kept but no longer used, because clearing
                    // firstTimePW makes the next complete entry the new first PIN.
                    firstTimePW = false;
                    tapCount = 0;
                    ToastCompat.makeText(getActivity(), "Confirm Pincode did not matched try again", Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < dots.length; i++) {
                        dots[i].setBackgroundResource(R.mipmap.dotinactive);
                    }
                }
            } else {
                // First pass: keep the PIN, then clear the count and the dots so the confirmation
                // starts empty.
                firstTimePW = true;
                strPasswordEntered = pinString;
                ToastCompat.makeText(getActivity(), "Please confirm the Pin", Toast.LENGTH_SHORT).show();
                tapCount = 0;
                for (int i = 0; i < dots.length; i++) {
                    dots[i].setBackgroundResource(R.mipmap.dotinactive);
                }
            }
            // Clearing the buffer here keeps the digits of the next pass from being appended to
            // this one.
            pinPassword = null;
        } catch (Exception err)
        {

        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.ttzero) {
                // The guard keeps tapCount from indexing past the four dots; the dot is lit before
                // the count is incremented, so tapCount 0 lights dots[0].
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(0);
                    } else {
                        pinPassword = pinPassword + String.valueOf(0);
                    }

                }
                // Trace: after taps 5, 0, 7, 1, pinPassword is "5071" and tapCount is 4, so
                // savePin runs on the tap that completes the PIN.
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttone) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(1);
                    } else {
                        pinPassword = pinPassword + String.valueOf(1);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.tttwo) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(2);
                    } else {
                        pinPassword = pinPassword + String.valueOf(2);
                    }
                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttthree) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(3);
                    } else {
                        pinPassword = pinPassword + String.valueOf(3);
                    }
                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttfour) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(4);
                    } else {
                        pinPassword = pinPassword + String.valueOf(4);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttfive) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(5);
                    } else {
                        pinPassword = pinPassword + String.valueOf(5);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttsix) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(6);
                    } else {
                        pinPassword = pinPassword + String.valueOf(6);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttseven) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(7);
                    } else {
                        pinPassword = pinPassword + String.valueOf(7);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.tteight) {
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(8);
                    } else {
                        pinPassword = pinPassword + String.valueOf(8);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttnine) {
                // The nine branch lights the next dot and appends "9", like the other digits.
                if (tapCount < 4) {
                    dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                    tapCount = tapCount + 1;
                    if (pinPassword == null) {
                        pinPassword = String.valueOf(9);
                    } else {
                        pinPassword = pinPassword + String.valueOf(9);
                    }

                }
                if (tapCount == 4) {
                    savePin(pinPassword);
                }
            } else if (id == R.id.ttdel) {
                // Delete acts only with one to three digits entered. With none there is nothing to
                // remove, and at four savePin has already consumed the entry.
                if ((tapCount < 4) && (tapCount > 0)) {
                    // Decrementing first makes tapCount index the last lit dot. For example,
                    // tapCount 2 with "57" becomes tapCount 1, dots[1] goes dark, and the buffer
                    // becomes "5".
                    tapCount = tapCount - 1;
                    dots[tapCount].setBackgroundResource(R.mipmap.dotinactive);
                    pinPassword = removeCharacterFromString(pinPassword);

                }
            }
        }catch (Exception e)
        {

        }

    }

    /**
     * Drops the last character. The delete guard only calls this when at least one digit has been
     * appended, so the string is neither null nor empty.
     */
    private String removeCharacterFromString(String str) {
        return str.substring(0,str.length()-1);
    }
}
