/*
 * Sends one of two single key presses to the connected device, with button labels that follow a
 * keyboard layout chosen on this screen. The layout code is read from shared preferences in
 * onCreate, can be changed through a radio group dialog, and is written back in onPause. Each
 * change rebuilds the label table, and refreshInfo then rewrites the layout name, the layout type
 * and both button captions. The management base class supplies manager, firmwareManager and fm,
 * and its start and stop calls are tied to resume, pause and destroy.
 */
package com.raldefen.apps.inputstickutility.devicemanagement;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.UtilityFirmwareManager;
import com.raldefen.apps.inputstickutility.utils.ActionHelper;
import com.raldefen.apps.inputstickutility.utils.MoreHelper;
import com.raldefen.apps.inputstickutility.utils.UtilConst;
import com.raldefen.utils.other.RadioGroupDialogFragment;

import java.util.List;

public class MacSetupActivity extends ManagementAppCompatActivity implements UtilityBroadcastReceiver.UtilityBroadcastReceiverListener, RadioGroupDialogFragment.RadioButtonDialogFragmentListener {

	private TextView textViewMacSetupKeyboardLayout;
	private TextView textViewMacSetupLayoutType;
	private Button buttonMacSetupKeyLeft;
	private Button buttonMacSetupKeyRight;
	
	private KeyboardLayout keyboardLayout;
	/**
	 * Label table built from keyboardLayout; the two are always replaced together so the labels
	 * match the current layout.
	 */
	private List<String[]> labelsLUT;
	
	private List<String> layoutCodes;
	private SharedPreferences sharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupManagementActivity(R.layout.activity_mac_setup, this);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		layoutCodes = KeyboardUtils.getKeyboardLayoutCodes();
		
		// "en-US" is used when no layout code has been stored yet.
		String layoutCode = sharedPref.getString("pref_management_keyboard_layout", "en-US");
		keyboardLayout = KeyboardUtils.getKeyboardLayout(layoutCode);
		labelsLUT = KeyboardUtils.getKeyLabelsLUT(keyboardLayout);

		textViewMacSetupKeyboardLayout = (TextView) findViewById(R.id.textViewMacSetupKeyboardLayout);
		textViewMacSetupLayoutType = (TextView) findViewById(R.id.textViewMacSetupLayoutType);
		Button buttonMacSetupKeyboardLayout = (Button) findViewById(R.id.buttonMacSetupKeyboardLayout);
		buttonMacSetupKeyboardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreHelper.showKeyboardLayoutDialog(MacSetupActivity.this, fm, UtilConst.EDIT_ID_LAYOUT, keyboardLayout);
			}
		});

		buttonMacSetupKeyLeft = (Button) findViewById(R.id.buttonMacSetupKeyLeft);
		buttonMacSetupKeyLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressKey(true);
			}
		});

		buttonMacSetupKeyRight = (Button) findViewById(R.id.buttonMacSetupKeyRight);
		buttonMacSetupKeyRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressKey(false);
			}
		});

		refreshInfo();
	}
	
    @Override
	protected void onDestroy() {
		// Stop is called from both onPause and onDestroy; the base class's registration flag makes
		// the second call do nothing.
		stopManagementActivity();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Saving the layout here, before stopping, makes the next onCreate start with the layout
		// chosen on this screen.
		MoreHelper.storeKeyboardLayoutCode(sharedPref, keyboardLayout);				
		stopManagementActivity();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startManagementActivity();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); 
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRadioButtonDialogValueSet(int id, int index) {
		if (id == UtilConst.EDIT_ID_LAYOUT) {
			// The index is used as a position in layoutCodes, so it maps correctly only if the
			// dialog lists layouts in the order getKeyboardLayoutCodes returns them.
			keyboardLayout = KeyboardUtils.getKeyboardLayout(layoutCodes.get(index));
			labelsLUT = KeyboardUtils.getKeyLabelsLUT(keyboardLayout);
		}
		// The view is refreshed for any id, including ids that changed nothing.
		refreshInfo();
	}
	
	private void refreshInfo() {
		textViewMacSetupKeyboardLayout.setText(keyboardLayout.getLayoutFullName());
		textViewMacSetupLayoutType.setText(MoreHelper.getKeyboardLayoutTypeString(this, keyboardLayout));

		String keyLabelL;
		// The left key depends on the layout's keyboard type, with type 1 using one key and any
		// other type the other. pressKey makes the same choice, so the caption and the key that is
		// sent agree.
		if (keyboardLayout.getKeyboardType() == 1) {
			keyLabelL = KeyboardUtils.getLabel(labelsLUT, (byte) 0x1D, (byte) 0x00);  // Z
		} else {
			keyLabelL	= KeyboardUtils.getLabel(labelsLUT, (byte) 0x64, (byte) 0x00); // non-US backslash key
		}
		String keyLabelR = KeyboardUtils.getLabel(labelsLUT, (byte) 0x38, (byte) 0x00);     
		
		// The %p placeholder in the string resource is replaced by each key's label, once for each
		// button.
		String action = getString(R.string.more_action_press_setup_key).replace("%p", keyLabelL);
		buttonMacSetupKeyLeft.setText(action);
		action = getString(R.string.more_action_press_setup_key).replace("%p", keyLabelR);
		buttonMacSetupKeyRight.setText(action);
	}

	private void pressKey(boolean left) {
		// Nothing is sent unless ActionHelper grants the typing action. The byte passed second is
		// the same code that refreshInfo looks up the label for.
		if (ActionHelper.checkUtilityActionAccess(this, firmwareManager, fm, UtilityFirmwareManager.ActionType)) {
			if (left) {
				if (keyboardLayout.getKeyboardType() == 1) {
					manager.getRaldeFenKeyboard().pressAndRelease((byte) 0x00, (byte) 0x1D);
				} else {
					manager.getRaldeFenKeyboard().pressAndRelease((byte) 0x00, (byte) 0x64);
				}
			} else {
				manager.getRaldeFenKeyboard().pressAndRelease((byte) 0x00, (byte) 0x38);
			}
		}
	}

	/**** UtilityBroadcastReceiverListener ****/
	
	@Override
	public boolean onUtilityStateChanged(int state, int errCode) {
		// This screen ignores all utility events and returns false for both boolean callbacks.
		return false;
	}
	
	@Override
	public boolean onUtilityActionCompleted(int id, int result) {
		return false;
	}

	@Override
	public void onUtilityUSBStateChanged(int newState) {

	}

	@Override
	public void onUtilityFlashingProgressUpdate(float progress) {

	}
	
	@Override
	public void onUtilityPasswordProtectionStateUpdated(int newState) {
		//do nothing
	}

}
