/*
 * Marks the news as dismissed and cancels its notification on each broadcast it gets;
 * showNewsNotification registers it as the notification's delete intent.
 */
package com.raldefen.apps.inputstickutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDeleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NewsActivity.dismissNews(context);
	}
}
