/*
 * Shows a read-only summary of one stored device: its name, MAC address, Bluetooth generation and
 * firmware version, all read from the database entry whose id arrives in the launching intent's
 * "id" extra.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class DetailsActivity extends Activity	
{
	private TextView textViewDetails;
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		
		textViewDetails = (TextView)findViewById(R.id.textViewDetails);
	
		// DeviceListActivity passes the tapped list position as this id.
		id = getIntent().getIntExtra("id", -1);
		DeviceData device = DeviceDatabase.getDevice(this, id);
		
		textViewDetails.setText("");
		textViewDetails.append(getString(R.string.name) + ": " + device.getName() + "\n");
		textViewDetails.append(getString(R.string.mac) + ": " + device.getMacAddress() + "\n");
		
		if (device.isLowEnergy()) {
			textViewDetails.append("Bluetooth 4.0\n");
		} else {
			textViewDetails.append("Bluetooth 2.1\n");
		}
		// Shown as major.minor: major 1 and minor 3 display as 1.3.
		textViewDetails.append(getString(R.string.firmware_version) + ": " + device.getFirmwareVersionMajor() + "." + device.getFirmwareVersionMinor() + "\n");		
		setTitle(getString(R.string.details_title_main) + ": " + device.getName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
