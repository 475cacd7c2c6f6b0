/*
 * Lets the user view, edit and upload the device's USB configuration. onCreate takes a USBConfig
 * from firmwareManager and refreshView draws it. Radio buttons, a checkbox and hex edit dialogs
 * then change that object in place, and each change redraws the screen. The upload dialog copies
 * the values into a fresh USBConfig, validates the copy and hands it to firmwareManager. The reset
 * dialog uploads an all-default configuration instead, and onUtilityActionCompleted reports
 * success.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.DialogHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.other.EditDialogFragment;

public class USBConfigActivity extends ManagementAppCompatActivity implements EditDialogFragment.EditDialogFragmentListener, UtilityBroadcastReceiver.UtilityBroadcastReceiverListener {
	
	/**
	 * Every listener and refreshView read and write this one object, which is the instance
	 * returned by firmwareManager.getUSBConfig().
	 */
	private USBConfig usbConfig;
	
	private TextView textViewUSBConfigVID;
	private TextView textViewUSBConfigPID;
	private TextView textViewUSBConfigRelease;
	
	private CheckBox checkBoxUSBConfigHideStrings;
	private CheckBox checkBoxUSBConfigAdvanced;
	
	private LinearLayout linearLayoutUSBConfigAdvanced;
	
	private RadioButton radioButtonUSBConfigInterfacesDefault;
	private RadioButton radioButtonUSBConfigInterfacesKeyboard;
	private RadioButton radioButtonUSBConfigInterfacesKeyboardMouse;
	private RadioButton radioButtonUSBConfigInterfacesKeyboardMouseMedia;
	private RadioButton radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch;
	private RadioButton radioButtonUSBConfigInterfacesKeyboardMouseRawHID;
	
	private RadioButton radioButtonUSBConfigEndpoint8;
	private RadioButton radioButtonUSBConfigEndpoint64;
	
	/**
	 * One listener serves both the interface and the endpoint radio buttons. It reacts only to a
	 * button becoming checked, so the matching uncheck of the previous button is ignored.
	 * refreshView calls setChecked, which fires this listener again. The comparisons with the
	 * stored values stop that from looping, because re-checking the button for the current value
	 * changes nothing.
	 */
	private CompoundButton.OnCheckedChangeListener interfaceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				int configurationId = 0;
				int maxPacket = 0;
				
				if (buttonView == radioButtonUSBConfigInterfacesKeyboard) {
					configurationId = 1;
				}
				if (buttonView == radioButtonUSBConfigInterfacesKeyboardMouse) {
					configurationId = 2;
				}
				if (buttonView == radioButtonUSBConfigInterfacesKeyboardMouseMedia) {
					configurationId = 3;
				}
				if (buttonView == radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch) {
					configurationId = 4;
				}
				if (buttonView == radioButtonUSBConfigInterfacesKeyboardMouseRawHID) {
					configurationId = 5;
				}
				if (buttonView == radioButtonUSBConfigInterfacesDefault) {
					configurationId = 6;
				}
				
				if (buttonView == radioButtonUSBConfigEndpoint8) {
					maxPacket = 8;
				}
				if (buttonView == radioButtonUSBConfigEndpoint64) {
					maxPacket = 64;
				}
				
				// An interface change wins over an endpoint change and resets the other fields.
				// For example, picking the keyboard button (id 1) sets pid 0xEEF1 and maxPacket 8,
				// and refreshView then checks the 8-byte endpoint button.
				if (configurationId > 0) {
					if (configurationId != usbConfig.configurationId) {
						//changing interfaces resets all other values to the defaults for that configuration
						usbConfig.configurationId = configurationId;
						usbConfig.vid = USBConfig.DefaultVID;
						usbConfig.pid = USBConfig.getDefaultPIDForConfiguration(usbConfig.configurationId); 
						usbConfig.deviceRelease = USBConfig.DefaultDeviceRelease;
						usbConfig.maxPacket = USBConfig.DefaultMaxPacket;
						usbConfig.hideStrings = USBConfig.DefaultHideStrings;
						
						refreshView();
					}
				} else if (maxPacket > 0) {
					// Only the packet size changes here; the other fields keep any edited values.
					if (maxPacket != usbConfig.maxPacket) {
						usbConfig.maxPacket = maxPacket;
						refreshView();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupManagementActivity(R.layout.activity_usbconfig, this);

		Button buttonResetDefaults = (Button) findViewById(R.id.buttonUSBConfigResetDefaults);
		buttonResetDefaults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showResetDefaultsDialog();
			}
		});
		
		radioButtonUSBConfigInterfacesDefault = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesDefault);
		radioButtonUSBConfigInterfacesDefault.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigInterfacesKeyboard = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesKeyboard);
		radioButtonUSBConfigInterfacesKeyboard.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigInterfacesKeyboardMouse = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesKeyboardMouse);
		radioButtonUSBConfigInterfacesKeyboardMouse.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigInterfacesKeyboardMouseMedia = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesKeyboardMouseMedia);
		radioButtonUSBConfigInterfacesKeyboardMouseMedia.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch);
		radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigInterfacesKeyboardMouseRawHID = (RadioButton) findViewById(R.id.radioButtonUSBConfigInterfacesKeyboardMouseRawHID);
		radioButtonUSBConfigInterfacesKeyboardMouseRawHID.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		
		linearLayoutUSBConfigAdvanced = (LinearLayout) findViewById(R.id.linearLayoutUSBConfigAdvanced);
		checkBoxUSBConfigAdvanced = (CheckBox) findViewById(R.id.checkBoxUSBConfigAdvanced);
		// The checkbox only shows or hides the advanced controls; the configuration itself is
		// untouched.
		checkBoxUSBConfigAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					linearLayoutUSBConfigAdvanced.setVisibility(View.VISIBLE);
				} else {
					linearLayoutUSBConfigAdvanced.setVisibility(View.GONE);
				}
			}	
		});
		
		textViewUSBConfigVID = (TextView) findViewById(R.id.textViewUSBConfigVID);
		textViewUSBConfigPID = (TextView) findViewById(R.id.textViewUSBConfigPID);
		textViewUSBConfigRelease = (TextView) findViewById(R.id.textViewUSBConfigRelease);
		Button buttonUSBConfigVID = (Button) findViewById(R.id.buttonUSBConfigVID);
		buttonUSBConfigVID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is prefilled with the current four-digit hex value and shows "0x"
				// before the input.
				editParam(UtilConst.EDIT_ID_VID, "0123456789abcdefABCDEF", usbConfig.getHexVID(), getString(R.string.configuration_text_vid), 
						getString(R.string.configuration_dialog_tip_hex), "0x");
			}
		});
		Button buttonUSBConfigPID = (Button) findViewById(R.id.buttonUSBConfigPID);
		buttonUSBConfigPID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editParam(UtilConst.EDIT_ID_PID, "0123456789abcdefABCDEF", usbConfig.getHexPID(), getString(R.string.configuration_text_pid), 
						getString(R.string.configuration_dialog_tip_hex), "0x");
			}
		});
		Button buttonUSBConfigRelease = (Button) findViewById(R.id.buttonUSBConfigRelease);
		buttonUSBConfigRelease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Input is limited to decimal digits, but onEditDialogValueSet still parses it as
				// hex, so "0100" is stored as 0x0100, matching the BCD tip.
				editParam(UtilConst.EDIT_ID_RELEASE, "0123456789", usbConfig.getHexDeviceRelease(), getString(R.string.configuration_text_release), 
						getString(R.string.configuration_dialog_tip_bcd), null);
			}
		});
		
		radioButtonUSBConfigEndpoint8 = (RadioButton) findViewById(R.id.radioButtonUSBConfigEndpoint8);
		radioButtonUSBConfigEndpoint8.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		radioButtonUSBConfigEndpoint64 = (RadioButton) findViewById(R.id.radioButtonUSBConfigEndpoint64);
		radioButtonUSBConfigEndpoint64.setOnCheckedChangeListener(interfaceCheckedChangeListener);
		
		checkBoxUSBConfigHideStrings = (CheckBox) findViewById(R.id.checkBoxUSBConfigHideStrings);
		// The flag is written directly without refreshView; refreshView's setChecked fires this
		// listener again with the same value.
		checkBoxUSBConfigHideStrings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				usbConfig.hideStrings = isChecked;
			}	
		});
		
		Button buttonUSBConfigUpload = (Button) findViewById(R.id.buttonUSBConfigUpload);
		buttonUSBConfigUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showUploadDialog();
			}
		});
		
		// This must run after every view is found, because refreshView writes to all of them.
		usbConfig = firmwareManager.getUSBConfig();
		refreshView();
	}
	@Override
	protected void onDestroy() {
		// The management activity is stopped in both onPause and onDestroy, and restarted in
		// onResume.
		stopManagementActivity();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		stopManagementActivity();
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		startManagementActivity();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_usb_config, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed(); 
			return true;
		}
		if (id == R.id.action_usb_config_upload) {
			showUploadDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private void uploadConfigurationWithUserDefinedValues(boolean userDefinedValues) {
		// Nothing is uploaded unless the access check passes.
		if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionSetUSBConfiguration)) {
			boolean valid = true;
			// The null packet makes the constructor keep every default, so the reset path uploads
			// a configuration that passes the default check and is sent as all 0xFF bytes.
			USBConfig uploadConfig = new USBConfig(null); //reset to defaults
			if (userDefinedValues) {
				//overwrite with user defined values:
				uploadConfig.configurationId = usbConfig.configurationId;
				uploadConfig.vid = usbConfig.vid;
				uploadConfig.pid = usbConfig.pid;
				uploadConfig.deviceRelease = usbConfig.deviceRelease;
				uploadConfig.maxPacket = usbConfig.maxPacket;
				uploadConfig.hideStrings = usbConfig.hideStrings;
				// Only user-edited values are validated; the all-default copy always passes.
				if (!uploadConfig.isValidConfiguration()) {
					valid = false;
				}
			}
			if (valid) {
				firmwareManager.setUSBConfigurationAction(uploadConfig);
			} else {
				DialogHelper.showErrorDialog(fm, getString(R.string.error_action_set_usb_config_invalid_configuration));
			}
		}
	}
	
	/**
	 * The text views and checkbox are set before the radio buttons. setChecked on a radio button
	 * fires interfaceCheckedChangeListener, which does nothing while the stored values match.
	 */
	private void refreshView() {
		textViewUSBConfigVID.setText("0x" + usbConfig.getHexVID());
		textViewUSBConfigPID.setText("0x" + usbConfig.getHexPID());
		textViewUSBConfigRelease.setText("0x" + usbConfig.getHexDeviceRelease());
		checkBoxUSBConfigHideStrings.setChecked(usbConfig.hideStrings);
		
		switch (usbConfig.configurationId) {
			case 1:
				radioButtonUSBConfigInterfacesKeyboard.setChecked(true);
				break;
			
			case 2:
				radioButtonUSBConfigInterfacesKeyboardMouse.setChecked(true);
				break;
				
			case 3:
				radioButtonUSBConfigInterfacesKeyboardMouseMedia.setChecked(true);
				break;
				
			case 4:
				radioButtonUSBConfigInterfacesKeyboardMouseMediaTouch.setChecked(true);
				break;
				
			case 5:
				radioButtonUSBConfigInterfacesKeyboardMouseRawHID.setChecked(true);
				break;
			
			case 6:
				radioButtonUSBConfigInterfacesDefault.setChecked(true);
				break;
				
			// For an id outside 1 to 6, checking the default button fires the listener with id 6
			// when that button was not already checked. The listener then resets every field to
			// the defaults.
			default:
				radioButtonUSBConfigInterfacesDefault.setChecked(true);
				break;
		}
		
		// Any value other than 8 shows the 64-byte button.
		if (usbConfig.maxPacket == 8) {
			radioButtonUSBConfigEndpoint8.setChecked(true);
		} else {
			radioButtonUSBConfigEndpoint64.setChecked(true);
		}
	}
	
	@Override
	public boolean onUtilityActionCompleted(int actionId, int result) {
		// Only a zero result for the set-configuration action counts as success. Returning true
		// marks the event as handled; anything else returns false.
		if ((actionId == UtilityFirmwareManager.ActionSetUSBConfiguration) && (result == 0)) {
			DialogHelper.showSuccessDialog(fm, getString(R.string.success_action_set_usb_config), true);
			return true;
		}
		return false;
	}
	
	/**
	 * The same constant is used as both the minimum and the maximum length, so the dialog requires
	 * an exact length. The prefix is added only when it is given, which is not the case for the
	 * release field.
	 */
	private void editParam(final int paramId, final String charset, final String value, final String title, final String tip, final String prefix) {
		final EditDialogFragment editDialogFragment = new EditDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("id", paramId);
		bundle.putString("charset", charset);
		bundle.putString("value", value);
		bundle.putString("title", title);
		bundle.putString("tip", tip);
		bundle.putBoolean("caps", true);
		
		bundle.putInt("min_length", UtilConst.VALIDATION_LENGTH_HEX_PARAM);
		bundle.putInt("max_length", UtilConst.VALIDATION_LENGTH_HEX_PARAM);
		if (prefix != null) {
			bundle.putString("prefix", prefix);
		}
		
		editDialogFragment.setArguments(bundle);
		editDialogFragment.show(fm);
	}
	
	@Override
	public boolean onEditDialogValueSet(final int paramId, final String strValue, final String text) {
		try {
			// Each value is parsed as hex and stored in the field that matches paramId. Any parse
			// failure returns false and leaves the configuration unchanged.
			int value = Integer.parseInt(strValue, 16);
			if (paramId == UtilConst.EDIT_ID_VID) {
				usbConfig.vid = value;
			}
			if (paramId == UtilConst.EDIT_ID_PID) {
				usbConfig.pid = value;
			}
			if (paramId == UtilConst.EDIT_ID_RELEASE) {
				usbConfig.deviceRelease = value;
			}
			refreshView();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	
	private void showResetDefaultsDialog() {
		new ResetDefaultsDialogFragment().show(fm);
	}
	
	private void showUploadDialog() {
		new UploadDialogFragment().show(fm);
	}
	
	//empty interface implementations:
	@Override
	public void onUtilityPasswordProtectionStateUpdated(int state) {
	}
	@Override
	public void onUtilityUSBStateChanged(int usbState){
	}
	@Override
	public boolean onUtilityStateChanged(int state, int errCode){
		return false;
	}
	@Override
	public void onUtilityFlashingProgressUpdate(float progress) {
	}
	
	/**
	 * Confirming this dialog uploads defaults without changing the on-screen usbConfig.
	 */
	public static class ResetDefaultsDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = requireActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.configuration_dialog_title_reset_defaults);
			builder.setMessage(R.string.configuration_dialog_text_reset_defaults);
			builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// getActivity can return null once the fragment is detached, so the upload is
					// skipped in that case.
					USBConfigActivity activity = ((USBConfigActivity) getActivity());
					if (activity != null) {
						activity.uploadConfigurationWithUserDefinedValues(false);
					}
				}
			});
			builder.setNegativeButton(R.string.action_cancel, null);
			return builder.create();
		}

		/**
		 * The tag is the simple class name, so a second tap while the dialog is showing does not
		 * stack another copy.
		 */
		public void show(FragmentManager fragmentManager) {
			final String TAG = getClass().getSimpleName();
			if (fragmentManager.findFragmentByTag(TAG) == null) {
				show(fragmentManager, TAG);
			}
		}

	}
	
	
	/**
	 * Confirming this dialog uploads the values currently shown on screen after they pass
	 * validation.
	 */
	public static class UploadDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = requireActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.configuration_dialog_title_upload);
			builder.setMessage(R.string.configuration_dialog_text_upload);
			builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// As in the reset dialog, nothing happens if the fragment has no activity.
					USBConfigActivity activity = ((USBConfigActivity) getActivity());
					if (activity != null) {
						activity.uploadConfigurationWithUserDefinedValues(true);
					}
				}
			});
			builder.setNegativeButton(R.string.action_cancel, null);
			return builder.create();
		}

		public void show(FragmentManager fragmentManager) {
			final String TAG = getClass().getSimpleName();
			if (fragmentManager.findFragmentByTag(TAG) == null) {
				show(fragmentManager, TAG);
			}
		}

	}
}
