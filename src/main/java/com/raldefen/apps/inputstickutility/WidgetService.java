/*
 * Makes the device named in the start intent the default device and reports the outcome in a
 * toast. onStartCommand looks the name up in DeviceDatabase and leaves an already-default device
 * unchanged. It toggles the default only when the database returns a non-negative id. The service
 * allows no binding and returns START_STICKY, and a restart with a null intent does nothing.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class WidgetService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			String name = extras.getString("com.raldefen.apps.inputstickutility.NAME");
			
			DeviceData device = DeviceDatabase.getDevice(this, name);
			if (device != null) {
				if (!device.isDefaultDevice() ) {
					int id = DeviceDatabase.getDeviceId(this, device);
					if (id > -1) {
						DeviceDatabase.toggleDefaultDevice(this, id, this.getApplication());
						Toast.makeText(this, getString(R.string.widget_text_default_device) + ": " + name, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, getString(R.string.widget_text_invalid_id), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.widget_text_already_default) + ": " + name, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.widget_text_no_such_device) + ": " + name, Toast.LENGTH_LONG).show();
			}
		}
		
		
		return Service.START_STICKY;
	}
	
	
}
