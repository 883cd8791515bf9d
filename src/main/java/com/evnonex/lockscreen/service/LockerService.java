/*
 * Keeps a full-screen lock view drawn over other apps as a window-manager overlay, showing it when
 * the screen turns off and hiding it during incoming calls and clock alarms. The sticky foreground
 * service registers the screen/alarm and phone-state receivers in onCreate; showView adds the
 * overlay and registers battery, minute-tick and local unlock receivers, and removeView takes them
 * down again. Receivers share state through the "LOCKSCREEN" preferences: ISLOCK marks the lock as
 * shown, RINGLOCK and NORINGLOCK record what a ringing call interrupted, LOCK_VALUE_BEFORE_ALARM
 * does the same for alarms, and CLOSEHANDLER follows screen off/on. A one-second timer starts
 * AppCheckServices whenever it is not running.
 */
package com.evnonex.lockscreen.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.applock.services.AppCheckServices;
import com.evnonex.lockscreen.view.LockScreenView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockerService extends Service {

    /**
     * Id passed to startForeground; any nonzero value works, since startForeground rejects zero.
     */
    private static final int NOTIF_ID = 1337;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Guards showView against adding the overlay twice and removeView against unregistering
     * receivers that were never registered; the two methods must stay paired on this flag.
     */
    private boolean isViewAttached;
    private WindowManager windowManager;
    private LockScreenView lockScreenView;
    private Context context;
    /**
     * One shared instance reused on every show: full-screen, a TYPE_PHONE window drawn above other
     * apps, translucent so the view can draw with alpha. showView sets the orientation before each
     * addView.
     */
    private WindowManager.LayoutParams lockScreenParams = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT);

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("TAG", "onBind:-------------> ");
        // Binding is not supported; the service only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "onStartCommand:-------------> ");
        startForeground(NOTIF_ID, getNotification());
        // Cancels any earlier timer first, so repeated start commands still leave exactly one
        // polling timer.
        reScheduleTimer();
        // When BOOT is set, the lock is shown at once instead of waiting for the next screen-off;
        // removeView clears the flag.
        if (getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("BOOT", false)) {

            showView();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Kept for isMyServiceRunning, which runs on the timer thread.
        context = LockerService.this;
        callReceiver = new CallsReceiver();
        IntentFilter callFilter= new IntentFilter("android.intent.action.PHONE_STATE");
        registerReceiver(callReceiver,callFilter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Alarm actions from the stock clock and vendor clock apps: the start actions hide the
        // lock, the stop and snooze actions bring it back.
        filter.addAction("com.android.deskclock.ALARM_ALERT");
        filter.addAction("com.android.deskclock.ALARM_SNOOZE");
        filter.addAction("com.android.deskclock.ALARM_DISMISS");
        filter.addAction("com.android.deskclock.ALARM_DONE");
        filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT");
        filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT");
        filter.addAction("com.lge.clock.alarmclock");
        filter.addAction("com.lge.clock.alarmalert.stopbutton");
        filter.addAction("com.lge.clock.alarmalert.snoozebutton");
        registerReceiver(lockScreenReceiver, filter);
        // Saves the screen size as ScreenHeight and ScreenWidth preferences for other readers.
        GetDisplayWidthandHeight();
        Log.i("TAG", "onCreate:-------------> ");
    }

    /**
     * callReceiver lives from onCreate to onDestroy; the other three exist only while the overlay
     * is attached.
     */
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver mMinuteReceiver;
    private BroadcastReceiver mUnlockReceiver;

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // Runs before the unregisters below so the view-scoped receivers are released too; it does
        // nothing if the view is not attached.
        removeView();
        unregisterReceiver(callReceiver);
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
        stopForeground(true);
        Log.i("TAG", "onDestroy: lock com.evnonex.lockscreen.service destroyed");
    }

    /**
     * The view is added to the window before it is configured, and its receivers are registered
     * only after that, so MinuteReceiver and BatteryStatusReceiver always find lockScreenView set
     * and removeView's unregister calls match these registrations.
     */
    public void showView() {
        if (windowManager != null && !isViewAttached) {
            lockScreenView = new LockScreenView(LockerService.this);
            lockScreenParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            windowManager.addView(lockScreenView, lockScreenParams);
            isViewAttached = true;
            lockScreenView.settingLockView();
            lockScreenView.getSharedPreferenceValues();
            lockScreenView.settingLockScreenBackground();
            lockScreenView.startRepeatingTask(false);
            lockScreenView.settingViewpagerListner();
            lockScreenView.updateWeather();
            batteryReceiver = new BatteryStatusReceiver();
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mMinuteReceiver = new MinuteReceiver();
            registerReceiver(mMinuteReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
            mUnlockReceiver = new UnlockReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mUnlockReceiver, new IntentFilter("com.evnonex.lock"));
            Log.i("TAG", "showView:-------------> ");
        }
    }

    public void removeView() {
        if (windowManager != null && lockScreenView != null && isViewAttached) {
            lockScreenView.cancelTimer();
            lockScreenView.stopRepeatingTask();
            // A null window token means the view is not in a window; removeViewImmediate detaches
            // it synchronously before the receivers go.
            if (lockScreenView.getWindowToken() != null) {
                windowManager.removeViewImmediate(lockScreenView);
            }
            isViewAttached = false;
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(mMinuteReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnlockReceiver);
            // If BOOT was set, clears it and opens the home screen; NEW_TASK is required because
            // the activity is started from a service context.
            if (getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("BOOT", false)) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                editor.putBoolean("BOOT", false);
                editor.commit();


                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            System.gc();
            Log.i("TAG", "removeView:-------------> ");
        }
    }

    BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off the lock is shown unless NORINGLOCK is set, which CallsReceiver sets
            // while a call rings with no lock showing. ISLOCK is then set to true.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                boolean checkRinglockValue = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("NORINGLOCK", false);
                if (!checkRinglockValue) {
                    Log.i("TAG", "onReceive:-------------> ");
                    showView();
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("ISLOCK", true);
                    editor.commit();

                }
                // ISLOCK is read again here, so CLOSEHANDLER also becomes true when the lock was
                // already set before a skipped show.
                boolean checkLockValue = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("ISLOCK", false);
                if (checkLockValue) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("CLOSEHANDLER", true);
                    editor.commit();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                // Screen on clears CLOSEHANDLER and restarts the view's repeating task;
                // lockScreenView stays non-null after removeView, so this runs once any view has
                // been created.
                SharedPreferences.Editor editor = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                editor.putBoolean("CLOSEHANDLER", false);
                editor.commit();

                if (lockScreenView != null) {
                    lockScreenView.startRepeatingTask(false);
                }
            } else if (intent.getAction().equals("com.android.deskclock.ALARM_ALERT")||intent
					.getAction().equals("com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT")
					||intent.getAction().equals("com.lge.clock.alarmclock")) {

				// An alarm starting while locked hides the lock and records that it was locked, so
				// the matching stop or snooze action can restore it.
				boolean checkLockValueBeforeAlarm= context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE)
						.getBoolean("ISLOCK", false);
				if (checkLockValueBeforeAlarm) {
					removeView();
					SharedPreferences.Editor editor = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
					editor.putBoolean("ISLOCK", false);
                    // Always true at this point because it is written only inside the check above.
                    editor.putBoolean("LOCK_VALUE_BEFORE_ALARM",
                            checkLockValueBeforeAlarm);
					editor.commit();
				}
			} else if (intent.getAction().equals("com.android.deskclock.ALARM_SNOOZE") ||
					intent.getAction().equals("com.android.deskclock.ALARM_DISMISS") ||
					intent.getAction().equals("com.android.deskclock.ALARM_DONE")||
					intent.getAction().equals("com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT") ||
					intent.getAction().equals("com.lge.clock.alarmalert.stopbutton")||
					intent.getAction().equals("com.lge.clock.alarmalert.snoozebutton")){
				// When an alarm ends, the lock comes back only if it was hidden by an alarm start;
				// the flag is then cleared so a second stop action does nothing.
				boolean checkLockValue= context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE)
						.getBoolean("LOCK_VALUE_BEFORE_ALARM", false);
				if(checkLockValue){
					showView();
					SharedPreferences.Editor editor = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
					editor.putBoolean("ISLOCK", true);
					editor.putBoolean("LOCK_VALUE_BEFORE_ALARM",false);
					editor.commit();
				}
			}
			
        }
    };

    /**
     * Each size is written by its own edit and commit.
     */
    void GetDisplayWidthandHeight() {

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit().putInt("ScreenHeight", outMetrics.heightPixels).commit();
        getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit().putInt("ScreenWidth", outMetrics.widthPixels).commit();


    }

    /**
     * The notification that startForeground needs to keep the service in the foreground.
     */
    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Lock App")
                .setTicker("Lock App")
                .setContentText("Long tap to set this notification")
                .setSmallIcon(R.drawable.appicon);
        return builder.build();
    }

    /**
     * Runs on the Timer thread once a second. If AppCheckServices is missing it is started, and
     * LockerService is started too when it is also missing; startService on a running service only
     * delivers another onStartCommand.
     */
    private class myTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!isMyServiceRunning(AppCheckServices.class)) {
                if (!isMyServiceRunning(LockerService.class)) {
                    startService(new Intent(getApplicationContext(), LockerService.class));
                    startService(new Intent(getApplicationContext(), AppCheckServices.class));
                } else {
                    startService(new Intent(getApplicationContext(), AppCheckServices.class));
                }
            }
        }
    }

    public void reScheduleTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new myTimerTask();
        // First run immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Matches by fully qualified class name against every running service (Integer.MAX_VALUE sets
     * no limit); a null manager, a null list or an empty list all give false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningServices(Integer.MAX_VALUE) != null) {
            List<ActivityManager.RunningServiceInfo> appProcesses =
                    manager.getRunningServices(Integer.MAX_VALUE);
            if (appProcesses != null && appProcesses.size() != 0) {
                for (ActivityManager.RunningServiceInfo service : appProcesses) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the overlay when the app sends the local "com.evnonex.lock" broadcast; ISLOCK is
     * left unchanged here.
     */
    public class UnlockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("View Removed","Ohhhhhhh");
            removeView();
        }
    }

    /**
     * Each minute tick refreshes the clock and the call and message counts on the attached view.
     */
    class MinuteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                lockScreenView.dateAndTime();
                lockScreenView.callsCount();
                lockScreenView.messagesCount();
            }
        }
    }

    class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give level 0, status -1 (not charging) and plugged -1 (neither USB
            // nor AC). For example, plugged equal to BATTERY_PLUGGED_USB gives chargeStatusDC true
            // and chargeStatusAC false; any other plug type sets neither.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

            int usbCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean chargeStatusDC = usbCharge == BatteryManager.BATTERY_PLUGGED_USB;
            boolean chargeStatusAC = usbCharge == BatteryManager.BATTERY_PLUGGED_AC;

            lockScreenView.BatteryLevel(isCharging, chargeStatusDC, chargeStatusAC, level);
        }
    }


    /**
     * Ringing always hides the lock. RINGLOCK records that it was showing, so it is restored when
     * the call goes idle; otherwise NORINGLOCK keeps screen-off from locking during the call. The
     * off-hook state changes nothing.
     */
    class CallsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The phone state broadcast carries its state as a string extra.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                boolean isScreenLockDisplaying = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("ISLOCK", false);
                if (isScreenLockDisplaying) {
                    removeView();
                    SharedPreferences.Editor editor = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("RINGLOCK", true);
                    editor.putBoolean("ISLOCK", false);
                    editor.putBoolean("NORINGLOCK", false);
                    editor.commit();
                } else {
                    removeView();
                    SharedPreferences.Editor editor = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("ISLOCK", false);
                    editor.putBoolean("NORINGLOCK", true);
                    editor.commit();
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                //				RELEASED BY RINGLOCK

                boolean checkRinglockValue = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getBoolean("RINGLOCK", false);
                // The lock hidden by the ringing call is shown again, and all three call flags are
                // reset to the locked state.
                if (checkRinglockValue) {
                    showView();
                    SharedPreferences.Editor editor = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("RINGLOCK", false);
                    editor.putBoolean("ISLOCK", true);
                    editor.putBoolean("NORINGLOCK", false);
                    editor.commit();
                } else {
                    // No lock was interrupted, so only NORINGLOCK is cleared, which lets
                    // screen-off lock again.
                    SharedPreferences.Editor editor = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("NORINGLOCK", false);
                    editor.commit();
                }
                // Counts are refreshed after a call ends, whether or not the lock was restored.
                if (lockScreenView != null) {
                    lockScreenView.callsCount();
                    lockScreenView.messagesCount();
                }
            }
        }

    }

}
