/*
 * Tests the lock screen that LockerService puts up as a LockScreenView window, whose behaviour is
 * set by the "LOCKSCREEN" preferences, along with the boot and package-replaced broadcasts. Each
 * test starts the service and sends broadcasts through send, which idles the main looper so the
 * receivers have run, then finds the face among the views held by the window manager shadow; a
 * null from shown means no face is up. Page 0 of the pager is the face, and moving to page 1
 * unlocks at once with no lock set, or brings up the PIN or pattern lock when one is. After each
 * test, onDestroy is called if a service is still held.
 */
package com.evnonex.lockscreen.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evnonex.lockscreen.Gestures;
import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.applock.lock9.Lock9View;
import com.evnonex.lockscreen.applock.services.AppCheckServices;
import com.evnonex.lockscreen.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** The lock screen (LockerService + LockScreenView) and the boot and package broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by startService, and reset to null by a test that destroys the service itself.
     */
    private LockerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
    }

    @After
    public void stopService() {
        if (service != null) {
            // Calls onDestroy directly instead of going through a ServiceController.
            service.onDestroy();
        }
    }

    // Screen off covers everything with the face, sets ISLOCK and shows the time and date.
    @Test
    public void screenOffShowsTheFace() {
        startService();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        LockScreenView view = shown();
        assertNotNull(view);
        assertTrue(prefs.getBoolean("ISLOCK", false));
        // The time shows as two digits, a colon and two digits.
        assertTrue(text(view, R.id.time).matches("\\d\\d:\\d\\d"));
        // The day shows as today's full weekday name, formatted in the default locale.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(view, R.id.day));
        assertEquals("> Swipe to unlock", text(view, R.id.slide));
        assertEquals(0, pager(view).getCurrentItem());
        assertNotNull(view.getBackground());
    }

    @Test
    public void batteryBroadcastShowsLevelAndCharging() {
        LockScreenView view = lock();
        // Level 85 while charging over USB should read "85%" and "Charging (USB)".
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("85%", text(view, R.id.battery));
        assertEquals("Charging (USB)", text(view, R.id.charging));
    }

    @Test
    public void countsFromProvidersOnlyWithTheToggle() {
        // Registers Rows under the authorities "call_log" and "sms", so the counts read as 2 and
        // 3.
        Robolectric.buildContentProvider(Rows.class).create("call_log");
        Robolectric.buildContentProvider(Rows.class).create("sms");
        prefs.edit().putBoolean("NOTTFICATIONONOFF", true).commit();
        LockScreenView view = lock();
        assertEquals("Missed calls: 2", text(view, R.id.missed_calls));
        assertEquals("Unread messages: 3", text(view, R.id.unread_messages));

        // Moves to page 1 and turns the toggle off; the next screen off shows the face again, now
        // with both count views GONE.
        pager(view).setCurrentItem(1);
        prefs.edit().putBoolean("NOTTFICATIONONOFF", false).commit();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        view = shown();
        assertEquals(View.GONE, view.findViewById(R.id.missed_calls).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.unread_messages).getVisibility());
    }

    @Test
    public void weatherFromTheUrlInThePreferences() throws Exception {
        // Writes the weather JSON to a temp file, whose file: URI goes in WEATHERURL.
        File json = File.createTempFile("weather", ".json");
        try (FileWriter out = new FileWriter(json)) {
            out.write("{\"main\":{\"temp\":21.5},\"weather\":[{\"description\":\"clear sky\"}]}");
        }
        prefs.edit().putString("WEATHERURL", json.toURI().toString()).commit();
        LockScreenView view = lock();
        // Polls up to 50 times, 100 ms apart (about 5 seconds), idling the main looper each time,
        // until the weather text is filled in off the main thread.
        for (int i = 0; i < 50 && text(view, R.id.weather).isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // The text is the temperature from main.temp followed by "°C" and the first weather
        // description.
        assertEquals("21.5°C clear sky", text(view, R.id.weather));
    }

    @Test
    public void swipeUnlocksWithNoLock() {
        prefs.edit().putBoolean("VIBRATIONONOFF", true).commit();
        LockScreenView view = lock();
        // The "com.evnonex.lock" broadcast must leave the face in place.
        send(new Intent("com.evnonex.lock"));
        assertTrue("another app's broadcast does not unlock", shown() == view);
        // With no LOCKTYPE set, moving to page 1 unlocks: the face is removed, ISLOCK becomes
        // false, and with VIBRATIONONOFF on the phone vibrates for 500 ms.
        pager(view).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertNull(shown());
        assertFalse(prefs.getBoolean("ISLOCK", true));
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pinUnlocksOnlyWithTheRightOne() {
        prefs.edit().putString("LOCKTYPE", "PIN").putString("PINKEY", "1234").commit();
        LockScreenView view = lock();
        pager(view).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        // The forget-password link is hidden on this lock screen.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.forgetpassword2).getVisibility());
        Gestures.typePin(view, "1111");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() == view);
        // Cancel on the PIN pad goes back to the face on page 0.
        view.findViewById(R.id.button_cancel2).performClick();
        assertEquals(0, pager(view).getCurrentItem());

        pager(view).setCurrentItem(1);
        Gestures.typePin(view, "1234");
        shadowOf(getMainLooper()).idle();
        assertNull(shown());
        assertFalse(prefs.getBoolean("ISLOCK", true));
    }

    @Test
    public void patternUnlocks() {
        // The stored PATTERNKEY "1235" matches the dots 1-2-3-5.
        prefs.edit().putString("LOCKTYPE", "PATTERN").putString("PATTERNKEY", "1235").commit();
        LockScreenView view = lock();
        pager(view).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() == view);
        Gestures.drawPattern((Lock9View) view.findViewById(R.id.lock_9_view), 1, 2, 3, 5);
        shadowOf(getMainLooper()).idle();
        assertNull(shown());
    }

    @Test
    public void ringingCallHidesUntilIdle() {
        lock();
        // A ringing call takes the face down; the IDLE state puts it back, and ISLOCK stays true
        // throughout.
        send(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertNull(shown());
        send(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertNotNull(shown());
        assertTrue(prefs.getBoolean("ISLOCK", false));
    }

    @Test
    public void alarmHidesUntilDone() {
        lock();
        // A ringing alarm hides the face until ALARM_DONE brings it back.
        send(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertNull(shown());
        send(new Intent("com.android.deskclock.ALARM_DONE"));
        assertNotNull(shown());
        assertTrue(prefs.getBoolean("ISLOCK", false));
    }

    // A second start stops the earlier timer; the service's end stops its timer, takes the face
    // down and leaves no receiver behind.
    @Test
    public void restartAndDestroyLeaveNoTimerFaceOrReceiver() throws Exception {
        lock();
        Timer first = timer();
        // A second start, with startId 2, must cancel the timer the first start made.
        service.onStartCommand(null, 0, 2);
        assertTrue(cancelled(first));
        Timer second = timer();
        service.onDestroy();
        // Cleared so the @After method does not call onDestroy a second time.
        service = null;
        assertTrue(cancelled(second));
        assertNull(shown());
        // No receiver is left registered for any of these three actions.
        for (String action : new String[] {Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_TIME_TICK, Intent.ACTION_SCREEN_OFF}) {
            assertTrue(action, shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty());
        }
    }

    // The boot broadcast starts the service, which locks at once; unlocking goes home.
    @Test
    public void bootLocksAtOnceAndUnlockGoesHome() throws Exception {
        // The boot broadcast only starts LockerService; the test then builds the service from that
        // intent.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(LockerService.class, started).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        LockScreenView view = shown();
        assertNotNull(view);

        pager(view).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertNull(shown());
        // After boot, unlocking also starts the home screen and sets the BOOT preference to false.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(prefs.getBoolean("BOOT", true));

        // Polls up to 50 times, 100 ms apart, for a start of AppCheckServices, draining every
        // queued service intent and passing over the others.
        Intent appCheck = null;
        for (int i = 0; i < 50 && appCheck == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            for (Intent next; appCheck == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (AppCheckServices.class.getName().equals(next.getComponent().getClassName())) {
                    appCheck = next;
                }
            }
        }
        assertNotNull(appCheck);
    }

    @Test
    public void packageBroadcastStartsTheService() {
        // A replaced package starts LockerService again.
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockerService.class.getName(), started.getComponent().getClassName());
    }

    private void startService() {
        service = Robolectric.buildService(LockerService.class).create().startCommand(0, 1).get();
    }

    /** Starts the service and turns the screen off. */
    private LockScreenView lock() {
        startService();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Returns null when the screen-off broadcast put no face up.
        return shown();
    }

    private Timer timer() throws Exception {
        // timer is private, so it is read by reflection; it is the Timer from the most recent
        // start.
        Field timer = LockerService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(service);
    }

    private static boolean cancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so
            // this attempt tells a cancelled timer from a live one; on a live timer the empty task
            // is left queued a minute ahead.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60_000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idles so every receiver and anything it posted has run before the test looks.
        shadowOf(getMainLooper()).idle();
    }

    private LockScreenView shown() {
        // The window manager shadow lists the views added as windows; the first LockScreenView
        // found is returned.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof LockScreenView) {
                return (LockScreenView) view;
            }
        }
        return null;
    }

    private static ViewPager pager(View view) {
        return (ViewPager) view.findViewById(R.id.viewPager);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Stand-in call log (2 new missed calls) and SMS inbox (3 unread). */
    public static class Rows extends ContentProvider {
        /**
         * Returning true reports the provider as created.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The authority tells which of the two registrations is being queried.
            boolean calls = "call_log".equals(uri.getAuthority());
            // Pins the exact selection each query must send; any other query fails inside the
            // provider.
            assertEquals(calls ? "type = 3 AND new = 1" : "read = 0", selection);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // Only the row count matters: 2 rows for the call log and 3 for SMS, each row holding
            // just an _id.
            for (int i = 0; i < (calls ? 2 : 3); i++) {
                cursor.addRow(new Object[]{i});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only query returns data; the write methods change nothing and report no rows affected.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
