/*
 * Drives the app-lock screens under Robolectric the way a user would, by building activities,
 * typing PINs and drawing patterns through the Gestures helpers, then checking toasts, started
 * intents and the "MyPreferences" values the screens write. The list tests seed the package
 * manager with a fixed set of launcher apps, set the usage-stats app-op mode, and read each app's
 * lock state back from the "lockStatusPref" preferences. setUp runs before each test and makes
 * AsyncTask work run inline, so background loading is finished by the time a test asserts. The
 * helpers at the end find rows, dialogs, hints and menu items by resource id.
 */
package com.evnonex.lockscreen.applock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evnonex.lockscreen.Gestures;
import com.evnonex.lockscreen.MainActivity;
import com.evnonex.lockscreen.applock.lock9.Lock9View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** App-lock entry (password set / verify) and the app list. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * The Robolectric application, fetched again before each test.
     */
    private Application app;
    /**
     * The same preferences file the lock screens write password, pwType and is_password_set to;
     * the tests read it to see what was stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Reports the draw-over-other-apps permission as granted for every test.
        ShadowSettings.setCanDrawOverlays(true);
        // Runs every AsyncTask's work on the calling thread, so lists loaded in the background are
        // already filled when the activity is built or the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // No password yet -> the set screen; a PIN typed twice (a digit deleted on the way) is stored
    // and opens the app list; a mismatching confirmation starts over.
    @Test
    public void firstPinIsSetTwiceAndOpensTheList() {
        // With no stored password, the app-lock entry must lead to PasswordSetActivity;
        // enterAppLock asserts that before returning the screen.
        Activity set = enterAppLock(PasswordSetActivity.class);
        View pad = set.findViewById(R.id.fragment_container);
        Gestures.typePin(pad, "1234");
        // A second entry that differs from the first is refused with a toast, and nothing is
        // stored.
        Gestures.typePin(pad, "5678");
        assertEquals("Confirm Pincode did not matched try again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("password"));
        // Typing "258" and then deleting leaves "25"; the next "90" completes the first entry
        // "2590", and the remaining "2590" confirms it, so "2590" is what gets stored.
        Gestures.typePin(pad, "258");
        pad.findViewById(R.id.ttdel).performClick();
        Gestures.typePin(pad, "902590");
        assertEquals("2590", prefs.getString("password", null));
        assertEquals("pwTypePin", prefs.getString("pwType", null));
        assertTrue(prefs.getBoolean("is_password_set", false));
        assertStarted(set, AppLockMainActivity.class);
        // The set screen finishes itself once it has launched the list.
        assertTrue(set.isFinishing());
    }

    // The pattern control; too short and a mismatch are refused, a match is stored.
    @Test
    public void firstPatternIsSetTwiceAndOpensTheList() {
        // Builds the set screen directly with FirstTimePWSet true, instead of going through
        // MainActivity.
        Activity set = startSet(true);
        set.findViewById(R.id.button_pattern).performClick();
        // Idles so the switch to the pattern control, posted to the main thread, has finished
        // before its views are looked up.
        shadowOf(getMainLooper()).idle();
        Lock9View lock9 = set.findViewById(R.id.lock_9_view);
        TextView prompt = set.findViewById(R.id.textView);
        // Dots are numbered 1 to 9, and a pattern of three dots is refused as too short.
        Gestures.drawPattern(lock9, 1, 2, 3);
        assertEquals("Connect at least 4 dots. Try again", ShadowToast.getTextOfLatestToast());
        // A valid four-dot pattern moves the prompt on to the confirmation step.
        Gestures.drawPattern(lock9, 1, 2, 3, 6);
        assertEquals("Re-Draw Pattern", prompt.getText().toString());
        // A confirmation that differs from the first pattern sends the prompt back to "Draw
        // Pattern", and nothing is stored.
        Gestures.drawPattern(lock9, 1, 2, 3, 9);
        assertEquals("Both Pattern did not match - Try again", ShadowToast.getTextOfLatestToast());
        assertEquals("Draw Pattern", prompt.getText().toString());
        assertFalse(prefs.contains("password"));
        Gestures.drawPattern(lock9, 7, 5, 3, 6);
        Gestures.drawPattern(lock9, 7, 5, 3, 6);
        // The pattern is stored as its dot numbers in drawing order, so the dots 7, 5, 3, 6 become
        // "7536".
        assertEquals("7536", prefs.getString("password", null));
        assertEquals("pwTypePattern", prefs.getString("pwType", null));
        assertTrue(prefs.getBoolean("is_password_set", false));
        assertStarted(set, AppLockMainActivity.class);
        assertTrue(set.isFinishing());
    }

    // With a PIN set the entry asks for it; a wrong one is refused and clears, the right one opens the list.
    @Test
    public void setPinIsVerified() {
        // Seeding a stored PIN makes the app-lock entry lead to the verify screen instead.
        storePassword("pwTypePin", "4321");
        Activity verify = enterAppLock(PasswordVerifyActivity.class);
        View root = verify.findViewById(android.R.id.content);
        // "4320" is one digit off the stored PIN, so it only produces a toast and starts no
        // activity.
        Gestures.typePin(root, "4320");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(verify).getNextStartedActivity());
        Gestures.typePin(root, "4321");
        assertStarted(verify, AppLockMainActivity.class);
        assertTrue(verify.isFinishing());
    }

    // A set pattern is verified the same way.
    @Test
    public void setPatternIsVerified() {
        storePassword("pwTypePattern", "14789");
        // Builds the verify screen directly; the stored pattern is what decides that it draws a
        // Lock9View.
        Activity verify = Robolectric.buildActivity(PasswordVerifyActivity.class).setup().get();
        Lock9View lock9 = verify.findViewById(R.id.lock_9_view);
        // 1-4-7-8 is a prefix of the stored 14789, yet it is refused and the screen stays open, so
        // the whole pattern must match.
        Gestures.drawPattern(lock9, 1, 4, 7, 8);
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        Gestures.drawPattern(lock9, 1, 4, 7, 8, 9);
        assertStarted(verify, AppLockMainActivity.class);
        assertTrue(verify.isFinishing());
    }

    // The launcher apps but this one; with usage access a row tap locks the app and a second unlocks it.
    @Test
    public void listFromPackageManagerLocksAndUnlocksOnTap() {
        // MODE_ALLOWED grants usage access, so the list does not ask for it.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppLockMainActivity list = startList();
        // startList also registers this app's own package as "Lock App", and the list must leave
        // it out.
        assertEquals(names("Calendar", "Camera", "Mail"), rows(list));
        assertFalse(accessDialogShows());
        View camera = row(list, "Camera");
        // Each tap toggles the app's key in lockStatusPref, and the row's switch icon follows that
        // state.
        camera.performClick();
        assertTrue(isLocked("com.example.camera"));
        assertEquals(R.mipmap.app_lock_on, switchIcon(camera));
        camera.performClick();
        assertFalse(isLocked("com.example.camera"));
        assertEquals(R.mipmap.app_lock_off, switchIcon(camera));
    }

    // Without usage access the access dialog shows at start, on a row tap and on Lock all; nothing locks.
    @Test
    public void withoutUsageAccessTheDialogShowsAndNothingLocks() {
        // MODE_IGNORED leaves usage access ungranted.
        usageAccess(AppOpsManager.MODE_IGNORED);
        AppLockMainActivity list = startList();
        assertTrue(accessDialogShows());
        // Cancel on the access dialog only closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTurnOnCancel).performClick();
        assertFalse(accessDialogShows());
        row(list, "Mail").performClick();
        assertTrue(accessDialogShows());
        assertFalse(isLocked("com.example.mail"));
        // Dismisses this dialog so that the next check sees only a dialog that Lock all shows
        // itself.
        ShadowDialog.getLatestDialog().dismiss();
        menu(list, R.id.menu_lock_all);
        assertTrue(accessDialogShows());
        assertFalse(isLocked("com.example.camera"));
    }

    // Lock all / Unlock all, and the drawer's All / Locked / Unlocked lists with their empty hints.
    @Test
    public void lockAllUnlockAllAndTheDrawerLists() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppLockMainActivity list = startList();
        // Lock all through the toolbar menu marks every listed app as locked.
        menu(list, R.id.menu_lock_all);
        assertTrue(isLocked("com.example.calendar") && isLocked("com.example.mail"));
        // With every app locked, the Unlocked drawer list is empty and shows its hint instead.
        drawer(list, R.id.menu_id_unlockedapp);
        assertEquals(names(), rows(list));
        assertEquals("No unlocked apps", hint(list));
        drawer(list, R.id.menu_id_lockedapp);
        assertEquals(names("Calendar", "Camera", "Mail"), rows(list));
        // A null hint means the hint view is not visible.
        assertNull(hint(list));
        // After Unlock all, the Locked list is the empty one and shows the matching hint.
        menu(list, R.id.menu_unlock_all);
        assertFalse(isLocked("com.example.calendar") || isLocked("com.example.mail"));
        drawer(list, R.id.menu_id_lockedapp);
        assertEquals(names(), rows(list));
        assertEquals("No locked apps", hint(list));
        drawer(list, R.id.menu_id_allapp);
        assertEquals(names("Calendar", "Camera", "Mail"), rows(list));
        assertNull(hint(list));
    }

    // The search filters by name prefix, any case; an empty query shows the chosen drawer list again.
    @Test
    public void searchByNamePrefix() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppLockMainActivity list = startList();
        // Locks only Mail, then picks the Locked drawer list.
        row(list, "Mail").performClick();
        drawer(list, R.id.menu_id_lockedapp);
        SearchView search = (SearchView) toolbar(list).getMenu().findItem(R.id.search).getActionView();
        // "cA" matches Calendar and Camera even though neither is locked, so the search runs over
        // every app, not only the chosen drawer list, and ignores case.
        search.setQuery("cA", false);
        assertEquals(names("Calendar", "Camera"), rows(list));
        search.setQuery("Ma", false);
        assertEquals(names("Mail"), rows(list));
        search.setQuery("x", false);
        assertEquals(names(), rows(list));
        // Clearing the query goes back to the Locked list, which holds only Mail.
        search.setQuery("", false);
        assertEquals(names("Mail"), rows(list));
    }

    // Change password opens the set screen; a new PIN replaces the old one and that screen just closes.
    @Test
    public void changePasswordFromTheDrawer() {
        // Starts from a stored pattern, so the test shows that a PIN can replace it.
        storePassword("pwTypePattern", "14789");
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppLockMainActivity list = startList();
        drawer(list, R.id.menu_id_changepw);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PasswordSetActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the set screen from the captured intent, so whatever extras the drawer put on it
        // are kept.
        Activity set = Robolectric.buildActivity(PasswordSetActivity.class, intent).setup().get();
        // Eight ones are the first entry "1111" followed by the confirmation "1111".
        Gestures.typePin(set.findViewById(R.id.fragment_container), "11111111");
        assertEquals("1111", prefs.getString("password", null));
        assertEquals("pwTypePin", prefs.getString("pwType", null));
        // Reached from the drawer, the set screen only finishes and starts nothing afterwards.
        assertNull(shadowOf(set).getNextStartedActivity());
        assertTrue(set.isFinishing());
    }

    // ---- helpers ----

    private Activity enterAppLock(Class<? extends Activity> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every activity MainActivity started during setup, so the next
        // getNextStartedActivity returns the one the app-lock button starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // The button's id comes from the main app's R class, not the app-lock package's.
        main.findViewById(com.evnonex.lockscreen.R.id.applock).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs work the new screen posted during setup, such as showing its pad or fragment.
        shadowOf(getMainLooper()).idle();
        return next;
    }

    private Activity startSet(boolean firstTime) {
        // FirstTimePWSet is the extra the set screen reads to tell a first password apart from a
        // change.
        Intent intent = new Intent(app, PasswordSetActivity.class).putExtra("FirstTimePWSet", firstTime);
        Activity set = Robolectric.buildActivity(PasswordSetActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return set;
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // Takes the next started intent off the queue, so each call checks a different start; if
        // nothing was started, the intent is null and the test fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private void storePassword(String type, String password) {
        // commit writes at once, so an activity built right afterwards reads these values.
        prefs.edit().putBoolean("is_password_set", true).putString("pwType", type)
                .putString("password", password).commit();
    }

    private void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats op for this app's own uid and package, which is the pair a
        // permission check would look up.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), mode);
    }

    /**
     * Registers an app as installed and as a result for the MAIN + LAUNCHER intent, labelled by
     * nonLocalizedLabel so no resources are needed.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only other packages are installed; this app's own package gets just the launcher entry.
        if (!pkg.equals(app.getPackageName())) {
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private AppLockMainActivity startList() {
        install("com.example.calendar", "Calendar");
        install("com.example.camera", "Camera");
        install(app.getPackageName(), "Lock App");
        install("com.example.mail", "Mail");
        AppLockMainActivity list = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        // Lets the list's loading and first layout finish before the test looks at it.
        shadowOf(getMainLooper()).idle();
        return list;
    }

    /**
     * Copies the names into an ArrayList, so assertEquals compares it equal to the list rows
     * returns; with no arguments it gives an empty list.
     */
    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static List<String> rows(Activity list) {
        // Idles first, so adapter updates from a filter or menu action have been laid out.
        shadowOf(getMainLooper()).idle();
        RecyclerView recycler = list.findViewById(R.id.my_recycler_view);
        List<String> names = new ArrayList<>();
        // Reads only the RecyclerView's attached children, so only rows that are laid out count.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.applicationName)).getText().toString());
        }
        return names;
    }

    private static View row(Activity list, String name) {
        RecyclerView recycler = list.findViewById(R.id.my_recycler_view);
        // A name that is not shown gives index -1, and getChildAt then returns null.
        return recycler.getChildAt(rows(list).indexOf(name));
    }

    private static int switchIcon(View row) {
        // getCreatedFromResId gives the resource the drawable was loaded from, which can be
        // compared with the R.mipmap ids.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.switchView)).getDrawable()).getCreatedFromResId();
    }

    private boolean isLocked(String pkg) {
        // An app counts as locked when its package is a key in lockStatusPref, whatever value is
        // stored under it; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("lockStatusPref", 0).contains(pkg);
    }

    private static boolean accessDialogShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The access dialog is recognised by its btnTurnOnAccess button, so a different latest
        // dialog, or one that has been dismissed, counts as not showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnTurnOnAccess) != null;
    }

    private static String hint(Activity list) {
        TextView hint = list.findViewById(R.id.tv_noAppLockedPrompt);
        // Returns null while the hint is not VISIBLE, so both INVISIBLE and GONE read as no hint.
        return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
    }

    private static Toolbar toolbar(Activity list) {
        return list.findViewById(R.id.toolbar);
    }

    private static void menu(Activity list, int id) {
        // performIdentifierAction runs the item as if the user had picked it; flag 0 asks for no
        // special handling.
        toolbar(list).getMenu().performIdentifierAction(id, 0);
    }

    private static void drawer(Activity list, int id) {
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }
}
