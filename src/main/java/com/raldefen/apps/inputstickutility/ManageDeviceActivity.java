/*
 * Edits one stored device chosen by the integer "id" extra of the starting intent. onCreate loads
 * it from DeviceDatabase and fills the name field, the two checkboxes and the type spinner, or
 * finishes when the lookup gives null. Spinner choices change the loaded device's type and picture
 * at once, but the fields are written to the database only in onPause, through storeFields.
 * storedType keeps the type as last saved, because by the time storeFields compares, the spinner
 * listener has already changed the device's own type.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class ManageDeviceActivity extends Activity {

	private EditText nameField;
	private CheckBox defaultDeviceCheckBox;
	private CheckBox portableDeviceCheckBox;
	private ImageView deviceTypeImageView;
	private Spinner deviceTypeSpinner;
	private DeviceData device;
	private int storedType;
	private int id;
	private DeviceDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_device);

		db = DeviceDatabase.getInstance();

		nameField = (EditText) findViewById(R.id.deviceNameEditText);
		defaultDeviceCheckBox = (CheckBox) findViewById(R.id.defaultDeviceCheckBox);
		portableDeviceCheckBox = (CheckBox) findViewById(R.id.portableDeviceCheckBox);
		deviceTypeImageView = (ImageView) findViewById(R.id.deviceTypeImageView);

		deviceTypeSpinner = (Spinner) findViewById(R.id.deviceTypeSpinner);
		deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The type is the spinner position, and onCreate selects the position from the
				// type. The order of the spinner entries must therefore match the type numbers.
				device.setType(deviceTypeSpinner.getSelectedItemPosition());
				refreshImage();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {} //do nothing
		});

		Intent intent = getIntent();
		id = intent.getIntExtra("id", -1);
		device = DeviceDatabase.getDevice(this, id);

		if (device != null) {
			nameField.setText(device.getName());
			defaultDeviceCheckBox.setChecked(device.isDefaultDevice());
			portableDeviceCheckBox.setChecked(device.isPortable());
			deviceTypeSpinner.setSelection(device.getType());
			storedType = device.getType();
			setTitle(getString(R.string.managedevice_title_main) + ": " + device.getName());
			refreshImage();
		} else {
			finish();
		}
	}

	private void refreshImage() {
		if (device != null) {
			deviceTypeImageView.setImageResource(device.getImageResource());
		}		
	}

	@Override
	protected void onPause() {
		// Saving before super.onPause means edits are written each time the screen loses focus,
		// including on back and on rotation.
		storeFields();

		super.onPause();
	}	

	@Override
	public void onResume() {
		super.onResume();
	}

	private void storeFields() {
		if (device == null) {
			return;
		}
		String name = nameField.getText().toString();
		boolean isDefault = defaultDeviceCheckBox.isChecked();
		boolean isPortable = portableDeviceCheckBox.isChecked();
		int type = deviceTypeSpinner.getSelectedItemPosition();
		// Only name, type and portable are compared here. The default flag is handled below
		// through its own database call.
		// A name that another device has changes nothing, as in editDevice.
		DeviceData owner = DeviceDatabase.getDevice(this, name);
		// Example: renaming "Office" to "Home" while another device is called "Home" makes owner
		// that other device, so the whole block is skipped and a type or portable change from the
		// same visit is not written either. With a free name, the block runs only if name, type or
		// portable differ from what was last stored.
		if (((owner == null) || (owner == device)) && ((device.getName().equals(name) == false) || (type != storedType) || (isPortable != device.isPortable()))) {
			device.setName(name);
			device.setType(type);
			device.setPortable(isPortable);
			DeviceDatabase.editDevice(this, device, id);
			// Without this, a later pause would still see the old type and write the device again.
			storedType = type;
		}
		// Called only when the stored flag and the checkbox disagree, and kept apart from the
		// block above, so it applies even when a name clash blocked the other fields.
		if (device.isDefaultDevice() != isDefault) {
			DeviceDatabase.toggleDefaultDevice(this, id, getApplication());
		}
	}

}
