package com.evnonex.lockscreen.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;

import java.util.ArrayList;

/**
 * The theme gallery's tiles: the text in txt_line1 and the picture, a built-in theme image for
 * the first six and the imported theme's thumbnail after them. The theme list may be null.
 */
public class ThemeAdapter extends ArrayAdapter<String> {

    private static final int[] BUILT_IN = {R.mipmap.defaulttheme, R.mipmap.theme2big, R.mipmap.theme3big,
            R.mipmap.theme4big, R.mipmap.theme5big, R.mipmap.theme6big};
    private ArrayList<CustomTheme> themes;

    public ThemeAdapter(Context context, int textViewResourceId, ArrayList<CustomTheme> themes) {
        super(context, R.layout.theme_item, textViewResourceId);
        this.themes = themes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = super.getView(position, convertView, parent);
        ImageView image = (ImageView) tile.findViewById(R.id.theme_image);
        if (position < BUILT_IN.length) {
            image.setImageResource(BUILT_IN[position]);
        } else if (themes != null && position - BUILT_IN.length < themes.size()) {
            image.setImageDrawable(Drawable.createFromPath(themes.get(position - BUILT_IN.length).getThumbnailPath()));
        }
        return tile;
    }
}
