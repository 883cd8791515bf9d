package com.evnonex.lockscreen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** J3 theme import by share, J10 gallery, J11 preview, J12 theme backgrounds, J13 wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    // J3: a 3-image share with a subject reaches the confirm dialog; Enable imports theme 7.
    @Test
    public void shareImportsThemeAndSharingItAgainOnlyAppliesIt() throws Exception {
        MainActivity main = share("Sea", png(), png(), png());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Do you want to apply this theme ?", text(confirm, R.id.pic_reset_txt));
        assertNotNull(confirm.findViewById(R.id.iconImg).getBackground());
        enable(confirm);

        CustomTheme sea = AppLockUtils.ReteriveThemeDetails(app).get(0);
        assertEquals("Sea", sea.getThemeName());
        assertEquals(7, sea.getThemeId());
        assertEquals(7, prefs.getInt("THEMEID", 0));
        assertEquals(0, prefs.getInt("WALLPAPERID", -1));
        // Robolectric's MediaStore hands every picture back as 100 x 100: the original is scaled to the
        // screen width (320) in proportion and saved, its temporary copy deleted.
        Bitmap original = BitmapFactory.decodeFile(sea.getNormalImgPath());
        assertEquals(320, original.getWidth());
        assertEquals(320, original.getHeight());
        assertTrue(new File(sea.getIconPath()).length() > 0);
        assertTrue(new File(sea.getThumbnailPath()).length() > 0);
        assertNull(sea.getPatternIconPath());
        assertFalse(new File(sea.getNormalImgPath().replace("original", "temp_original")).exists());
        assertTrue(main.findViewById(R.id.mainLayout).getBackground() instanceof BitmapDrawable);

        // A 4-image share: the next id, with the pattern icon.
        share("Forest", png(), png(), png(), png());
        enable(ShadowAlertDialog.getLatestAlertDialog());
        CustomTheme forest = AppLockUtils.ReteriveThemeDetails(app).get(1);
        assertEquals(8, forest.getThemeId());
        assertEquals(8, prefs.getInt("THEMEID", 0));
        assertTrue(new File(forest.getPatternIconPath()).length() > 0);

        // Sharing "Sea" again only makes it current: no dialog, no new theme.
        prefs.edit().putInt("WALLPAPERID", 1).commit();
        ShadowAlertDialog.reset();
        share("Sea", png(), png(), png());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Theme applied successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(7, prefs.getInt("THEMEID", 0));
        assertEquals(0, prefs.getInt("WALLPAPERID", -1));
        assertEquals(2, AppLockUtils.ReteriveThemeDetails(app).size());
    }

    private MainActivity share(String name, File... images) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File image : images) {
            uris.add(Uri.fromFile(image));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra(Intent.EXTRA_SUBJECT, name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private File png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("img", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps Enable and waits for ApplyTheme's work and its toast on the main thread. */
    private static void enable(AlertDialog confirm) throws InterruptedException {
        ShadowToast.reset();
        confirm.findViewById(R.id.pic_dialog_yes).performClick();
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("Theme applied successfully.", ShadowToast.getTextOfLatestToast());
    }
}
