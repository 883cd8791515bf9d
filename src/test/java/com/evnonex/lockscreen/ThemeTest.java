/*
 * Covers importing, listing, previewing and applying themes and picking a wallpaper. It checks
 * THEMEID, WALLPAPERID, WALLPAPERPATH and THEMELIST in LOCKSCREEN and the backgrounds the screens
 * then show. share() starts MainActivity with an ACTION_SEND_MULTIPLE intent of png() files to run
 * the real import. importTheme writes a single THEMELIST entry directly for tests that only need a
 * stored theme. enable() pumps the main looper until the apply toast shows, so later checks see
 * finished work.
 */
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.Utils.CustomTheme;
import com.etsy.android.grid.StaggeredGridView;
import com.evnonex.lockscreen.themeactivities.ThemeActivity;
import com.evnonex.lockscreen.themeactivities.ThemeDetailsActivity;
import com.evnonex.lockscreen.view.LockScreenView;
import com.evnonex.lockscreen.wallpaperactivites.WallpaperActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Theme import by share, the gallery, the preview, theme backgrounds and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Set in setUp; used for files, system services and new views.
     */
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        // Lets MainActivity started by share() go on to handle the shared images instead of
        // stopping at its access dialog.
        ShadowSettings.setCanDrawOverlays(true);
    }

    // A 3-image share with a subject reaches the confirm dialog; Enable imports theme 7, its image
    // files decoded as on a phone (real graphics).
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareImportsThemeAndSharingItAgainOnlyAppliesIt() throws Exception {
        // Two images are not enough for a theme; three or more bring up the confirm dialog.
        share("Two", png(), png());
        assertNull("two images are too few for a theme", ShadowAlertDialog.getLatestAlertDialog());
        MainActivity main = share("Sea", png(), png(), png());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Do you want to apply this theme ?", text(confirm, R.id.pic_reset_txt));
        // The dialog shows an icon built from the shared images.
        assertNotNull(confirm.findViewById(R.id.iconImg).getBackground());
        enable(confirm);

        // The list keeps import order, so index 0 is the first theme imported.
        CustomTheme sea = AppLockUtils.ReteriveThemeDetails(app).get(0);
        assertEquals("Sea", sea.getThemeName());
        // The first import gets id 7, after the six built-in themes.
        assertEquals(7, sea.getThemeId());
        assertEquals(7, prefs.getInt("THEMEID", 0));
        // Applying a theme resets WALLPAPERID to 0, so the theme shows instead of a wallpaper.
        assertEquals(0, prefs.getInt("WALLPAPERID", -1));
        // Robolectric's MediaStore hands every picture back as 100 x 100: the original is scaled to the
        // screen width (320) in proportion and saved, its temporary copy deleted.
        Bitmap original = BitmapFactory.decodeFile(sea.getNormalImgPath());
        assertEquals(320, original.getWidth());
        assertEquals(320, original.getHeight());
        assertTrue(new File(sea.getIconPath()).length() > 0);
        assertTrue(new File(sea.getThumbnailPath()).length() > 0);
        // Three images give no pattern icon; the four-image share below does.
        assertNull(sea.getPatternIconPath());
        assertFalse(new File(sea.getNormalImgPath().replace("original", "temp_original")).exists());
        // MainActivity's own background becomes the imported image.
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
        // Cleared so that a null latest dialog below means this share showed none.
        ShadowAlertDialog.reset();
        share("Sea", png(), png(), png());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Theme applied successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(7, prefs.getInt("THEMEID", 0));
        assertEquals(0, prefs.getInt("WALLPAPERID", -1));
        // Still two themes: the repeated name added no entry.
        assertEquals(2, AppLockUtils.ReteriveThemeDetails(app).size());
    }

    // The gallery has a "Themes" header with back, the six built-in tiles and one per imported
    // theme; a tile opens its preview with its number and, once themes are imported, their paths and ids.
    @Test
    public void galleryTilesOpenTheirPreview() throws Exception {
        ThemeActivity gallery = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        StaggeredGridView grid = gallery.findViewById(R.id.grid_view);
        // One header item plus the six built-in themes.
        assertEquals(1 + 6, grid.getAdapter().getCount());
        // The header sits at position 0, so a position equals its theme number: position 2 opens
        // title 2, and position 7 later opens the first import.
        grid.performItemClick(null, 2, 2);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ThemeDetailsActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getIntExtra("title", 0));
        // Before any import, a preview gets no list of imported paths.
        assertNull(preview.getStringArrayListExtra("themepaths"));

        File image = importTheme(7, "Dunes");
        gallery = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        grid = gallery.findViewById(R.id.grid_view);
        assertEquals(1 + 7, grid.getAdapter().getCount());
        // Builds tile 7 straight from the adapter to inspect its name and image.
        View tile = grid.getAdapter().getView(7, null, grid);
        assertEquals("Dunes", ((TextView) tile.findViewById(R.id.txt_line1)).getText().toString());
        assertNotNull(((android.widget.ImageView) tile.findViewById(R.id.theme_image)).getDrawable());
        grid.performItemClick(null, 7, 7);
        preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(7, preview.getIntExtra("title", 0));
        // The paths and ids lists run in parallel, one item per imported theme.
        assertEquals(Arrays.asList(image.getPath()), preview.getStringArrayListExtra("themepaths"));
        assertEquals(Arrays.asList(7), preview.getIntegerArrayListExtra("themeids"));
        TextView header = gallery.findViewById(R.id.tittle);
        assertEquals("Themes", header.getText().toString());
        gallery.findViewById(R.id.back).performClick();
        assertTrue(gallery.isFinishing());
    }

    // Swipes cycle 6 -> 7 (the imported image) -> 1 and back round; Apply stores the theme shown
    // and drops the wallpaper.
    @Test
    public void previewSwipesWrapRoundAndApplyStoresTheTheme() throws Exception {
        File image = importTheme(7, "Dunes");
        // A wallpaper is set so the test can see that Apply drops it.
        prefs.edit().putInt("WALLPAPERID", 1).commit();
        // Opens on built-in theme 6, the last one, with one imported theme after it.
        Intent intent = new Intent(app, ThemeDetailsActivity.class).putExtra("title", 6)
                .putStringArrayListExtra("themepaths", new ArrayList<>(Arrays.asList(image.getPath())))
                .putIntegerArrayListExtra("themeids", new ArrayList<>(Arrays.asList(7)));
        ThemeDetailsActivity preview = Robolectric.buildActivity(ThemeDetailsActivity.class, intent).setup().get();
        android.widget.ImageView shown = preview.findViewById(R.id.image);
        // getCreatedFromResId tells which built-in image is shown.
        assertEquals(R.mipmap.theme6big, shadowOf(shown.getDrawable()).getCreatedFromResId());
        // 300 to 20 is a leftward fling and moves forward, 6 to 7; the imported image is set as a
        // background bitmap.
        fling(preview, 300, 20);
        assertTrue(shown.getBackground() instanceof BitmapDrawable);
        // Forward again wraps from 7 to 1, the default image, and the imported background is
        // cleared.
        fling(preview, 300, 20);
        assertEquals(R.mipmap.defaulttheme, shadowOf(shown.getDrawable()).getCreatedFromResId());
        assertNull(shown.getBackground());
        // Rightward flings go back, 1 to 7, then 7 to 6.
        fling(preview, 20, 300);
        fling(preview, 20, 300);
        assertEquals(R.mipmap.theme6big, shadowOf(shown.getDrawable()).getCreatedFromResId());
        // Forward to 7, the theme Apply then stores.
        fling(preview, 300, 20);
        preview.findViewById(R.id.button_apply).performClick();
        assertEquals(7, prefs.getInt("THEMEID", 0));
        assertEquals(0, prefs.getInt("WALLPAPERID", -1));
        assertEquals("Theme applied successfully.", ShadowToast.getTextOfLatestToast());
    }

    // A built-in id shows its blurred image, an imported id its image blurred (at 40 %), and an
    // id of none of them the default.
    @Test
    public void screensShowTheCurrentThemeBackground() throws Exception {
        // Id 7 with no stored THEMELIST gives the screen no background at all.
        prefs.edit().putInt("THEMEID", 7).commit();
        assertNull("an imported id with no theme list", screenLockBackground());
        prefs.edit().putInt("THEMEID", 3).commit();
        assertEquals(R.mipmap.theme3bigblur, shadowOf(screenLockBackground()).getCreatedFromResId());
        importTheme(7, "Dunes");
        prefs.edit().putInt("THEMEID", 7).commit();
        // importTheme writes a 100 x 50 image; 40 % of that is 40 x 20.
        Bitmap blurred = ((BitmapDrawable) screenLockBackground()).getBitmap();
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // 0 is no theme id, so the default blurred image is used.
        prefs.edit().putInt("THEMEID", 0).commit();
        assertEquals(R.mipmap.defaultthemeblur, shadowOf(screenLockBackground()).getCreatedFromResId());
    }

    // A picked image becomes the lock-screen background; a cancelled pick changes nothing;
    // applying a theme brings the theme back.
    @Test
    public void pickedWallpaperShowsUntilAThemeIsApplied() throws Exception {
        // The same theme 2 is applied at the end to show a theme overrides the wallpaper.
        prefs.edit().putInt("THEMEID", 2).commit();
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        wallpaper.findViewById(R.id.button_pick).performClick();
        Intent pick = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick leaves WALLPAPERID at its default 0.
        shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(0, prefs.getInt("WALLPAPERID", 0));
        wallpaper.findViewById(R.id.button_pick).performClick();
        pick = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
        // RESULT_OK with a file URI of a real PNG, as a picker would return.
        shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        assertEquals(1, prefs.getInt("WALLPAPERID", 0));
        // WALLPAPERPATH points to a non-empty image file.
        assertTrue(new File(prefs.getString("WALLPAPERPATH", null)).length() > 0);
        assertEquals("Wallpaper applied successfully.", ShadowToast.getTextOfLatestToast());
        // A LockScreenView is built directly; settingLockScreenBackground sets its background from
        // the stored settings.
        LockScreenView lock = new LockScreenView(app);
        lock.settingLockScreenBackground();
        assertTrue(lock.getBackground() instanceof BitmapDrawable);

        // A built-in theme, so no imported paths are needed.
        Intent theme = new Intent(app, ThemeDetailsActivity.class).putExtra("title", 2);
        Robolectric.buildActivity(ThemeDetailsActivity.class, theme).setup().get()
                .findViewById(R.id.button_apply).performClick();
        // Called again after Apply, it now uses theme 2's blurred image instead of the wallpaper.
        lock.settingLockScreenBackground();
        assertEquals(R.mipmap.theme2bigblur, shadowOf(lock.getBackground()).getCreatedFromResId());
    }

    /** Stores an imported theme as MainActivity does: its image and its entry in THEMELIST. */
    private File importTheme(int id, String name) throws Exception {
        // Width and height differ so the blur test can check that both scale the same way.
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("theme", ".png", app.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomTheme theme = new CustomTheme();
        theme.setThemeId(id);
        theme.setThemeName(name);
        theme.setNormalImgPath(file.getPath());
        theme.setThumbnailPath(file.getPath());
        // THEMELIST is overwritten with a one-item list, so a second call replaces the first theme
        // instead of adding to it.
        prefs.edit().putString("THEMELIST", new Gson().toJson(Arrays.asList(theme))).commit();
        return file;
    }

    private Drawable screenLockBackground() {
        // A fresh ScreenLockActivity on each call, so it reads the THEMEID stored just before.
        return Robolectric.buildActivity(ScreenLockActivity.class).setup().get().findViewById(R.id.mainLayout).getBackground();
    }

    /** A quick horizontal fling from x1 to x2 on the preview. */
    private static void fling(Activity activity, float x1, float x2) {
        // Three events 20 ms apart on y = 100; x2 below x1 makes a leftward fling.
        long t = android.os.SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 100, 0));
    }

    private MainActivity share(String name, File... images) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File image : images) {
            uris.add(Uri.fromFile(image));
        }
        // The theme name travels as EXTRA_SUBJECT and the images as EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra(Intent.EXTRA_SUBJECT, name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private File png() throws Exception {
        // Only the file matters, not its pixels: Robolectric's MediaStore returns every picture as
        // 100 x 100.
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
        // Cleared so the loop waits for this apply's toast, not an earlier one.
        ShadowToast.reset();
        confirm.findViewById(R.id.pic_dialog_yes).performClick();
        // Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round so posted
        // work and the toast can run.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("Theme applied successfully.", ShadowToast.getTextOfLatestToast());
    }
}
