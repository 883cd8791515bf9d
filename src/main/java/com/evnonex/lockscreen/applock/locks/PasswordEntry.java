package com.evnonex.lockscreen.applock.locks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.applock.R;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.lock9.Lock9View;

import moe.banana.support.ToastCompat;

/**
 * The password entry that PasswordVerifyActivity, the app-lock dialogs and the lock screen share:
 * the service_pin pad (four digits) or the service_pattern view over the theme background, checked
 * against one stored password. A wrong entry says "Incorrect password." and clears.
 */
public class PasswordEntry implements View.OnClickListener, Lock9View.CallBack {

    public interface Listener {
        void onUnlock();

        void onForgot();

        void onCancel();
    }

    private static final int[] DIGIT_KEYS = {R.id.ttzero, R.id.ttone, R.id.tttwo, R.id.ttthree,
            R.id.ttfour, R.id.ttfive, R.id.ttsix, R.id.ttseven, R.id.tteight, R.id.ttnine};

    private final Context context;
    private final String password;
    private final Listener listener;
    private final View view;
    private ImageView[] dots;
    private String pin = "";

    public PasswordEntry(Context context, boolean isPin, String password, final Listener listener) {
        this.context = context;
        this.password = password;
        this.listener = listener;
        view = LayoutInflater.from(context).inflate(isPin ? R.layout.service_pin : R.layout.service_pattern, null);
        AppLockUtils.setCustomTheme(context, view);
        if (isPin) {
            LinearLayout dotsLayout = (LinearLayout) view.findViewById(R.id.layoutDots);
            dots = new ImageView[4];
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new ImageView(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(15, 0, 0, 0);
                dots[i].setLayoutParams(lp);
                dotsLayout.addView(dots[i]);
            }
            showDots();
            for (int key : DIGIT_KEYS) {
                view.findViewById(key).setOnClickListener(this);
            }
            view.findViewById(R.id.ttdel).setOnClickListener(this);
        } else {
            ((Lock9View) view.findViewById(R.id.lock_9_view)).setCallBack(this);
        }
        view.findViewById(isPin ? R.id.forgetpassword2 : R.id.forgetpassword1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onForgot();
            }
        });
        view.findViewById(isPin ? R.id.button_cancel2 : R.id.button_cancel1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    public View getView() {
        return view;
    }

    private void showDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i < pin.length() ? R.mipmap.doactive : R.mipmap.dotinactive);
        }
    }

    /** A digit key adds the digit it shows; the delete key drops the last one. */
    @Override
    public void onClick(View key) {
        if (key.getId() == R.id.ttdel) {
            if (!pin.isEmpty()) {
                pin = pin.substring(0, pin.length() - 1);
            }
        } else if (pin.length() < 4) {
            pin += ((TextView) key).getText();
        }
        showDots();
        if (pin.length() == 4) {
            String entered = pin;
            pin = "";
            showDots();
            onFinish(entered);
        }
    }

    @Override
    public void onFinish(String entered) {
        if (password != null && password.equals(entered)) {
            listener.onUnlock();
        } else {
            ToastCompat.makeText(context, "Incorrect password.", Toast.LENGTH_SHORT).show();
        }
    }
}
