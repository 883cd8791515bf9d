/*
 * Resolves this package's launcher activity the way a home screen would and starts it with the
 * same MAIN/LAUNCHER intent. It prints every shown, non-empty text in its window and in any dialog
 * on top, then saves the window as a PNG. Native graphics mode makes drawing into the Bitmap
 * produce real pixels.
 */
package com.evnonex.lockscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test): what a launcher does, then the texts
 * on the screen are printed and the window is written to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity declares the launcher category, and the
        // next line would then throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Loads the activity class by its manifest name; the generic cast is unchecked, hence the
        // suppression.
        Class<Activity> launcher = (Class<Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + info.activityInfo.name + ", the screen shows:");
        printTexts(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Over it, a dialog shows:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The size comes from the layout done by setup(); createBitmap throws on a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The window is in target/start.png");
    }

    private static void printTexts(View view) {
        // A shown TextView with text is printed and not descended into; Buttons are TextViews, so
        // their labels print too, while hidden or empty views print nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
