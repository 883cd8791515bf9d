/*
 * Runs a two-step pattern setup: the first drawing is held in memory, and a second drawing must
 * match it before anything is saved. Two flags track which step is active, and the prompt label
 * changes to match. On a match, the pattern, a set flag and a pattern-type marker are written to
 * the "MyPreferences" store, and then the host activity closes. A mismatch sends the user back to
 * the first step. When the host intent carries the FirstTimePWSet extra, AppLockMainActivity is
 * started before closing.
 */
package com.evnonex.lockscreen.applock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.applock.AppLockMainActivity;
import com.evnonex.lockscreen.applock.R;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.lock9.Lock9View;

import moe.banana.support.ToastCompat;

/**
 * Fragment in which the user draws a pattern twice to set it as the lock password.
 */
public class SetPatternFragment extends Fragment {

    /**
     * Prompt label, switched between "Draw Pattern" and "Re-Draw Pattern" as the step changes.
     */
    private TextView textView;
    private boolean isEnteringFirstTime = true;
    private boolean isEnteringSecondTime = false;
    /**
     * First accepted drawing, kept until the second drawing is compared against it.
     */
    private String enteredPassword;

    public SetPatternFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pattern_set_password,
                container, false);

        AppLockUtils.setCustomTheme(getActivity(), rootView);
        Lock9View lock9View = (Lock9View) rootView.findViewById(R.id.lock_9_view);
        textView = (TextView)rootView.findViewById(R.id.textView);

        lock9View.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String password) {
                // A drawing shorter than four characters is rejected with a toast and leaves the
                // current step and any stored first drawing unchanged.
                if (password.length()>=4) {
                    if (isEnteringFirstTime){
                        enteredPassword = password;
                        isEnteringFirstTime = false;
                        isEnteringSecondTime = true;
                        textView.setText("Re-Draw Pattern");
                    }else if (isEnteringSecondTime){
                        // The second drawing is tested with String.matches against the stored
                        // first drawing.
                        if (enteredPassword.matches(password)){

                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("is_password_set", true);
                            editor.putString("password", enteredPassword);
                            editor.putString("pwType", "pwTypePattern");
                            // commit writes synchronously, so the values are stored before the
                            // activity is finished below.
                            editor.commit();

                            if (getActivity().getIntent().getBooleanExtra("FirstTimePWSet",false)) {
                                Intent i = new Intent(getActivity(), AppLockMainActivity.class);
                                // CLEAR_TOP clears any activities above an existing
                                // AppLockMainActivity in the task instead of stacking a new copy
                                // on top.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                            getActivity().finish();

                        }else {
                            ToastCompat.makeText(getActivity(), "Both Pattern did not match - Try again", Toast.LENGTH_SHORT).show();
                            // Mismatch resets both flags, so the next valid drawing becomes a new
                            // first drawing.
                            isEnteringFirstTime = true;
                            isEnteringSecondTime = false;
                            textView.setText("Draw Pattern");
                        }
                    }
                }else {
                    ToastCompat.makeText(getActivity(), "Connect at least 4 dots. Try again", Toast.LENGTH_SHORT).show();

                }
            }
        });

        return rootView;
    }


}
