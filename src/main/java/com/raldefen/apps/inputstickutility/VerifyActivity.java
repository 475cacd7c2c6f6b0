/*
 * Connects to a Bluetooth device given by MAC address, adds it to the device database and, if it
 * is password protected, asks for and checks its password. Pressing Add builds a
 * FirmwareInitManager and BTConnectionManager from the intent extras and preferences and registers
 * this activity for data and state callbacks. State 4 creates and stores the DeviceData record and
 * keeps its index. Password replies (commands 0x12 or 0x30) then update its status and key and
 * rewrite the record at that index. A failure re-enables Add for a retry, and Back or finishing
 * disconnects.
 */
package com.raldefen.apps.inputstickutility;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.Util;
import com.raldefen.api.init.DeviceInfo;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.firmware.FirmwareInitManager;

@SuppressLint("NewApi")
public class VerifyActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener {

	/**
	 * Created only on state 4, so onRaldeFenData relies on that state having come first.
	 */
	private DeviceData device;
	
	private String mac, plainText;
	/**
	 * is40 comes from the "le" extra and is both passed to the connection manager and saved as the
	 * low-energy flag; storePlainText comes from the password dialog's checkbox.
	 */
	private boolean is40, storePlainText;
	
	/**
	 * Database index from addItem; while it is -1, editDevice is skipped.
	 */
	private int index = -1;
	
	private Button buttonResetPIN, buttonAdd;
	
	private ProgressBar progressBarVerification;
	private TextView textViewStaus;
	
	private ValueAnimator va;
	
