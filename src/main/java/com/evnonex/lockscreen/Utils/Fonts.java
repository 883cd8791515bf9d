package com.evnonex.lockscreen.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView under a view the same typeface, the system's light sans-serif.
 */
public class Fonts {

    private Typeface typeface;

    public Fonts(Context context) {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public void setupLayoutTypefaces(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupLayoutTypefaces(group.getChildAt(i));
            }
        }
    }
}
