/*
 * Forwards incoming broadcast intents to RaldeFenService when the intent API setting is on, which
 * is the default. It retargets the same intent, so its action and extras pass through unchanged.
 * An intent with a RELEASE extra is dropped if the service is not already started, so it cannot
 * start the service by itself. From Android O onward, the service is started with
 * startForegroundService.
 */
package com.raldefen.apps.inputstickutility.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

public class HIDReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context != null) && (intent != null)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getBoolean("settings_intentapi_enable", true)) {
                if (intent.hasExtra("RELEASE") && !RaldeFenService.isStarted()) {
                    return;
                }
                intent.setClass(context, RaldeFenService.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }
            }
        }
    }

}