	private FirmwareInitManager mInitManager;
	private BTConnectionManager mConnectionManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);


		mac = getIntent().getStringExtra("mac");
		is40 = getIntent().getBooleanExtra("le", false);
		
		buttonResetPIN = (Button) findViewById(R.id.buttonResetPIN);
		buttonResetPIN.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SecurityDialogs.displayResetDefaultsTutorial(VerifyActivity.this);
			}
		});
		
		buttonAdd = (Button) findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonAdd.setEnabled(false);
				
				textViewStaus.setText("");
				progressBarVerification.setIndeterminate(true);
				
				
				textViewStaus.setText("");
				textViewStaus.append(getString(R.string.connecting));
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VerifyActivity.this);
				boolean reflection = sharedPref.getBoolean("settings_bt_reflections", false);
				boolean silentEnable = sharedPref.getBoolean("settings_bt_silent_enable", false);
				// The timeout preference is in seconds, e.g. "45" gives 45000 ms; a non-numeric
				// value keeps the 30-second default.
				int timeout = 30 * 1000;
				try {
					timeout = Integer.parseInt(sharedPref.getString("settings_bt_timeout", "30")) * 1000;
				} catch (NumberFormatException e) {
				}
				
				LogActivity.initLog(getApplicationContext());
				Util.log(262144, "Verify device activity");
								
				// Each press builds a new manager pair and replaces the fields.
				mInitManager = new FirmwareInitManager(null);
				mConnectionManager = new BTConnectionManager(mInitManager, getApplication(), mac, null, is40);
				mConnectionManager.addDataListener(VerifyActivity.this);
				mConnectionManager.addStateListener(VerifyActivity.this);
				
				mConnectionManager.connect(reflection, timeout, silentEnable);
				
			}
		});
		
		progressBarVerification = (ProgressBar) findViewById(R.id.progressBarVerification);
		textViewStaus = (TextView) findViewById(R.id.textViewStatus);

		// From Honeycomb on, the Add text pulses between blue and black, 750 ms each way, until
		// onDestroy cancels it; older versions get plain blue.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			int end = Color.rgb(0, 0, 0);
			int start = Color.rgb(0, 128, 255);
			va = ObjectAnimator.ofInt(findViewById(R.id.buttonAdd), "textColor", new int[] { start, end });
			va.setDuration(750);
			va.setEvaluator(new ArgbEvaluator());
			va.setRepeatCount(ValueAnimator.INFINITE);
			va.setRepeatMode(ValueAnimator.REVERSE);
			va.start();
		} else {
			buttonAdd.setTextColor(0xff0080ff);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops the progress spinner and re-enables Add so a failed attempt can be retried.
	 */
	private void displayError(String message) {
		progressBarVerification.setIndeterminate(false);
		buttonAdd.setEnabled(true);
		textViewStaus.append("\n" + getString(R.string.error) + ": ");
		textViewStaus.append(message);
	}

	/**
	 * Listeners are removed first so this activity receives no more callbacks from the manager.
	 */
	private void disconnect() {
		if (mConnectionManager != null) {
			mConnectionManager.removeDataListener(this);
			mConnectionManager.removeStateListener(this);
			mConnectionManager.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		// Disconnects only when the activity is finishing, not when it is destroyed for a
		// configuration change.
		if (this.isFinishing()) {		
			disconnect();
		}
		if (va != null) {
			va.cancel();
		}
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		disconnect();
		super.onBackPressed();
	}



	@Override
	public void onRaldeFenData(byte[] data) {
		final byte cmd = data[0];
		final byte resp = data[1];
		// The raw result stored first is always replaced: 1 if the init manager accepts the
		// password, with the key saved and the plain text kept only if the box was checked;
		// otherwise 2 and the prompt reopens as a retry.
		if ((cmd == (byte)0x12) || (cmd == (byte)0x30)) {			
			device.setVerificationStatus(resp);
			if (mInitManager.isPasswordValid()) {
				device.setVerificationStatus(1);
				if (storePlainText) {
					device.setKey(Util.getPasswordBytes(plainText), plainText);
				} else {
					device.setKey(Util.getPasswordBytes(plainText), null);
				}				
				
				SecurityDialogs.editSettings(VerifyActivity.this);
			} else {
				device.setVerificationStatus(2);
				askForPassword(true);
			}
			// Rewrites the record added in state 4 with the new status and key.
			if (index > -1) {
				DeviceDatabase.editDevice(this, device, index);
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		// State 1 shows a failure, 3 and 4 append progress lines, and other states are ignored.
		switch (state) {
		case 1:
			//notify user
			displayError(getString(R.string.verify_text_failed));
			break;
		case 3:
			textViewStaus.append(" " + getString(R.string.ok) + "\n");
			textViewStaus.append(getString(R.string.init));
			break;
		case 4:
			textViewStaus.append(" " + getString(R.string.ok) + "\n");
			textViewStaus.append(getString(R.string.verify_text_add_db));
			textViewStaus.append(" " + getString(R.string.ok) + "\n");
			DeviceInfo info = mInitManager.getDeviceInfo();
			
			device = new DeviceData();
			// The record gets a free name with the given prefix, plus the address, LE flag and
			// firmware version from the init manager.
			String name = DeviceDatabase.getAvailableName(this, "RaldeFen-");
			device.setName(name);
			device.setMacAddress(mac);
			device.setLowEnergy(is40);
			device.setFirmwareVersionMajor(info.getVersionMajor());
			device.setFirmwareVersionMinor(info.getVersionMinor());
			
			// Status 2 holds until a password reply changes it; unprotected devices get 0 and go
			// straight to settings.
			if (info.isPasswordProtected()) {
				device.setVerificationStatus(2);
				textViewStaus.append(getString(R.string.verify_text_password_protected) + "\n");
				askForPassword(false);
				
			} else {
				device.setVerificationStatus(0);
				
				SecurityDialogs.editSettings(VerifyActivity.this);
			}
			
			// Added even while a password is pending, so a later reply can edit it by index.
			index = DeviceDatabase.addItem(this, device);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the password prompt, titled as an error when wasInvalid is true. OK saves the text and
	 * checkbox choice and sends the password bytes to the init manager, whose answer comes back
	 * through onRaldeFenData. Cancel leaves the record unchanged and opens the settings editor.
	 */
	private void askForPassword(boolean wasInvalid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(VerifyActivity.this);
		
		String msg;
		if (wasInvalid) {
			alert.setTitle(R.string.dialog_title_error);
			msg = getString(R.string.password_text_invalid_retry);
		} else {
			alert.setTitle(R.string.dialog_title_info);
			msg = getString(R.string.password_text_enter_password);
		}
		msg += "\n" + getString(R.string.password_text_invalid_help);
		alert.setMessage(msg);

		final EditText input = new EditText(VerifyActivity.this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
        LinearLayout lin = new LinearLayout(VerifyActivity.this);
        lin.setOrientation(LinearLayout.VERTICAL);
        final CheckBox cb = new CheckBox(VerifyActivity.this);
        cb.setText(R.string.password_text_store_plaintext);
        // Keeping the plain-text password is on by default.
        cb.setChecked(true);
        lin.addView(input);
        lin.addView(cb);
		alert.setView(lin);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				plainText = input.getText().toString();

				if (plainText == null) {
					plainText = "";
				}
				storePlainText = cb.isChecked();
				
				mInitManager.checkPassword(Util.getPasswordBytes(plainText));

			}
		});

		 
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				SecurityDialogs.editSettings(VerifyActivity.this);
			}
		});

		 
		alert.show();
		
	}


}
