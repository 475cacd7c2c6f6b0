/*
 * Posts the news notification without sound on any broadcast it receives; showNewsNotification
 * still returns early unless canShowNews allows it.
 */
package com.raldefen.apps.inputstickutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NewsActivity.showNewsNotification(context, false);
	}
}
