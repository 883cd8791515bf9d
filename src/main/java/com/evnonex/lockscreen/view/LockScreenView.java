package com.evnonex.lockscreen.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnonex.lockscreen.R;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;
import com.evnonex.lockscreen.applock.locks.PasswordEntry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lock screen that LockerService lays over everything: a ViewPager whose first page is the
 * face (time, date, battery, counts, weather) and whose second page unlocks, at once with no
 * lock, else through the stored PIN or pattern.
 */
public class LockScreenView extends FrameLayout {

    private static final long CLOCK_INTERVAL = 1000;
    private static final long WEATHER_INTERVAL = 30 * 60 * 1000;

    private Context context;
    private SharedPreferences prefs;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer;

    private ViewPager viewPager;
    private View facePage;
    private View unlockPage;
    private TextView time, day, date, battery, charging, missedCalls, unreadMessages, weather;

    private String password;
    private boolean vibrationOnOff;
    private boolean notificationOnOff;

    private Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            dateAndTime();
            handler.postDelayed(this, CLOCK_INTERVAL);
        }
    };

    public LockScreenView(Context context) {
        super(context);
        this.context = context;
        prefs = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        LayoutInflater.from(context).inflate(R.layout.lock_screen, this, true);
    }

    public void settingLockView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        facePage = LayoutInflater.from(context).inflate(R.layout.lock_face, viewPager, false);
        time = (TextView) facePage.findViewById(R.id.time);
        day = (TextView) facePage.findViewById(R.id.day);
        date = (TextView) facePage.findViewById(R.id.date);
        battery = (TextView) facePage.findViewById(R.id.battery);
        charging = (TextView) facePage.findViewById(R.id.charging);
        missedCalls = (TextView) facePage.findViewById(R.id.missed_calls);
        unreadMessages = (TextView) facePage.findViewById(R.id.unread_messages);
        weather = (TextView) facePage.findViewById(R.id.weather);
        ShimmerTextView slide = (ShimmerTextView) facePage.findViewById(R.id.slide);
        new Shimmer().start(slide);
        dateAndTime();
    }

    /** Reads the lock type, vibration and notification toggles and builds the unlock page. */
    public void getSharedPreferenceValues() {
        String lockType = prefs.getString("LOCKTYPE", null);
        if ("PIN".equals(lockType)) {
            password = prefs.getString("PINKEY", null);
        } else if ("PATTERN".equals(lockType)) {
            password = prefs.getString("PATTERNKEY", null);
        }
        vibrationOnOff = prefs.getBoolean("VIBRATIONONOFF", false);
        notificationOnOff = prefs.getBoolean("NOTTFICATIONONOFF", false);

        if (password != null) {
            boolean isPin = "PIN".equals(lockType);
            PasswordEntry entry = new PasswordEntry(context, isPin, password, new PasswordEntry.Listener() {
                @Override
                public void onUnlock() {
                    unlock();
                }

                @Override
                public void onForgot() {
                }

                @Override
                public void onCancel() {
                    viewPager.setCurrentItem(0);
                }
            });
            unlockPage = entry.getView();
            unlockPage.findViewById(isPin ? R.id.forgetpassword2 : R.id.forgetpassword1).setVisibility(View.INVISIBLE);
        } else {
            unlockPage = new View(context);
        }

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = position == 0 ? facePage : unlockPage;
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        callsCount();
        messagesCount();
    }

    /** The wallpaper file while WALLPAPERID is set, else the theme. */
    public void settingLockScreenBackground() {
        Drawable wallpaper = null;
        if (prefs.getInt("WALLPAPERID", 0) != 0) {
            String path = prefs.getString("WALLPAPERPATH", null);
            if (path != null) {
                wallpaper = Drawable.createFromPath(path);
            }
        }
        if (wallpaper != null) {
            setBackground(wallpaper);
        } else {
            AppLockUtils.setCustomTheme(context, this);
        }
    }

    public void settingViewpagerListner() {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1 && password == null) {
                    unlock();
                }
            }
        });
    }

    private void unlock() {
        if (vibrationOnOff) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
        prefs.edit().putBoolean("ISLOCK", false).commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evnonex.lock"));
    }

    public void dateAndTime() {
        if (time == null) {
            return;
        }
        Date now = new Date();
        String timeFormat = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm";
        time.setText(new SimpleDateFormat(timeFormat, Locale.getDefault()).format(now));
        day.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now));
        date.setText(new SimpleDateFormat("MMM dd", Locale.getDefault()).format(now));
    }

    public void BatteryLevel(boolean isCharging, boolean usb, boolean ac, int level) {
        battery.setText(context.getString(R.string.battery_level, level));
        if (isCharging) {
            charging.setText(usb ? R.string.charging_usb : ac ? R.string.charging_ac : R.string.charging);
            charging.setVisibility(View.VISIBLE);
        } else {
            charging.setVisibility(View.GONE);
        }
    }

    public void callsCount() {
        showCount(missedCalls, R.string.missed_calls, CallLog.Calls.CONTENT_URI,
                CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + " = 1");
    }

    public void messagesCount() {
        showCount(unreadMessages, R.string.unread_messages, Uri.parse("content://sms/inbox"), "read = 0");
    }

    /** Shows the number of rows matching selection, 0 when the provider is missing or refuses. */
    private void showCount(TextView view, int textId, Uri uri, String selection) {
        if (!notificationOnOff) {
            view.setVisibility(View.GONE);
            return;
        }
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        view.setText(context.getString(textId, count));
        view.setVisibility(View.VISIBLE);
    }

    /** Keeps the clock current every second; delayed false updates it at once, true after a second. */
    public void startRepeatingTask(boolean delayed) {
        handler.removeCallbacks(clockTask);
        handler.postDelayed(clockTask, delayed ? CLOCK_INTERVAL : 0);
    }

    public void stopRepeatingTask() {
        handler.removeCallbacks(clockTask);
    }

    /** Loads the weather now and every half hour on a Timer thread. */
    public void updateWeather() {
        cancelTimer();
        String url = prefs.getString("WEATHERURL", null);
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.weather_url);
        }
        final String weatherUrl = url;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String text = "";
                try (Reader reader = new InputStreamReader(new URL(weatherUrl).openStream(), "UTF-8")) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    String temp = json.getAsJsonObject("main").get("temp").getAsString();
                    String description = json.getAsJsonArray("weather").get(0).getAsJsonObject()
                            .get("description").getAsString();
                    text = context.getString(R.string.weather_text, temp, description);
                } catch (Exception e) {
                    text = "";
                }
                final String weatherText = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        weather.setText(weatherText);
                    }
                });
            }
        }, 0, WEATHER_INTERVAL);
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
