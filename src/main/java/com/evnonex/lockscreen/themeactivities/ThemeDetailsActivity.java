/*
 * Shows a full-size preview of one lock-screen theme over a mock lock screen with fixed sample
 * time, day and date and a shimmering unlock hint. The user can swipe between themes and apply the
 * one shown. onCreate reads the starting theme number from the "title" extra and, when present,
 * the stored theme ids from ThemeActivity to size the swipe range. image_position is the one piece
 * of state that the swipe handlers change, set_image_in_imageview draws, and the Apply button
 * saves. Numbers 1 to 6 are built-in drawables; 7 and above are matched against stored themes by
 * id and loaded from their image file.
 */
package com.evnonex.lockscreen.themeactivities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.Utils.Fonts;
import com.evnonex.lockscreen.Utils.LockScreenUtils;
import com.evnonex.lockscreen.Utils.SharedPreferencesUtil;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.util.ArrayList;

import moe.banana.support.ToastCompat;

public class ThemeDetailsActivity extends Activity {

    private TextView date, time, day;
    private ShimmerTextView slide;
    private ImageView imageView;
    private FrameLayout mainLayout;
    private GestureDetector gestureDetector;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private LockScreenUtils lsu;
    private ArrayList<CustomTheme> GetThemeObjects;
    private ArrayList<String> themePaths;
    private ArrayList<Integer> themeIds;
    /**
     * Number of the theme currently shown, kept in 1..maxImages by the swipe handlers; it is the
     * value saved as THEMEID on Apply.
     */
    private int image_position = 0;
    /**
     * Upper end of the swipe range: six built-in themes plus one per stored theme id.
     */
    private int maxImages = 0;
    private int bgImageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Must run before any getInt or setInt call below.
        SharedPreferencesUtil.init(ThemeDetailsActivity.this);
        initView();
        Fonts fonts = new Fonts(this);
        fonts.setupLayoutTypefaces(mainLayout);

        bgImageId = SharedPreferencesUtil.getInt("THEMEID");

        // Both extras are sent only when ThemeActivity had stored themes, so they are read
        // together.
        if (getIntent().getStringArrayListExtra("themepaths") != null) {
            themePaths = getIntent().getStringArrayListExtra("themepaths");
            themeIds = getIntent().getIntegerArrayListExtra("themeids");
        }

        // Defaults to 1, the built-in default theme, when no extra is given.
        int title = getIntent().getIntExtra("title", 1);

        // Example: three stored ids give maxImages 9, so swipes cycle through 1..9; with no extra
        // the range is the six built-in themes. An empty but non-null list leaves maxImages at its
        // initial 0.
        if (themeIds != null) {
            if (themeIds.size() > 0) {
                maxImages = themeIds.size() + 6;
            }
        }else {
            maxImages = 6;
        }

        lsu = new LockScreenUtils();
        // Loaded here as well, since image files for themes 7 and up are found by matching this
        // list, not taken from the passed paths.
        GetThemeObjects = lsu.ReteriveThemeDetails(getApplicationContext());

        if (title == 1) {
            imageView.setImageResource(R.mipmap.defaulttheme);
            image_position = 1;
        } else if (title == 2) {
            imageView.setImageResource(R.mipmap.theme2big);
            image_position = 2;
        } else if (title == 3) {
            imageView.setImageResource(R.mipmap.theme3big);
            image_position = 3;
        } else if (title == 4) {
            imageView.setImageResource(R.mipmap.theme4big);
            image_position = 4;
        } else if (title == 5) {
            imageView.setImageResource(R.mipmap.theme5big);
            image_position = 5;
        } else if (title == 6) {
            imageView.setImageResource(R.mipmap.theme6big);
            image_position = 6;
        } else if (title >= 7) {
            // A stored theme is found by an id equal to the number; if none matches, the view
            // keeps what the layout showed. setImageResource(0) clears the foreground so the file
            // drawable set as background is visible.
            for (int i = 0; i < GetThemeObjects.size(); i++) {
                if (GetThemeObjects.get(i).getThemeId() == title) {
                    Drawable d = Drawable.createFromPath(GetThemeObjects.get(i).getNormalImgPath());
                    imageView.setImageResource(0);
                    imageView.setBackground(d);
                }
            }
            image_position = title;
        }

        // Feeds touch events from onTouchEvent into SwipeGestureDetector, which turns horizontal
        // flings into theme changes.
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        Button apply = (Button) findViewById(R.id.button_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the previewed theme number and writes 0 to WALLPAPERID alongside it.
                SharedPreferencesUtil.setInt("THEMEID", image_position);
                SharedPreferencesUtil.setInt("WALLPAPERID", 0);
                ToastCompat.makeText(ThemeDetailsActivity.this, "Theme applied successfully.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initView() {
        mainLayout = (FrameLayout) findViewById(R.id.mainlayout1);
        imageView = (ImageView) findViewById(R.id.image);
        time = (TextView) findViewById(R.id.time);
        date = (TextView) findViewById(R.id.date);
        day = (TextView) findViewById(R.id.day);
        slide = (ShimmerTextView) findViewById(R.id.slide);
        // Fixed sample values; the preview does not show the real clock.
        time.setText("06:32");
        day.setText("Wednesday");
        date.setText("Jun 15");
        Shimmer shimmer = new Shimmer();
        shimmer.start(slide);
        slide.setText("> Swipe to unlock");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector reports as handled stop here; the rest get the default handling.
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return super.onTouchEvent(event);

    }

    /**
     * Draws theme a. Built-in branches clear the background first so a stored theme's drawable
     * from an earlier swipe does not stay behind the new image; the stored branch clears the image
     * resource for the opposite reason. In the stored branch image_position changes only on a
     * match.
     */
    private void set_image_in_imageview(int a) {
        ImageView imageview = (ImageView) findViewById(R.id.image);
        if (a == 1) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.defaulttheme);
            image_position = 1;
        } else if (a == 2) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.theme2big);
            image_position = 2;
        } else if (a == 3) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.theme3big);
            image_position = 3;
        } else if (a == 4) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.theme4big);
            image_position = 4;
        } else if (a == 5) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.theme5big);
            image_position = 5;
        } else if (a == 6) {
            imageview.setBackground(null);
            imageview.setImageResource(R.mipmap.theme6big);
            image_position = 6;
        } else if (a >= 7) {
            for (int i = 0; i < GetThemeObjects.size(); i++) {
                if (GetThemeObjects.get(i).getThemeId() == a) {
                    Drawable d = Drawable.createFromPath(GetThemeObjects.get(i).getNormalImgPath());
                    imageview.setImageResource(0);
                    imageview.setBackground(d);
                    image_position = a;
                }
            }
        }
    }

    /**
     * Moves to the next theme with wrap-around: with maxImages 8, position 8 goes to 1, otherwise
     * the position goes up by one.
     */
    public void onLeftSwipe() {
        if (image_position == maxImages) {
            image_position = 1;
            set_image_in_imageview(image_position);
        } else {
            image_position = image_position + 1;
            set_image_in_imageview(image_position);
        }
    }

    /**
     * Moves to the previous theme with wrap-around: position 1 goes to maxImages, otherwise the
     * position goes down by one.
     */
    public void onRightSwipe() {
        if (image_position == 1) {
            image_position = maxImages;
            set_image_in_imageview(image_position);
        } else {
            image_position = image_position - 1;
            set_image_in_imageview(image_position);
        }
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();
                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;
                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftSwipe();
                }
                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onRightSwipe();
                }
            } catch (Exception e) {
                Log.e("YourActivity", "Error on gestures");
            }
            return false;
        }
    }
}
