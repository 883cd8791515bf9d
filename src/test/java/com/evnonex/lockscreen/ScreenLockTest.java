/*
 * Drives the app's activities under Robolectric and checks what they do. It clicks views, draws
 * patterns and types PINs through Gestures, then checks what lands in the LOCKSCREEN preferences,
 * which activity or service starts next, and which toast or dialog shows. Robolectric gives each
 * test a fresh application, so values seeded in one test never reach another. Keys such as
 * LOCKTYPE, PINKEY or PATTERNKEY are written before start() because start() runs onCreate at once.
 * next() pops started intents in order, so each is read right after the click that caused it.
 */
package com.evnonex.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evnonex.lockscreen.applock.PasswordSetActivity;
import com.evnonex.lockscreen.applock.PasswordVerifyActivity;
import com.evnonex.lockscreen.applock.lock9.Lock9View;
import com.evnonex.lockscreen.service.LockerService;
import com.evnonex.lockscreen.themeactivities.ThemeActivity;
import com.evnonex.lockscreen.wallpaperactivites.WallpaperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Main screen, exit dialog, CheckLock, ScreenLockActivity, PinActivity and PatternActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

    /**
     * Set in setUp; used for shadow queries on started services and on system services such as the
     * vibrator.
     */
    private Application app;
    /**
     * Tests write keys here before starting an activity and read them back afterwards to see what
     * the activity stored.
     */
    private SharedPreferences lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lock = app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // clicks reach a resumed, laid-out screen.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Intent next(Activity activity) {
        // Removes and returns the oldest intent this activity started that was not read yet, or
        // null when none is left; tests assert null to show a click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Needs an intent with an explicit component; the null check comes first so a missing start
     * fails with a readable message instead of inside getComponent.
     */
    private static void assertOpens(Class<?> expected, Intent intent) {
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** The view under root whose text is exactly label, as a user finds it. */
    private static View labelled(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns views whose text merely contains label, ignoring case, so
        // the loop below keeps only an exact match.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label)) return view;
        }
        throw new AssertionError("no control labelled " + label);
    }

    @Test
    public void mainScreenEntriesOpenTheirScreensAndLockerServiceStarts() {
        // With overlays allowed, MainActivity starts LockerService during setup instead of asking
        // for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = start(MainActivity.class);
        assertOpens(LockerService.class, shadowOf(app).getNextStartedService());
        // Both sizes default to 0 when absent, so a positive value shows MainActivity measured and
        // stored the screen.
        assertTrue(app.getSharedPreferences("AppLockScreenHeight", 0).getInt("ScreenHeight", 0) > 0);
        assertTrue(app.getSharedPreferences("AppLockScreenWidth", 0).getInt("ScreenWidth", 0) > 0);

        main.findViewById(R.id.screenlock).performClick();
        assertOpens(CheckLock.class, next(main));
        main.findViewById(R.id.themes).performClick();
        assertOpens(ThemeActivity.class, next(main));
        main.findViewById(R.id.wallpaper).performClick();
        assertOpens(WallpaperActivity.class, next(main));
        // No is_password_set flag exists yet, so App Lock goes to first-time password setup,
        // marked by the FirstTimePWSet extra.
        main.findViewById(R.id.applock).performClick();
        Intent appLock = next(main);
        assertOpens(PasswordSetActivity.class, appLock);
        assertTrue(appLock.getBooleanExtra("FirstTimePWSet", false));

        // The flag is changed after start and the same activity is clicked again, which shows the
        // choice is made on each click.
        app.getSharedPreferences("MyPreferences", 0).edit().putBoolean("is_password_set", true).commit();
        main.findViewById(R.id.applock).performClick();
        assertOpens(PasswordVerifyActivity.class, next(main));
    }

    @Test
    public void oldOnOffStringsBecomeBooleans() {
        // Seeds both switches as the strings on and off; MainActivity must rewrite them as
        // booleans true and false.
        lock.edit().putString("NOTTFICATIONONOFF", "on").putString("VIBRATIONONOFF", "off").commit();
        start(MainActivity.class);
        // getAll shows the stored value's real type; getBoolean would throw ClassCastException if
        // a string were still stored.
        assertEquals(true, lock.getAll().get("NOTTFICATIONONOFF"));
        assertEquals(false, lock.getAll().get("VIBRATIONONOFF"));
    }

    @Test
    public void withoutOverlayPermissionTheAccessDialogAsksUntilGranted() {
        MainActivity main = start(MainActivity.class);
        // Overlays are not allowed here, so setup starts no service and shows the access dialog
        // instead.
        assertNull(shadowOf(app).getNextStartedService());
        // First pass: the permission is still denied when Settings returns; second pass: it has
        // been granted.
        for (boolean granted : new boolean[] {false, true}) {
            Dialog access = ShadowDialog.getLatestDialog();
            assertTrue(access.isShowing());
            access.findViewById(R.id.btnTurnOnAccess).performClick();
            // The button opens this package's overlay settings for a result with REQUEST_CODE, so
            // MainActivity checks again when it returns.
            ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            assertEquals(MainActivity.REQUEST_CODE, settings.requestCode);

            ShadowSettings.setCanDrawOverlays(granted);
            // RESULT_CANCELED is sent in both passes, so what MainActivity does next can only
            // depend on the permission itself.
            shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            // Still denied: a new access dialog; granted: the service starts and no dialog is left.
            assertEquals(!granted, ShadowDialog.getLatestDialog() != access
                    && ShadowDialog.getLatestDialog().isShowing());
            // Only the granted pass may start the service; since the queue is popped, a service
            // started during setup would already be gone.
            assertEquals(granted, shadowOf(app).getNextStartedService() != null);
        }
    }

    private Dialog exitDialog(MainActivity main) {
        // A full down/up Back press is sent; the activity must stay open until the dialog is
        // answered.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("Back waits for the dialog's answer", main.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitDialogNoClosesAndYesSearchesTheStoreOnlyOnline() {
        MainActivity main = start(MainActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        // A repeat count of 1 marks a Back that is being held; such a repeat must not open a
        // second dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1));
        assertSame("a held Back shows no dialog", before, ShadowDialog.getLatestDialog());

        // No finishes the activity without starting anything.
        labelled(exitDialog(main).getWindow().getDecorView(), "No").performClick();
        assertTrue(main.isFinishing());
        assertNull(next(main));

        // A new activity for each answer, since the previous one is already finishing.
        main = start(MainActivity.class);
        labelled(exitDialog(main).getWindow().getDecorView(), "Yes").performClick();
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://search?q="));
        assertTrue(main.isFinishing());

        // Marks every network Robolectric knows as disconnected; the true argument keeps each
        // available but not connected, so the online check fails.
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : networks.getAllNetworkInfo()) {
            shadowOf(networks).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        main = start(MainActivity.class);
        labelled(exitDialog(main).getWindow().getDecorView(), "Yes").performClick();
        // Offline, Yes starts nothing and shows the connection toast instead.
        assertNull(next(main));
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkLockWithoutLockOpensSettingsAtOnce() {
        // No LOCKTYPE is stored, so CheckLock has nothing to verify and forwards straight to
        // ScreenLockActivity with activity=checklock, then finishes.
        CheckLock check = start(CheckLock.class);
        Intent settings = next(check);
        assertOpens(ScreenLockActivity.class, settings);
        assertEquals("checklock", settings.getStringExtra("activity"));
        assertTrue(check.isFinishing());
    }

    @Test
    public void checkLockPinWrongThenRightWithVibration() {
        // Stored PIN 1234 with vibration turned on.
        lock.edit().putString("LOCKTYPE", "PIN").putString("PINKEY", "1234").putBoolean("VIBRATIONONOFF", true).commit();
        CheckLock check = start(CheckLock.class);
        View root = check.findViewById(R.id.pinLockLayout);
        // Cancel is gone from the pad: 0 and DEL still stand under 8 and 9.
        assertEquals(check.findViewById(R.id.tteight).getLeft(), check.findViewById(R.id.ttzero).getLeft());
        assertEquals(check.findViewById(R.id.ttnine).getLeft(), check.findViewById(R.id.ttdel).getLeft());
        // 1243 has the right digits in the wrong order; the fourth digit triggers the check, which
        // rejects it and stays on the pad.
        Gestures.typePin(root, "1243");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertNull(next(check));
        assertFalse(check.isFinishing());

        // Types 1, 2, 9, deletes the 9, then types 3 and 4, so the entry reads 1234; this only
        // works if the wrong attempt emptied the entry.
        Gestures.typePin(root, "129");
        root.findViewById(R.id.ttdel).performClick();
        Gestures.typePin(root, "34");
        Intent settings = next(check);
        assertOpens(ScreenLockActivity.class, settings);
        assertEquals("pinlock", settings.getStringExtra("key"));
        assertTrue(check.isFinishing());
        // With VIBRATIONONOFF true the run vibrates; the shadow reports the length of the last
        // vibrate call, 500 ms.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void checkLockPatternWrongThenRightWithoutVibration() {
        // PATTERNKEY holds the dots as digits in drawing order: 1235 is the top row, then the
        // centre; no vibration flag is stored.
        lock.edit().putString("LOCKTYPE", "PATTERN").putString("PATTERNKEY", "1235").commit();
        CheckLock check = start(CheckLock.class);
        Lock9View pattern = (Lock9View) check.findViewById(R.id.lock_9_view);
        // 1-2-3-6 shares the first three dots but ends on the middle row's right dot instead of
        // the centre.
        Gestures.drawPattern(pattern, 1, 2, 3, 6);
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertNull(next(check));

        Gestures.drawPattern(pattern, 1, 2, 3, 5);
        Intent settings = next(check);
        assertOpens(ScreenLockActivity.class, settings);
        assertEquals("patternlock", settings.getStringExtra("key"));
        assertTrue(check.isFinishing());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void screenLockChoicesAndBack() {
        // A PIN lock is stored first, so choosing None is a real change.
        lock.edit().putString("LOCKTYPE", "PIN").commit();
        ScreenLockActivity screen = start(ScreenLockActivity.class);
        // None writes LOCKTYPE at once; PIN and Pattern open their setup screens.
        screen.findViewById(R.id.noneradiobtn).performClick();
        assertEquals("NONE", lock.getString("LOCKTYPE", null));
        screen.findViewById(R.id.pinradiobtn).performClick();
        assertOpens(PinActivity.class, next(screen));
        screen.findViewById(R.id.patternradiobtn).performClick();
        assertOpens(PatternActivity.class, next(screen));
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenLockTogglesFlipTheStoredBooleans() {
        // Notifications start on and one tap turns them off; VIBRATIONONOFF is unset and one tap
        // turns it on, so an unset value counts as off.
        lock.edit().putBoolean("NOTTFICATIONONOFF", true).commit();
        ScreenLockActivity screen = start(ScreenLockActivity.class);
        screen.findViewById(R.id.notifyonoff).performClick();
        assertFalse(lock.getBoolean("NOTTFICATIONONOFF", true));
        screen.findViewById(R.id.vibrateonoff).performClick();
        assertTrue(lock.getBoolean("VIBRATIONONOFF", false));
        screen.findViewById(R.id.vibrateonoff).performClick();
        assertFalse(lock.getBoolean("VIBRATIONONOFF", true));
    }

    @Test
    public void pinTypedTwiceBecomesTheLock() {
        // A pattern key is stored first, so the test can see that saving a PIN removes it.
        lock.edit().putString("PATTERNKEY", "1235").commit();
        PinActivity pin = start(PinActivity.class);
        View root = pin.findViewById(R.id.pinLockLayout);
        Gestures.typePin(root, "0427");
        // The first entry is held, not saved, and the user is asked to type it again.
        assertEquals("Re-enter password", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.contains("PINKEY"));
        Gestures.typePin(root, "0427");
        assertEquals("0427", lock.getString("PINKEY", null));
        assertEquals("PIN", lock.getString("LOCKTYPE", null));
        // Saving a PIN removes the stored pattern, so only one lock key remains.
        assertNull(lock.getString("PATTERNKEY", null));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void pinMismatchStartsOverFromTheFirstEntry() {
        PinActivity pin = start(PinActivity.class);
        View root = pin.findViewById(R.id.pinLockLayout);
        Gestures.typePin(root, "1111");
        Gestures.typePin(root, "2222");
        // 1111 then 2222 do not match; nothing is saved and the screen stays open.
        assertEquals("Password did not match. Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.contains("PINKEY"));
        assertFalse(pin.isFinishing());
        // After a mismatch the next entry counts as a first entry again, so this 2222 asks for a
        // re-entry instead of being saved.
        Gestures.typePin(root, "2222");
        assertEquals("Re-enter password", ShadowToast.getTextOfLatestToast());
        Gestures.typePin(root, "2222");
        assertEquals("2222", lock.getString("PINKEY", null));
    }

    @Test
    public void pinDeleteKeyDropsTheLastDigit() {
        PinActivity pin = start(PinActivity.class);
        View root = pin.findViewById(R.id.pinLockLayout);
        View delete = root.findViewById(R.id.ttdel);
        // Delete on an empty entry leaves it empty, as the final 1234 shows.
        delete.performClick();
        Gestures.typePin(root, "129");
        delete.performClick();
        Gestures.typePin(root, "3");
        // The entry is now 1, 2, 3 (9 was deleted); three digits trigger no check and so no toast.
        assertEquals("no fourth digit yet", 0, ShadowToast.shownToastCount());
        // The 4 completes the first entry 1234, and the next four digits confirm it.
        Gestures.typePin(root, "4" + "1234");
        assertEquals("1234", lock.getString("PINKEY", null));
    }

    @Test
    public void patternDrawnTwiceBecomesTheLockAndShortOnesDoNotCount() {
        // A PIN is stored first, so the test can see that saving a pattern removes it.
        lock.edit().putString("PINKEY", "1234").commit();
        PatternActivity activity = start(PatternActivity.class);
        Lock9View pattern = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // Three dots are rejected without counting as a first drawing, because the four-dot
        // drawing after it is still treated as the first.
        Gestures.drawPattern(pattern, 1, 2, 3);
        assertEquals("Connect at least 4 dots. Try again", ShadowToast.getTextOfLatestToast());
        Gestures.drawPattern(pattern, 1, 2, 3, 6);
        assertEquals("Re-draw pattern", ShadowToast.getTextOfLatestToast());
        // A short drawing during confirmation is rejected too but keeps the first drawing, so the
        // next 1-2-3-6 confirms it.
        Gestures.drawPattern(pattern, 1, 2);
        assertEquals("Connect at least 4 dots. Try again", ShadowToast.getTextOfLatestToast());
        Gestures.drawPattern(pattern, 1, 2, 3, 6);
        // Dots 1, 2, 3, 6 are stored as the string 1236.
        assertEquals("1236", lock.getString("PATTERNKEY", null));
        assertEquals("PATTERN", lock.getString("LOCKTYPE", null));
        assertNull(lock.getString("PINKEY", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void patternMismatchStartsOver() {
        PatternActivity activity = start(PatternActivity.class);
        Lock9View pattern = (Lock9View) activity.findViewById(R.id.lock_9_view);
        Gestures.drawPattern(pattern, 1, 2, 3, 6);
        // 1-4-7-8 differs from 1-2-3-6; the mismatch discards the first drawing.
        Gestures.drawPattern(pattern, 1, 4, 7, 8);
        assertEquals("Pattern did not match. Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.contains("PATTERNKEY"));
        // So 1-4-7-8 drawn again counts as a new first drawing and asks for a re-draw instead of
        // saving.
        Gestures.drawPattern(pattern, 1, 4, 7, 8);
        assertEquals("Re-draw pattern", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
