/*
 * Carries out one request to change the default device from WIDGET_MAC and WIDGET_SOURCE extras.
 * Source "widget" toggles: an already-default device is cleared, otherwise it becomes default.
 * Source "tasker" sets the named device, or clears the default for the none entry's placeholder
 * MAC. A missing MAC, unknown device or unknown source shows a long toast instead.
 */
package com.raldefen.apps.inputstickutility.widget;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

public class WidgetService extends Service {


	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		String msg = null;
		Bundle extras = intent.getExtras(); 
		
		String mac = extras.getString("WIDGET_MAC");
		String source = extras.getString("WIDGET_SOURCE");
		if (mac != null) {
			RaldeFenDeviceDatabase db = AndroidHelper.getRaldeFenManager(getApplication()).getPrivateAccess().getDeviceDatabase();
			RaldeFenDeviceData data = db.getDeviceData(mac);
			if ("widget".equals(source)) {
				// Toggle: tapping the widget of the current default clears the default, and any
				// other known device becomes default.
				if (data != null) {
					if (data.isDefaultDevice()) {
						AndroidHelper.setDefaultDevice(this, db, null);
					} else {
						AndroidHelper.setDefaultDevice(this, db, data);
					}					
				} else {
					msg = getString(R.string.widget_error_no_such_device).replace("%p", mac);
				}							
				
			} else if ("tasker".equals(source)) {
				// Matches the placeholder MAC the configuration activity stores for its none
				// entry.
				if ("00:00:00:00:00:00".equals(mac)) { //NONE option
					AndroidHelper.setDefaultDevice(this, db, null);
				} else if (data != null) {
					AndroidHelper.setDefaultDevice(this, db, data);
				} else {
					msg = getString(R.string.widget_error_no_such_device).replace("%p", mac);
				}						
			} else {
				msg = getString(R.string.widget_error_invalid_request);
			}
		} else {
			msg = getString(R.string.widget_error_invalid_request);
		}
		
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		
        // Each request is one-shot, so the service stops when done and is not restarted if it is
        // killed.
        stopSelf(startId);
        return START_NOT_STICKY;
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
