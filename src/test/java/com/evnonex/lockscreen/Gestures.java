package com.evnonex.lockscreen;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evnonex.lockscreen.applock.lock9.Lock9View;

/** Touches for the tests: a pattern drawn on a Lock9View, a PIN typed on a service_pin pad. */
public class Gestures {

    /**
     * Indexed by digit value: index 0 is ttzero, so digit - '0' picks the key for that digit.
     */
    private static final int[] DIGIT_KEYS = {R.id.ttzero, R.id.ttone, R.id.tttwo, R.id.ttthree,
            R.id.ttfour, R.id.ttfive, R.id.ttsix, R.id.ttseven, R.id.tteight, R.id.ttnine};

    /** Drags a finger over the given dots (1 to 9, row by row) and lifts it. */
    public static void drawPattern(Lock9View view, int... dots) {
        // A view never laid out has width and height 0, which puts every dot at (0, 0). A 300 x
        // 300 box gives 100-pixel cells.
        if (view.getWidth() == 0) {
            view.layout(0, 0, 300, 300);
        }
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot 5 in a 300 x 300 view: column 4 % 3 = 1, row 4 / 3 = 1, so x = y = 1.5 * 100 =
            // 150, the cell centre.
            float x = ((dots[i] - 1) % 3 + 0.5f) * view.getWidth() / 3f;
            float y = ((dots[i] - 1) / 3 + 0.5f) * view.getHeight() / 3f;
            // All events share one time, so the whole pattern is a single instant gesture.
            touch(view, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == dots.length - 1) {
                // The up at the last dot ends the gesture. A single dot gets a down, then an up.
                touch(view, time, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The obtained event goes back to the pool once dispatch has returned.
        event.recycle();
    }

    /** Taps the digit keys of the pad under root, one per character of pin. */
    public static void typePin(View root, String pin) {
        for (char digit : pin.toCharArray()) {
            // A character that is not 0 to 9 falls outside DIGIT_KEYS and throws.
            root.findViewById(DIGIT_KEYS[digit - '0']).performClick();
        }
    }
}
