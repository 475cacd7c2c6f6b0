/*
 * Shows whether the current device and the app each hold a password, and lets the user set, remove
 * or display them, or ask for restore options, through SecurityDialogs. The activity registers as
 * ConfigurationHelper's state and data listener in onResume and removes itself in onPause.
 * manageUI rebuilds the buttons and status text from the protection flag, the privileged flag and
 * whether the device has a stored key. It runs on resume, on state changes and after some device
 * replies.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.apps.inputstickutility.database.DeviceData;

@SuppressLint("DefaultLocale")
public class PasswordActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener {

	private boolean devButtonActionSet = false;
	private boolean appButtonActionSet = false;
	/**
	 * Static so that the static getProblemCode can read it. onCreate sets it from
	 * ConfigurationHelper.getDevice(), and while it is null getProblemCode returns PROBLEM_NONE.
	 */
	private static DeviceData device;
	private int problemCode;

	private TextView textViewPasswordStatus, textViewPasswordHelp;
	private Button buttonPasswordDisplay, buttonPasswordDevAction, buttonPasswordAppAction, buttonPasswordRestoreOptions;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password);

		textViewPasswordStatus = (TextView) findViewById(R.id.textViewPasswordStatus);
		textViewPasswordStatus.setText("");

		textViewPasswordHelp = (TextView) findViewById(R.id.textViewPasswordHelp);

		buttonPasswordDisplay = (Button) findViewById(R.id.buttonPasswordDisplay);
		buttonPasswordDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SecurityDialogs.displayShowPasswordDialog(PasswordActivity.this, device);
			}
		});

		buttonPasswordDevAction = (Button) findViewById(R.id.buttonPasswordDevAction);
		buttonPasswordDevAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConfigurationHelper.isUnlocked()) {
					// devButtonActionSet is true when the device is not password protected, so the
					// button sets a device password, otherwise it removes it. Both actions need
					// ConfigurationHelper.isUnlocked(), or only a locked notice is shown.
					if (devButtonActionSet) {
						SecurityDialogs.displaySetDevicePasswordDialog(PasswordActivity.this);
					} else {
						SecurityDialogs.displayRemoveDevicePasswordDialog(PasswordActivity.this);
					}					                 
				} else {
					SecurityDialogs.displaySimpleDialog(PasswordActivity.this, R.string.dialog_title_locked, R.string.security_text_locked_info, null);
				}
			}
		});

		buttonPasswordAppAction = (Button) findViewById(R.id.buttonPasswordAppAction);
		buttonPasswordAppAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// appButtonActionSet is true when no key is stored for the device, so the button
				// sets the app password, otherwise it removes it.
				if (appButtonActionSet) {
					SecurityDialogs.displaySetAppPasswordDialog(PasswordActivity.this);
				} else {
					SecurityDialogs.displayRemoveAppPasswordDialog(PasswordActivity.this);
				}
			}
		});

		buttonPasswordRestoreOptions = (Button) findViewById(R.id.buttonPasswordRestoreOptions);
		buttonPasswordRestoreOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigurationHelper.getRestoreOptions();
			}
		});
		if (!ConfigurationHelper.supportsRestoreOptions()) {			
			buttonPasswordRestoreOptions.setVisibility(View.GONE);
		}

		device = ConfigurationHelper.getDevice();
	}

	@Override
	public void onResume() {		
		super.onResume();
		ConfigurationHelper.setListener(this, this);
		manageUI(ConfigurationHelper.getState());
	}	

	@Override
	protected void onPause() {
		ConfigurationHelper.removeListener();

		int passwordStatus = ConfigurationHelper.getPasswordStatus();
		// Only a status of 0 or higher is copied into the device with the current protection flag
		// and saved; a lower value leaves the record as it is.
		if (passwordStatus > -1) {
			device.setSecurityStatus(ConfigurationHelper.isPasswordProtected(), passwordStatus);
			ConfigurationHelper.updateDevice();
		}

		super.onPause();
	}

	/**
	 * Cases are checked in order. Protected with no stored key gives PROBLEM_NO_KEY, and protected
	 * with a key and a password status above 1 gives PROBLEM_INVALID_KEY. Unprotected with a
	 * stored key gives PROBLEM_NOT_PROTECTED. Example: protected, key stored and status 1 gives
	 * PROBLEM_NONE, while status 2 gives PROBLEM_INVALID_KEY.
	 */
	public static int getProblemCode() {
		int problemCode = ConfigurationHelper.PROBLEM_NONE;
		if (device != null) {
			if (ConfigurationHelper.isPasswordProtected()) {
				if (device.getKey() == null) {
					//No password on the app!
					problemCode = ConfigurationHelper.PROBLEM_NO_KEY;
				} else {
					if (ConfigurationHelper.getPasswordStatus() > 1) {
						//password mismatch
						problemCode = ConfigurationHelper.PROBLEM_INVALID_KEY;
					}
				}
			} else {
				if (device.getKey() != null) {
					//device is not password protected, yet there is one on the app
					problemCode = ConfigurationHelper.PROBLEM_NOT_PROTECTED;
				}
			}
		}
		return problemCode;
	}

	public void manageUI(int state) {
		// Any state other than 4 closes the screen. The method goes on after finish(), so the
		// views below are still updated.
		if (state != 4) {
			finish();
		}			
		devButtonActionSet = !ConfigurationHelper.isPasswordProtected();			
		if (ConfigurationHelper.isPrivileged()) {
			buttonPasswordDevAction.setEnabled(true);
		} else {
			buttonPasswordDevAction.setEnabled(false);
		}
		// The label and devButtonActionSet are both set here from the same protection flag, so the
		// click handler acts on what the label shows.
		if (ConfigurationHelper.isPasswordProtected()) {
			buttonPasswordDevAction.setText(R.string.password_text_remove_device_app);
			devButtonActionSet = false;
		} else {
			buttonPasswordDevAction.setText(R.string.password_text_set_device_app);
			devButtonActionSet = true;
		}

		buttonPasswordAppAction.setEnabled(true);
		// With a stored key the app button removes it and the password can be displayed. Without
		// one the button sets it and the display button is disabled.
		if (device.getKey() != null) {
			buttonPasswordAppAction.setText(R.string.password_text_remove_app);
			appButtonActionSet = false;	
			buttonPasswordDisplay.setEnabled(true);
		} else {
			buttonPasswordAppAction.setText(R.string.password_text_set_app);
			appButtonActionSet = true;
			buttonPasswordDisplay.setEnabled(false);
		}

		printStatus();
	}
	private void printStatus() {
		String text = "";	
		if (device.getKey() != null) {
			text += getString(R.string.password_text_password_stored);
			text += ": ";		
			text += getString(R.string.yes).toUpperCase();
		} else {
			text += getString(R.string.password_text_password_stored);
			text += ": ";		
			text += getString(R.string.no).toUpperCase();
		}
		text += "\n";

		if (ConfigurationHelper.isPasswordProtected()) {
			text += getString(R.string.password_text_password_protected);
			text += ": ";		
			text += getString(R.string.yes).toUpperCase();
		} else {
			text += getString(R.string.password_text_password_protected);
			text += ": ";		
			text += getString(R.string.no).toUpperCase();
		}
		text += "\n";		
		int passwordStatus = ConfigurationHelper.getPasswordStatus();
		// Status 0 shows N/A, 1 shows YES, and any other value, negative ones included, shows NO.
		if (passwordStatus == 0) {
			text += getString(R.string.password_text_password_match);
			text += ": ";
			text += getString(R.string.na).toUpperCase();
		} else if (passwordStatus == 1) {
			text += getString(R.string.password_text_password_match);
			text += ": ";
			text += getString(R.string.yes).toUpperCase();
		} else {
			text += getString(R.string.password_text_password_match);
			text += ": ";
			text += getString(R.string.no).toUpperCase();
		}
		text += "\n";

		textViewPasswordStatus.setText(text);

		problemCode = getProblemCode();
		if (problemCode != ConfigurationHelper.PROBLEM_NONE) {
			textViewPasswordHelp.setVisibility(View.VISIBLE);
			textViewPasswordHelp.setText(SecurityDialogs.solvePasswordProblem(this, problemCode));
		} else {
			textViewPasswordHelp.setVisibility(View.GONE);
		}
	}	


	///////////////////////////////////////////////////////////
	//RaldeFen interface
	@Override
	public void onRaldeFenData(byte[] data) {
		// Expects at least two bytes, the command and the response; the command 23 branch reads up
		// to data[4], so it needs five.
		byte cmd = data[0];
		byte resp = data[1];

		// Replies to commands 16, 18 and 48 only refresh the screen.
		if (cmd == 16) {
			manageUI(ConfigurationHelper.getState());
		}
		if ((cmd == 18) || (cmd == 48)) {
			manageUI(ConfigurationHelper.getState());
		}				

		if (cmd == 20) {
			// For command 20, any response other than 1 refreshes the screen and shows an error
			// dialog with the response value.
			if (resp != 1) {			
				manageUI(ConfigurationHelper.getState());
				SecurityDialogs.displaySimpleErrorDialog(this, R.string.security_text_action_failed, resp);
			}

		}
		if (cmd == 23) {
			if (resp == 1) {
				byte valueID = data[2];
				byte length = data[3];
				// Only a reply with valueID 3 and length 4 opens the restore dialog. A first value
				// byte of 0x55 turns simple restore off, and any other value leaves it on.
				if ((valueID == 3) && (length == 4)) {
					boolean allowSimpleRestore = true;
					if (data[4] == 0x55) {
						allowSimpleRestore = false;
					}
					SecurityDialogs.displayRestoreOptionsDialog(this, allowSimpleRestore);
				}
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}

}
