/*
 * Registered as a broadcast receiver, but onReceive has an empty body, so every intent is ignored.
 */
package com.raldefen.apps.inputstickutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
