package com.evnonex.lockscreen.Utils;

import android.content.Context;

import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;

import java.util.ArrayList;

/**
 * The gallery's tile texts: the six built-in themes, then one per imported theme in THEMELIST, in
 * the order of their ids (7, 8, ...), so a tile's position is its theme number.
 */
public class PopulateThemeData {

    public static ArrayList<String> generateSampleData(Context context) {
        ArrayList<String> data = new ArrayList<>();
        data.add("Default");
        for (int i = 2; i <= 6; i++) {
            data.add("Theme " + i);
        }
        ArrayList<CustomTheme> themes = AppLockUtils.ReteriveThemeDetails(context);
        if (themes != null) {
            for (CustomTheme theme : themes) {
                data.add(theme.getThemeName());
            }
        }
        return data;
    }
}
