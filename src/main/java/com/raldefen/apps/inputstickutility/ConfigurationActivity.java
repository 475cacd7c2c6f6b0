/*
 * Configures one stored device, chosen by the "id" intent extra. ConfigurationHelper owns the
 * connection and an integer state from 0 to 4. It reports state changes and incoming packets
 * through the two listener callbacks, which are registered in onResume and removed in onPause.
 * manageUI turns each state into the connect button's text and icon and enables the other buttons.
 * setupUI decides which of those buttons exist at all, based on the stored firmware version and
 * the low-energy flag. onRaldeFenData writes a newly reported firmware version back to the
 * database. After a successful security or name change it disconnects and blocks the connect
 * button for three seconds. The connection is dropped on back press and when the activity
 * finishes.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.utils.RaldeFenError;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.init.DeviceInfo;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;

public class ConfigurationActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener {
	
	private DeviceDatabase db;
	private Button buttonConfigurationConnect;
	private Button buttonConfigurationPassword;
	private Button buttonConfigurationRestore;
	private Button buttonConfigurationBTName;
	private Button buttonConfigurationPin;
	private Button buttonConfigurationHelp;	
	private Button buttonConfigurationResetPin;
	private Button buttonConfigurationUSB;
  
	/**
	 * Database id from the launching intent, or -1 when the extra is absent. It is passed to the
	 * helper when connecting.
	 */
	private int id;
	/**
	 * Null when no stored device matches the id. In that case the connect button is disabled and
	 * setupUI leaves every button's visibility as the layout sets it.
	 */
	private DeviceData device;
	
	/**
	 * Holds the spinner animation while it runs, so it can be stopped before the icon is replaced
	 * and when the activity pauses.
	 */
	private AnimationDrawable frameAnimationConnect;
	/**
	 * Created on the first successful action and reused after that. While it is non-null, onPause
	 * treats a re-enable as possibly pending.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_configuration);
		db = DeviceDatabase.getInstance();
		
		buttonConfigurationConnect = (Button) findViewById(R.id.buttonConfigurationConnect);
		buttonConfigurationConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// When the service reports it is in use, a force-disconnect dialog is shown and
				// the helper's connection is not touched.
				if (RaldeFenService.isInUse()){
					SecurityDialogs.forceDisconnectDialog(ConfigurationActivity.this);		
				} else {
					int state = ConfigurationHelper.getState();
					// In states 0 and 1 the button connects. In states 2 to 4 the same button
					// disconnects, which is also how an attempt in progress is cancelled (state 2
					// shows Cancel). Any other value does nothing.
					switch (state) {
						case 0:
						case 1:
							ConfigurationHelper.connect(ConfigurationActivity.this, getApplication(), device, id);
							break;							
						case 2:
						case 3:
						case 4:
							ConfigurationHelper.disconnect();
							break;
					}
				}
			} //onClick()
			
		});
		
		buttonConfigurationPassword = (Button) findViewById(R.id.buttonConfigurationPassword);
		buttonConfigurationPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ConfigurationActivity.this, PasswordActivity.class));
			}
			
		});
		
		buttonConfigurationRestore = (Button) findViewById(R.id.buttonConfigurationRestore);
		buttonConfigurationRestore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SecurityDialogs.displayResetDefaultsTutorial(ConfigurationActivity.this);
			}
			
		});
		
		buttonConfigurationPin = (Button) findViewById(R.id.buttonConfigurationPin);
		buttonConfigurationPin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Low energy is checked first, so on such a device the unsupported-PIN error
				// appears even if it is unlocked.
				if (device.isLowEnergy()) {
					SecurityDialogs.displaySimpleDialog(ConfigurationActivity.this, R.string.error, R.string.pin_error_not_supported, null);						
				} else if (ConfigurationHelper.isUnlocked()) {
					SecurityDialogs.displaySetPinDialog(ConfigurationActivity.this);								
				} else {
					SecurityDialogs.displaySimpleDialog(ConfigurationActivity.this, R.string.dialog_title_locked, R.string.security_text_locked_info, null);
				}
			}
			
		});		
		
		buttonConfigurationResetPin = (Button) findViewById(R.id.buttonConfigurationResetPin);
		buttonConfigurationResetPin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SecurityDialogs.displayResetDefaultsTutorial(ConfigurationActivity.this);		
			}
			
		});
		
		buttonConfigurationBTName = (Button) findViewById(R.id.buttonConfigurationBTName);
		buttonConfigurationBTName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ConfigurationHelper.isUnlocked()) {
					SecurityDialogs.displaySetNameDialog(ConfigurationActivity.this);
				} else {
					SecurityDialogs.displaySimpleDialog(ConfigurationActivity.this, R.string.dialog_title_locked, R.string.security_text_locked_info, null);
				}
			}
			
		});		

		buttonConfigurationUSB = (Button) findViewById(R.id.buttonConfigurationUSB);
		buttonConfigurationUSB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ConfigurationHelper.isUnlocked()) {
					startActivity(new Intent(ConfigurationActivity.this, USBConfigActivity.class));
				} else {
					SecurityDialogs.displaySimpleDialog(ConfigurationActivity.this, R.string.dialog_title_locked, R.string.security_text_locked_info, null);
				}
			}
			
		});		
		
		
		buttonConfigurationHelp = (Button) findViewById(R.id.buttonConfigurationHelp);
		buttonConfigurationHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SecurityDialogs.displaySecurityTutorial(ConfigurationActivity.this);
			}
			
		});
			
		Intent myIntent = getIntent();
        id = myIntent.getIntExtra("id", -1);

		// This lookup must finish before setupUI, which reads the device's firmware version and
		// low-energy flag.
		device = DeviceDatabase.getDevice(this, id);
        
		if (device != null) {
			buttonConfigurationConnect.setEnabled(true);
			setTitle("Configuration: " + device.getName());
		} else {
			buttonConfigurationConnect.setEnabled(false);
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to true, so the tutorial dialog appears until that setting is
		// stored as false.
		boolean showTutorial = sharedPref.getBoolean("settings_show_tutorial", true); 
		if (showTutorial) {
			SecurityDialogs.displayShowTutorialDialog(this);
		}

		setupUI();
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the UI is refreshed. manageUI then syncs the screen
        // with any state change the paused activity missed.
        ConfigurationHelper.setListener(this, this);
        manageUI(ConfigurationHelper.getState());
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	// The listener is removed so helper callbacks stop reaching a paused activity. The service is
    	// released on every pause, including when PasswordActivity or USBConfigActivity is opened.
    	ConfigurationHelper.removeListener();
    	RaldeFenService.reportManagementTaks(false);   
        if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}    	
    	// Cancelling the pending runnable would otherwise leave the connect button disabled for
    	// good, so it is re-enabled immediately.
    	if (handler != null) {
    		handler.removeCallbacks(mEnableRunnable);
    		buttonConfigurationConnect.setEnabled(true);
    	}
	} 
    
    @Override
    public void onDestroy() {
    	// The helper disconnects only on a real finish, not when the system destroys the activity
    	// to recreate it.
    	if (isFinishing()) {
    		ConfigurationHelper.disconnect();
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	ConfigurationHelper.disconnect();
    	super.onBackPressed();
    }
	
	private void setupUI() {
		if (device == null) {
			return;
		}
		int version = device.getFirmwareVersion();
		boolean lowEnergy = device.isLowEnergy();
		
		// The tiers run top-down. At 98 and above all six buttons show. At 97 the name button is
		// hidden. From 94 to 96 only password and restore remain. Below 94 all are hidden.
		// Example: version 95 reaches the third branch.
		if (version >= 100) {			
			buttonConfigurationPassword.setVisibility(View.VISIBLE);
			buttonConfigurationRestore.setVisibility(View.VISIBLE);
			buttonConfigurationPin.setVisibility(View.VISIBLE);
			buttonConfigurationBTName.setVisibility(View.VISIBLE);
			buttonConfigurationResetPin.setVisibility(View.VISIBLE);
			buttonConfigurationUSB.setVisibility(View.VISIBLE);
		} else if (version >= 98) {			
			buttonConfigurationPassword.setVisibility(View.VISIBLE);
			buttonConfigurationRestore.setVisibility(View.VISIBLE);
			buttonConfigurationPin.setVisibility(View.VISIBLE);
			buttonConfigurationBTName.setVisibility(View.VISIBLE);
			buttonConfigurationResetPin.setVisibility(View.VISIBLE);
			buttonConfigurationUSB.setVisibility(View.VISIBLE);
		} else if (version >= 97) {
			buttonConfigurationPassword.setVisibility(View.VISIBLE);
			buttonConfigurationRestore.setVisibility(View.VISIBLE);
			buttonConfigurationPin.setVisibility(View.VISIBLE);
			buttonConfigurationBTName.setVisibility(View.GONE);
			buttonConfigurationResetPin.setVisibility(View.VISIBLE);
			buttonConfigurationUSB.setVisibility(View.VISIBLE);
		} else if (version >= 94) {
			buttonConfigurationPassword.setVisibility(View.VISIBLE);
			buttonConfigurationRestore.setVisibility(View.VISIBLE);
			buttonConfigurationPin.setVisibility(View.GONE);
			buttonConfigurationBTName.setVisibility(View.GONE);
			buttonConfigurationResetPin.setVisibility(View.GONE);
			buttonConfigurationUSB.setVisibility(View.GONE);
		} else {
			buttonConfigurationPassword.setVisibility(View.GONE);
			buttonConfigurationRestore.setVisibility(View.GONE);
			buttonConfigurationPin.setVisibility(View.GONE);
			buttonConfigurationBTName.setVisibility(View.GONE);
			buttonConfigurationBTName.setVisibility(View.GONE);
			buttonConfigurationResetPin.setVisibility(View.GONE);
			buttonConfigurationUSB.setVisibility(View.GONE);
		}	
		
		//BLE specific
		if (lowEnergy) {
			buttonConfigurationPin.setVisibility(View.GONE);	
			buttonConfigurationResetPin.setVisibility(View.GONE);		
		}
	}
	
	private void setConnectDrawable(int state) {
		// The previous spinner is stopped first, so a state change never leaves an old animation
		// running behind a new icon.
		if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}
		// States 2 and 3 share a spinner, 4 shows a clear icon, and 0 and 1 show the connect icon.
		// For an unknown state the old animation is stopped but the icon stays.
		switch (state) {
			case 0:
			case 1:
				buttonConfigurationConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_connect), null);
				break;
			case 2:				
			case 3:
				buttonConfigurationConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.spin_animation), null);
				// Index 2 of the compound drawables is the right-hand one, where the spinner was
				// just placed.
				frameAnimationConnect = (AnimationDrawable) buttonConfigurationConnect.getCompoundDrawables()[2];
				frameAnimationConnect.start();
				break;				
			case 4:	
				buttonConfigurationConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_clear), null);
				break;
		}
	}
	
	private void manageUI(int state) {
		setConnectDrawable(state);
		switch (state) {
			case 0:
			case 1:
				buttonConfigurationConnect.setText(R.string.connect);
				break;
			case 2:	
				buttonConfigurationConnect.setText(R.string.cancel);
				break;
			case 3:
			case 4:			
				buttonConfigurationConnect.setText(R.string.disconnect);
				break;
		}
		// The action buttons are enabled only in state 4, the one state where the connect button
		// reads Disconnect with the clear icon.
		if (state == 4) {
			buttonConfigurationPin.setEnabled(true);
			buttonConfigurationBTName.setEnabled(true);
			buttonConfigurationPassword.setEnabled(true);
			buttonConfigurationRestore.setEnabled(true);
			buttonConfigurationUSB.setEnabled(true);
		} else {
			buttonConfigurationPin.setEnabled(false);
			buttonConfigurationBTName.setEnabled(false);
			buttonConfigurationPassword.setEnabled(false);
			buttonConfigurationRestore.setEnabled(false);
			buttonConfigurationUSB.setEnabled(false);
		}
		// show error reported by the configuration helper, if any
		int errorCode = ConfigurationHelper.getErrorCode();
		// The code is shown in hex beside its full message, so 26 appears as "Error (1a) : "
		// followed by the text. This runs on every manageUI call while the helper reports a
		// non-zero code.
		if (errorCode != 0) {
			SecurityDialogs.displaySimpleDialog(this, R.string.error, "Error (" + Integer.toHexString(errorCode) + ") : " + RaldeFenError.getFullErrorMessage(errorCode), null);
		}
		
	}

	@Override
	public void onRaldeFenData(byte[] data) {
		// Every packet is read as at least two bytes: a command byte, then a response byte.
		byte cmd = data[0];
		byte resp = data[1];
		if (cmd == (byte) 0x10) { //device info
			DeviceInfo deviceInfo = new DeviceInfo(data);
			int version = deviceInfo.getFirmwareVersion();
			// The version is saved only when it changed, so a repeated device-info packet
			// causes no database write.
			if (version != device.getFirmwareVersion()) {	
				device.setFirmwareVersion(version);
				int id = DeviceDatabase.getDeviceId(this, device);
				DeviceDatabase.editDevice(this, device, id);
			}
			
			// The locked warning appears only when the helper asks for it and reports the device
			// as still locked.
			if (ConfigurationHelper.displayUnlockedInfo()) {
				if (!ConfigurationHelper.isUnlocked()) {
					SecurityDialogs.displaySimpleDialog(this, R.string.dialog_title_locked, R.string.security_text_locked_info, null);
				}
			}
		}
		
		if (cmd == (byte) 0x18) { //security action
			manageUI(ConfigurationHelper.getState());
			// On success the helper disconnects at once. The connect button stays disabled until
			// mEnableRunnable runs 3000 ms later, or until onPause re-enables it early.
			if (resp == 0x01) { //success
				SecurityDialogs.displaySimpleDialog(this, R.string.info, R.string.pin_text_success, null);
				buttonConfigurationConnect.setEnabled(false);
				ConfigurationHelper.disconnect();
				if (handler == null) {
					handler = new Handler();
				}			
				handler.postDelayed(mEnableRunnable, 3000);				
			} else { //error
				// The raw response byte goes to the error dialog as the failure detail.
				SecurityDialogs.displaySimpleErrorDialog(this, R.string.security_text_action_failed, resp);
			}			
		}
		// Same flow as the security action: refresh the UI, then either disconnect and block
		// reconnecting for three seconds, or show the response byte as an error.
		if (cmd == (byte) 0x1C) { //BT name change
			manageUI(ConfigurationHelper.getState());
			if (resp == 0x01) { //success
				SecurityDialogs.displaySimpleDialog(this, R.string.info, R.string.bt_name_text_success, null);
				buttonConfigurationConnect.setEnabled(false);
				ConfigurationHelper.disconnect();
				if (handler == null) {
					handler = new Handler();
				}			
				handler.postDelayed(mEnableRunnable, 3000);				
			} else { //error
				SecurityDialogs.displaySimpleErrorDialog(this, R.string.security_text_action_failed, resp);
			}			
		}
		
		
	}

	@Override
	public void onStateChanged(int state) {
		// Every state the helper reports is handled by manageUI, which can also raise the error
		// dialog.
		manageUI(state);
	}
	
	/**
	 * Posted after a successful security or name change to unblock the connect button. onPause
	 * removes it if it has not run yet.
	 */
	Runnable mEnableRunnable = new Runnable() {
		@Override
		public void run() {
			buttonConfigurationConnect.setEnabled(true);
		}
	};	
}
