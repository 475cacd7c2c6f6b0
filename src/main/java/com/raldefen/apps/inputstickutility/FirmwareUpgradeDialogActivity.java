/*
 * Dialog-styled prompt asking whether to upgrade the device given by the "id" extra to
 * FirmwareUpgradeActivity.LATEST_VERSION. "Yes" opens FirmwareUpgradeActivity with the same id and
 * "disable" set to true, "Later" and cancelling just close, and "do not remind" stores false under
 * FirmwareUpgradeActivity.getKey(device). An unknown id finishes at once without showing anything.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class FirmwareUpgradeDialogActivity extends Activity {

	private int id = -1;
	private DeviceData device = null;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Holo dialog theme exists only from Honeycomb on, so older systems keep the default
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		
        // Each instance keeps its own device, so the buttons of an earlier dialog still act on theirs.
        id = -1;
        device = null;
		
		Intent intent = getIntent();
		id = intent.getIntExtra("id", -1);
		device = DeviceDatabase.getDevice(this, id);
		
		if (device != null) {
		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);		 
			alert.setTitle(R.string.firmwareupgradedialog_title_main);			
			alert.setMessage(getString(R.string.firmwareupgradedialog_text_info_1) + ": " + device.getName() 
					+ " " + getString(R.string.firmwareupgradedialog_text_info_2) + " (" + FirmwareUpgradeActivity.LATEST_VERSION + ")?");
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {		
	
						Intent intent = new Intent(FirmwareUpgradeDialogActivity.this, FirmwareUpgradeActivity.class);
						intent.putExtra("id", id);
						// Makes the upgrade activity ask a running service to disconnect first.
						intent.putExtra("disable", true);
	  	    	 		startActivity(intent);
						
						finish();
	  	    	 	}
	  	    	});
			
			alert.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {		
		
					finish();
			    }
			});
			
			
			alert.setNegativeButton(R.string.do_not_remind, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FirmwareUpgradeDialogActivity.this);
			  	    SharedPreferences.Editor edit = sharedPref.edit();
					// The key is "remind_0_99_" followed by the MAC address, so the choice is kept
					// per device.
					edit.putBoolean(FirmwareUpgradeActivity.getKey(device), false);
					edit.apply();
					finish();
			    }			     
			});
			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		         @Override
		         public void onCancel(DialogInterface arg0) {
		        	finish();
		         }
		     });
			
			alert.show();
		} else {
			finish();
		}
	}
}
