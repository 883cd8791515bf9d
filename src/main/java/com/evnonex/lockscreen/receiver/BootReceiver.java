/*
 * On any received broadcast, writes the BOOT, CLOSEHANDLER and ISLOCK flags to the "LOCKSCREEN"
 * preferences, then starts LockerService.
 */
package com.evnonex.lockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evnonex.lockscreen.service.LockerService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("BOOT", true);
        editor.putBoolean("CLOSEHANDLER", false);
        // ISLOCK true is the flag AppCheckServices checks to skip app locking while the screen
        // lock is displaying.
        editor.putBoolean("ISLOCK", true);
        // commit writes synchronously, so the flags are stored before the service is started.
        editor.commit();

        Intent serviceNew = new Intent(context, LockerService.class);
        context.startService(serviceNew);
    }
}
