package com.raldefen.apps.inputstickutility.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// TODO skeleton: written by its work package
public class FireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("not written yet");
    }
}
