/*
 * Runs each queued intent on an IntentService worker thread, reading the "recepaintMailId" and
 * "recoveryCode" string extras; any exception is silently caught.
 */
package com.evnonex.lockscreen.applock.services;

import android.app.IntentService;
import android.content.Intent;

public class RecoveryMail extends IntentService {

    public RecoveryMail() {
        super("RecoveryCode");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
              String  toMailId = intent.getStringExtra("recepaintMailId");
              String  text= intent.getStringExtra("recoveryCode");
        } catch (Exception e) {
        }
    }
}
