/*
 * Forwards every broadcast it receives to AppService by retargeting the same intent at that class
 * and enqueuing it as background work.
 */
package com.altero.pugpig.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, AppService.class);
        AppService.enqueueWork(context, intent);
    }
}
