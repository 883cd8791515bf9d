/*
 * On any broadcast it receives, logs the call and starts LockerService; the intent's action and
 * data are not read.
 */
package com.evnonex.lockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnonex.lockscreen.service.LockerService;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PACKAGERECEIVER CALLED", "onReceive: ");
        Intent serviceIntent = new Intent(context, LockerService.class);
        context.startService(serviceIntent);
    }
}
