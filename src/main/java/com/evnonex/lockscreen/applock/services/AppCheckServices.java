/*
 * A started service polls every 500 ms on a Timer thread to learn which package is in the
 * foreground. If that package is marked locked in AppLockSharedPreference, it shows a full-screen
 * pattern or PIN dialog over it. The timer task calls lockApp, which asks
 * isConcernedAppIsInForeground to update currentApp, previousApp and the shouldShow/shouldHide
 * flags, then posts dialog work to the main thread through an overlay ImageView. A broadcast
 * receiver pauses polling when the screen turns off, resumes it when the screen turns on, and
 * recreates an open dialog on configuration changes. Polling is also skipped while the "ISLOCK"
 * flag in the "LOCKSCREEN" preferences is true.
 */
package com.evnonex.lockscreen.applock.services;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evnonex.lockscreen.applock.Utils.AppLockSharedPreference;
import com.evnonex.lockscreen.applock.locks.PatternLockDialog;
import com.evnonex.lockscreen.applock.locks.PinLockDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppCheckServices extends Service {

    private final String CONFIG_CHANGE = "android.intent.action.CONFIGURATION_CHANGED";
    /**
     * While the foreground package matches this value, no dialog is shown. It is cleared whenever
     * a different package comes to the front or the screen turns on, so returning to the exempt
     * package prompts again.
     */
    public static String previousApp = "com.evnonex.lockscreen.applock";
    /**
     * Written by the broadcast receiver on the main thread and read by the timer thread to pause
     * polling while the screen is off.
     */
    private static boolean IS_SCREEN_OFF = false;
    private Context context = null;
    private String currentApp = "";
    private PatternLockDialog dialogPattern = null;
    private PinLockDialog dialogPin = null;
    private UsageStatsManager usage;

    private Timer timer;
    private ActivityManager manager;
    private ImageView imageView;
    private WindowManager windowManager;

    /**
     * Used only above KITKAT_WATCH: isConcernedAppIsInForeground sets both flags from the latest
     * usage event, and lockApp reads them to decide whether to show or hide.
     */
    private boolean shouldHide = true;
    private boolean shouldShow = false;

    public AppCheckServices() {
        usage = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        hideUnlockDialog();

        // Saved locks are restored: each package in the stored set is locked again and the stored
        // set is deleted. If the set is null, the stored entry is left in place.
        AppLockSharedPreference prefInstance = AppLockSharedPreference.getInstance();
        if(prefInstance.isLastPrefPresent(context)){
            Set<String> pakageName = prefInstance.getLastPrefLocked(context);
            if(pakageName!=null) {
                Iterator itr = pakageName.iterator();
                while (itr.hasNext()) {
                    prefInstance.setLockToApp(itr.next().toString(),context);
                }
                prefInstance.deleteLastPreference(context);
            }
        }

        timer = new Timer("AppCheckServices");
        // The first run is immediate, then every 500 ms on the Timer's own thread, which is why
        // lockApp must post its dialog calls to the main thread.
        timer.schedule(updateTask, 0L, 500);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view stays GONE; it is added to the window manager so lockApp can use imageView.post
        // to run dialog code on the main thread.
        imageView = new ImageView(this);
        imageView.setVisibility(View.GONE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER | Gravity.TOP;
        // The offsets are half the display size; on a 1080x1920 display, x=540 and y=960.
        params.x = getApplicationContext().getResources().getDisplayMetrics().widthPixels / 2;
        params.y = getApplicationContext().getResources().getDisplayMetrics().heightPixels / 2;
        windowManager.addView(imageView, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CONFIG_CHANGE);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The same receiver is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Returns true if either dialog is currently on screen; the pattern dialog is checked first.
     */
    private boolean isDialogShwing(){
        boolean isShowing = false;
        if(dialogPattern!=null && dialogPattern.isShowing()){
            isShowing = true;
        }
        else if(dialogPin!=null && dialogPin.isShowing()){
            isShowing = true;
        }
        return isShowing;
    }

    /**
     * Runs on the timer thread. The foreground check happens here, but both branches defer the
     * show or hide to the main thread.
     */
    private void lockApp() {
        if (isConcernedAppIsInForeground()) {
            if (null != imageView)
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("FFF","--------------------- true");
                        Log.i("FFF","current :"+currentApp);
                        Log.i("FFF","previous :"+previousApp);
                        Log.i("FFF","should show :"+shouldShow);
                        // ISLOCK is read again on the main thread because it may have changed
                        // since the timer task checked it.
                        SharedPreferences settings = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
                        boolean isScreenLockDisplaying = settings.getBoolean("ISLOCK", false);
                        Log.i("FFF", "isScreenLockDisplaying :" + isScreenLockDisplaying);
                        // previousApp is used as a regular expression. When it is "", any
                        // non-empty currentApp fails to match, so the dialog may show.
                        if (!isScreenLockDisplaying && !currentApp.matches(previousApp)  && !isDialogShwing()) {
                            // On KITKAT_WATCH and older, the dialog shows whenever these
                            // conditions hold. On newer versions it shows only when shouldShow is
                            // set, and then the screen-off record and shouldShow are cleared so
                            // the next tick does not show it again.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                                showSecurityUnlockDialog();
                            } else if (shouldShow) {
                                showSecurityUnlockDialog();
                                AppLockSharedPreference.getInstance().clearLastAppOnScreenOff(context);
                                shouldShow = false;
                            }
                        }
                    }
                });
        } else {
            Log.i("FFF","--------------------- false");
            if (null != imageView)
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // On older versions the dialog is hidden every time an unlocked app is in
                        // front; on newer versions only when shouldHide was set.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                            hideUnlockDialog();
                        } else if (shouldHide) {
                            hideUnlockDialog();
                        }
                    }
                });
        }
    }

    private TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            // No foreground check is made while the screen is off or while the screen lock reports
            // it is displaying.
            if(!IS_SCREEN_OFF) {
                SharedPreferences settings = getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
                boolean isScreenLockDisplaying = settings.getBoolean("ISLOCK", false);
                Log.i("LockTest", "is SL " + isScreenLockDisplaying);
                if (!isScreenLockDisplaying) {
                    lockApp();
                }
            }
        }
    };

    /** Dialog show for security */
    void showSecurityUnlockDialog() {
        // If "pwType" is missing it defaults to the pattern type; any other stored value selects
        // the PIN dialog.
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (pref.getString("pwType", "pwTypePattern").contentEquals("pwTypePattern")) {
            showPatternDialog();
        } else {
            showPinDialog();
        }
    }

    //show pin lock dialog
    private void showPinDialog() {
        // Each call replaces the previous reference. TYPE_PHONE lets the service's dialog draw
        // over other apps, and it cannot be cancelled by back or outside touches.
        dialogPin = new PinLockDialog(context, currentApp);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setCancelable(false);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialogPin.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogPin.getWindow().setGravity(Gravity.CENTER);
        dialogPin.show();
    }

    /** Dialog hide for security */
    void hideUnlockDialog() {
        // An exception from dismiss is caught and printed, so hiding during screen-off or
        // onDestroy does not throw.
        try {
            if (null != dialogPattern) {
                if (dialogPattern.isShowing()) {
                    dialogPattern.dismiss();
                }
            }
            if (null != dialogPin) {
                if (dialogPin.isShowing()) {
                    dialogPin.dismiss();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * show pattern dialog
     */
    void showPatternDialog() {

        // Configured the same way as the PIN dialog: a fresh instance, not cancelable, full
        // screen, TYPE_PHONE window.
        dialogPattern = new PatternLockDialog(context, currentApp);
        dialogPattern.setCanceledOnTouchOutside(false);
        dialogPattern.setCancelable(false);
        dialogPattern.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPattern.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialogPattern.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogPattern.getWindow().setGravity(Gravity.CENTER);
        dialogPattern.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it; the intent contents are ignored.
        return START_STICKY;
    }

    /** Method for concerned apps which are in foreground */
    public synchronized boolean isConcernedAppIsInForeground() {
        if (null == manager) {
            manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

            // Only the top activity of the most recent task is used.
            List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(5);
            if (task != null && task.size() > 0) {
                ComponentName componentInfo = task.get(0).topActivity;
                currentApp = componentInfo.getPackageName();
                if (!currentApp.contentEquals(previousApp)) {
                    previousApp = "";
                }
                return AppLockSharedPreference.getInstance().checkLockStatusOfApp(currentApp, context);
            }

        } else {
            // Usage stats from the last 3 seconds are keyed by lastTimeUsed, and the largest key
            // wins. For example, A at 1000 and B at 2500 gives B. Equal times overwrite, so the
            // later list entry wins. With no stats, the package stays previousApp.
            if (manager.getRunningAppProcesses() != null) {
                String mpackageName=previousApp;
                if (null == usage) {
                    usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                }
                long time = System.currentTimeMillis();
                // We get usage stats for the last 3 seconds
                List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 3, time);
                if (stats != null) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!runningTask.isEmpty()) {
                        mpackageName = runningTask.get(runningTask.lastKey()).getPackageName();
                    }
                }
                AppLockSharedPreference prefInstance = AppLockSharedPreference.getInstance();
                // A package recorded at screen-off takes priority and sets shouldShow. If it is
                // still locked, the method returns true before currentApp is updated; otherwise
                // the record is cleared and that package is used as the candidate.
                if (!(prefInstance.getLastAppOnScreenOff(context).contentEquals(""))) {
                    mpackageName = prefInstance.getLastAppOnScreenOff(context);
                    shouldShow = true;
                    if (!prefInstance.checkLockStatusOfApp(mpackageName, context)) {
                        prefInstance.clearLastAppOnScreenOff(context);
                    } else {
                        return true;
                    }
                }
                currentApp = mpackageName;
                // On a package change, the events of the last 3 seconds are walked to the last
                // one. Both flags become true only if that event is currentApp moving to the
                // foreground, and false otherwise.
                if (!currentApp.contentEquals(previousApp)) {
                    previousApp = "";
                    UsageEvents usageEvents = usage.queryEvents(time - 1000 * 3, time);
                    UsageEvents.Event event = new UsageEvents.Event();
                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event);
                    }
                    if(currentApp.equals(event.getPackageName())&&(event.getEventType()== UsageEvents.Event.MOVE_TO_FOREGROUND)){
                        shouldHide = true;
                        shouldShow = true;
                    }else {
                        shouldShow = false;
                        shouldHide = false;
                    }
                    return AppLockSharedPreference.getInstance().checkLockStatusOfApp(currentApp, context);
                }
                else{
                    // The same package as before sets both flags false, so lockApp neither shows
                    // nor hides, and the method returns false.
                    shouldHide = false;
                    shouldShow = false;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops first, then the receiver, the overlay and any open dialog are removed.
        timer.cancel();
        timer = null;
        unregisterReceiver(mBroadcastReceiver);
        if (null != imageView)
            windowManager.removeView(imageView);

        hideUnlockDialog();
    }

    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent myIntent) {

            // After a configuration change, whichever dialog is showing is rebuilt; the PIN dialog
            // is checked first.
            if (myIntent.getAction().equals(CONFIG_CHANGE)) {

                if (null != dialogPin && dialogPin.isShowing()) {
                    dialogPin.dismiss();
                    showPinDialog();
                } else if (null != dialogPattern && dialogPattern.isShowing()) {
                    dialogPattern.dismiss();
                    showPatternDialog();
                }
            }

            if(myIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                // The current app is stored so that, once polling resumes,
                // isConcernedAppIsInForeground forces the dialog for it if it is still locked.
                AppLockSharedPreference.getInstance().storeLastAppOnScreenOff(currentApp,context);
                IS_SCREEN_OFF = true;
                hideUnlockDialog();
            }

            if(myIntent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                IS_SCREEN_OFF = false;
                // Clearing previousApp means no package is exempt after the screen turns on.
                previousApp = "";
            }
        }
    };

}
