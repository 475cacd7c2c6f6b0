package com.raldefen.apps.inputstickutility.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raldefen.apps.inputstickutility.DeviceWidget;

/**
 * Receives a widget tap (DEFAULT_DEVICE, the request in the extras) and the Locale/Tasker plug-in's
 * FIRE_SETTING (the request in the plug-in's bundle) and hands the request to WidgetService. A
 * request of the older widget or plug-in (DeviceWidget.KEY_SOURCE) goes to the older WidgetService.
 */
public class FireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle request = intent.hasExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
                ? intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE") : intent.getExtras();
        if (request == null) {
            request = new Bundle(); // WidgetService reads the extras: an empty request is an invalid one
        }
        Class<?> service = request.containsKey(DeviceWidget.KEY_SOURCE)
                ? com.raldefen.apps.inputstickutility.WidgetService.class : WidgetService.class;
        context.startService(new Intent(context, service).putExtras(request));
    }
}
