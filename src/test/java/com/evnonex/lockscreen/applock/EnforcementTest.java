/*
 * Tests AppCheckServices, which polls the app in front and covers a locked one with a full-screen
 * PIN or pattern dialog, along with the forgotten-password recovery. Instead of letting the
 * service's own Timer fire, each test cancels it and runs the timer task by hand through tick,
 * after faking foreground events and usage stats in the UsageStatsManager shadow, so each poll
 * sees exactly the app the test put in front. setUp resets the service's static state, stores the
 * password "1235" and marks one package locked; tearDown destroys the service if one was started.
 * The recovery tests read the mails found as files under the app's "outbox" directory.
 */
package com.evnonex.lockscreen.applock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnonex.lockscreen.Gestures;
import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.lock9.Lock9View;
import com.evnonex.lockscreen.applock.locks.PatternLockDialog;
import com.evnonex.lockscreen.applock.locks.PinLockDialog;
import com.evnonex.lockscreen.applock.services.AppCheckServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** App-lock enforcement (AppCheckServices and its dialogs) and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnforcementTest {

    /**
     * LOCKED is marked locked in setUp; OPEN never is.
     */
    private static final String LOCKED = "com.example.bank", OPEN = "com.example.notes";
    private Application app;
    /**
     * Set only by startService, so the recovery tests leave it null.
     */
    private ServiceController<AppCheckServices> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These static fields are set to fixed values, so each test starts from the same state
        // whatever an earlier test left in them.
        AppCheckServices.previousApp = "com.evnonex.lockscreen.applock";
        // IS_SCREEN_OFF is private, so it is reached by reflection and set to false, meaning the
        // screen is on.
        Field off = AppCheckServices.class.getDeclaredField("IS_SCREEN_OFF");
        off.setAccessible(true);
        off.setBoolean(null, false);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Only the password is stored, with no pwType, so the service uses its default pattern
        // dialog; the pattern 1-2-3-5 matches "1235".
        app.getSharedPreferences("MyPreferences", 0).edit().putString("password", "1235").commit();
        AppLockSharedPreference.getInstance().setLockToApp(LOCKED, app);
    }

    @After
    public void tearDown() {
        // Null when the test never started the service.
        if (service != null) service.destroy();
    }

    // An unlocked app in front gets nothing; a locked one gets the pattern dialog (the default
    // type) over the whole screen, Cancel shown; the right pattern dismisses it and the app stays
    // open on the next polls.
    @Test
    public void lockedAppIsCoveredUntilTheRightPattern() throws Exception {
        startService();
        // OPEN is in front, and a poll shows no dialog.
        toFront(OPEN, 1);
        tick();
        assertNull(ShadowDialog.getLatestDialog());
        // Order 2 gives LOCKED a later timestamp than OPEN's order 1, so it is the most recent app
        // in front.
        toFront(LOCKED, 2);
        Dialog dialog = tickToDialog();
        assertTrue(dialog instanceof PatternLockDialog);
        TextView cancel = dialog.findViewById(R.id.button_cancel1);
        // The Cancel button is at least as tall as its padding plus one line of text, so the label
        // is not clipped.
        assertTrue(cancel.getHeight() >= cancel.getPaddingTop() + cancel.getLineHeight() + cancel.getPaddingBottom());
        Gestures.drawPattern((Lock9View) dialog.findViewById(R.id.lock_9_view), 1, 2, 3, 5);
        assertFalse(dialog.isShowing());
        // After the unlock, previousApp holds the locked app, and the next poll leaves it open.
        assertEquals(LOCKED, AppCheckServices.previousApp);
        tick();
        // The poll shows no new dialog, and the dismissed one stays dismissed.
        assertTrue(ShadowDialog.getLatestDialog() == dialog && !dialog.isShowing());
    }

    // PIN type: a wrong PIN keeps the dialog with "Incorrect password."; cancel goes home.
    @Test
    public void pinDialogRefusesAWrongPinAndCancelGoesHome() throws Exception {
        // pwTypePin selects the PIN dialog; the stored password is still "1235".
        app.getSharedPreferences("MyPreferences", 0).edit().putString("pwType", "pwTypePin").commit();
        startService();
        toFront(LOCKED, 1);
        Dialog dialog = tickToDialog();
        assertTrue(dialog instanceof PinLockDialog);
        Gestures.typePin(dialog.findViewById(R.id.pinLockLayout), "1236");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        // A poll while the wrong PIN is on screen neither removes nor replaces the dialog.
        tick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_cancel2).performClick();
        assertFalse(dialog.isShowing());
        // Cancel starts the home screen with FLAG_ACTIVITY_NEW_TASK, which Android requires to
        // start an activity from a context that is not an activity.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // Screen off then on locks the unlocked app again; a configuration change redraws the
    // dialog; forget password on it opens ForgotPasswordActivity in a new task.
    @Test
    public void screenOffRelocksConfigChangeRedrawsForgotOpensRecovery() throws Exception {
        startService();
        toFront(LOCKED, 1);
        Dialog first = tickToDialog();
        Gestures.drawPattern((Lock9View) first.findViewById(R.id.lock_9_view), 1, 2, 3, 5);
        // The same locked app stays in front across the screen turning off and on.
        tick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        tick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // After the screen comes back on, the app is locked again with a fresh dialog.
        Dialog again = tickToDialog();
        assertNotSame(first, again);
        // A configuration change replaces the showing dialog with a newly built one of the same
        // type.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(getMainLooper()).idle();
        Dialog redrawn = ShadowDialog.getLatestDialog();
        assertTrue(redrawn != again && !again.isShowing() && redrawn.isShowing());
        assertTrue(redrawn instanceof PatternLockDialog);
        redrawn.findViewById(R.id.forgetpassword1).performClick();
        assertFalse(redrawn.isShowing());
        // Forgot password leaves the dialog for the recovery screen, which is started as a new
        // task as well.
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        assertTrue((forgot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // From PasswordVerifyActivity: the code mailed to the chosen (second) account leads to
    // PasswordSetActivity with FirstTimePWSet.
    @Test
    public void recoveryCodeMailedToChosenAccountResetsPassword() throws Exception {
        ForgotPasswordActivity forgot = openForgot();
        ((Spinner) forgot.findViewById(R.id.emailSpinner)).setSelection(1);
        forgot.findViewById(R.id.button_recover).performClick();
        assertEquals("Check your email, enter recovery code here.", ShadowToast.getTextOfLatestToast());
        String[] mails = outbox();
        assertEquals(1, mails.length);
        assertTrue(mails[0], mails[0].startsWith("To: second@mail.example\n"));
        // Pulls the four-digit code out of the mail text and types it into the reset field.
        Matcher code = Pattern.compile("recovery code (\\d{4})").matcher(mails[0]);
        assertTrue(mails[0], code.find());
        ((EditText) forgot.findViewById(R.id.recovry_code)).setText(code.group(1));
        forgot.findViewById(R.id.button_reset).performClick();
        Intent set = shadowOf(forgot).getNextStartedActivity();
        assertEquals(PasswordSetActivity.class.getName(), set.getComponent().getClassName());
        // The reset flow marks the next set screen as a first-time set.
        assertTrue(set.getBooleanExtra("FirstTimePWSet", false));
        assertTrue(forgot.isFinishing());
    }

    // A wrong code starts over; without a network Recover only toasts and mails nothing.
    @Test
    public void wrongCodeStartsOverAndNoNetworkSendsNothing() throws Exception {
        ForgotPasswordActivity forgot = openForgot();
        // Recover runs first, so a code has been sent before the wrong "0000" is tried.
        forgot.findViewById(R.id.button_recover).performClick();
        ((EditText) forgot.findViewById(R.id.recovry_code)).setText("0000");
        forgot.findViewById(R.id.button_reset).performClick();
        assertEquals("Incorrect recovery code", ShadowToast.getTextOfLatestToast());
        // A wrong code puts Recover back on screen and hides Reset.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.button_recover).getVisibility());
        assertEquals(View.INVISIBLE, forgot.findViewById(R.id.button_reset).getVisibility());
        assertNull(shadowOf(forgot).getNextStartedActivity());
        // Marks every network the ConnectivityManager reports as disconnected.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        forgot.findViewById(R.id.button_recover).performClick();
        assertEquals("Check your internet connection.", ShadowToast.getTextOfLatestToast());
        // The outbox still holds only the mail from the first Recover.
        assertEquals(1, outbox().length);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.button_recover).getVisibility());
    }

    // With no account on the phone the mail can't go out: Recover says so and is offered again.
    @Test
    public void recoverWithoutAccountSaysTheMailFailed() throws Exception {
        // Built directly, with no accounts added to the AccountManager.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.button_recover).performClick();
        assertEquals("Recovery code could not be sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.button_recover).getVisibility());
        assertEquals(View.INVISIBLE, forgot.findViewById(R.id.button_reset).getVisibility());
        assertEquals(0, outbox().length);
    }

    private ForgotPasswordActivity openForgot() {
        // Both accounts are of type "com.google" and fill the spinner in the order they are added.
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("first@mail.example", "com.google"));
        shadowOf(accounts).addAccount(new Account("second@mail.example", "com.google"));
        PasswordVerifyActivity verify = Robolectric.buildActivity(PasswordVerifyActivity.class).setup().get();
        verify.findViewById(R.id.forgetpassword1).performClick();
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    private String[] outbox() throws Exception {
        // listFiles returns null when the directory does not exist, which gives zero mails.
        File[] files = new File(app.getFilesDir(), "outbox").listFiles();
        String[] mails = new String[files == null ? 0 : files.length];
        for (int i = 0; i < mails.length; i++) mails[i] = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
        return mails;
    }

    /** Puts pkg in front: a foreground event and usage stats used at now + order ms. */
    private void toFront(String pkg, int order) {
        // The event time is now - 1000 + order, so a larger order counts as later; for example,
        // order 2 lands at now - 998, after order 1 at now - 999. The usage stats window runs from
        // now - 1000 to one hour ahead, so it covers the time of a poll.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(pkg, now - 1000 + order, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3_600_000)
                .setLastTimeUsed(now - 1000 + order).build());
    }

    /** Starts the service with its timer stopped: the test runs the timer's task itself. */
    private void startService() throws Exception {
        // create starts the service and its timer; the timer is cancelled at once, and the join
        // waits up to 2 seconds for any thread named "AppCheckServices" to end, so none of its
        // polls run alongside the test's.
        service = Robolectric.buildService(AppCheckServices.class).create();
        ((Timer) field("timer").get(service.get())).cancel();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AppCheckServices")) thread.join(2000);
        }
    }

    /** What is pending on the main thread, one poll of the service's timer task, then what it posted. */
    private void tick() throws Exception {
        // The idle before the task runs pending main-thread work; the idle after delivers what the
        // poll posted, such as showing a dialog.
        shadowOf(getMainLooper()).idle();
        ((TimerTask) field("updateTask").get(service.get())).run();
        shadowOf(getMainLooper()).idle();
    }

    private Dialog tickToDialog() throws Exception {
        tick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no app-lock dialog shown", dialog != null && dialog.isShowing());
        // Both window dimensions must be MATCH_PARENT, so the lock dialog covers the whole screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        return dialog;
    }

    private static Field field(String name) throws Exception {
        // Reaches the service's private fields, such as timer and updateTask, by name.
        Field field = AppCheckServices.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
