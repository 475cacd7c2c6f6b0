/*
 * Lets the user view and change the 18-byte USB device descriptor on the connected device through
 * a form with packet size, interface, VID, PID, release and a hide-strings option. On a fresh
 * visit, onResume asks ConfigurationHelper for the current descriptor. The reply (command 0x17)
 * fills receivedDescriptorData and moves the interface spinner, whose listener calls fillFields to
 * load preset or received values. Set packs the form into the descriptor field through
 * getDescriptor and sends it, and a success reply (command 0x14) copies that descriptor into
 * receivedDescriptorData. Callbacks are registered only between onResume and onPause, and any
 * connection state other than 4 closes the screen.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldefen.api.RaldeFenDataListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.init.DeviceInfo;

public class USBConfigActivity extends Activity implements RaldeFenStateListener, RaldeFenDataListener {

	/**
	 * Spinner position of the last entry; since fillFields receives position+1, this selects
	 * interface id 6, which gets the 0D3C PID preset and which isDefaultConfiguration treats as
	 * the default interface.
	 */
	private final static int DEFAULT_SELECTION = 5;
	
	private LinearLayout usbConfigLinearLayoutAdvanced;
	private CheckBox usbConfigCheckBoxShowAdvanced, usbConfigCheckBoxHideStrings;
	private RadioButton usbConfigRadioPacket8, usbConfigRadioPacket64;
	private Spinner usbConfigSpinnerInterfaces;
	private EditText usbConfigEditTextVID, usbConfigEditTextPID, usbConfigEditTextDevRelease;
	private Button usbConfigButtonSet, usbConfigButtonDefaults;
	

	/**
	 * Last descriptor built by getDescriptor or the Defaults button; sendSetRequest sends it, and
	 * a 0x14 success reply copies it into receivedDescriptorData.
	 */
	private byte[] descriptor = null;
	
	/**
	 * Static so it outlives recreation of the activity: set on a fresh create and on Back, cleared
	 * by onResume when it makes the request.
	 */
	private static boolean refreshInfo;
	
	/**
	 * Descriptor bytes as unsigned values 0..255, indexed like descriptor; 0xFF at entry 0 means
	 * no device information.
	 */
	private int receivedDescriptorData[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usbconfig);
		
    	usbConfigCheckBoxShowAdvanced = (CheckBox) findViewById(R.id.usbConfigCheckBoxShowAdvanced);
    	usbConfigCheckBoxShowAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					usbConfigLinearLayoutAdvanced.setVisibility(View.VISIBLE);
				} else {
					usbConfigLinearLayoutAdvanced.setVisibility(View.GONE);
				}
			}
    		
    	});
        usbConfigLinearLayoutAdvanced = (LinearLayout) findViewById(R.id.usbConfigLinearLayoutAdvanced);
        usbConfigRadioPacket8 = (RadioButton) findViewById(R.id.usbConfigRadioPacket8);
        usbConfigRadioPacket64 = (RadioButton) findViewById(R.id.usbConfigRadioPacket64);
        usbConfigSpinnerInterfaces = (Spinner) findViewById(R.id.usbConfigSpinnerInterfaces);
        usbConfigSpinnerInterfaces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions 0..5 become interface ids 1..6, the same numbering as
				// descriptor byte 1.
				fillFields(position+1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        usbConfigEditTextVID = (EditText) findViewById(R.id.usbConfigEditTextVID);
        usbConfigEditTextPID = (EditText) findViewById(R.id.usbConfigEditTextPID);
        usbConfigEditTextDevRelease = (EditText) findViewById(R.id.usbConfigEditTextDevRelease);
        usbConfigCheckBoxHideStrings = (CheckBox) findViewById(R.id.usbConfigCheckBoxHideStrings);
        usbConfigButtonSet = (Button) findViewById(R.id.usbConfigButtonSet);
        usbConfigButtonSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					
					// The fixed VID/PID pair is accepted only with the settings
					// isDefaultConfiguration checks; any other combination with it shows a warning
					// and sends nothing.
					if (usbConfigEditTextVID.getText().toString().equalsIgnoreCase("16D0") && usbConfigEditTextPID.getText().toString().equalsIgnoreCase("0D3C") && (!isDefaultConfiguration())) {
						//display warning dialog
						SecurityDialogs.displaySimpleErrorDialog(USBConfigActivity.this, R.string.usb_text_nondefault_pidvid_warning);
					} else {
						// checkInput only checks lengths, so text such as "XYZ1" gets this far and
						// fails the hex parse in getDescriptor.
						if (getDescriptor()) {
							sendSetRequest();
						} else {
							Toast.makeText(USBConfigActivity.this, R.string.usb_text_check_params, Toast.LENGTH_LONG).show();
						}
					}
					
				} else {
					Toast.makeText(USBConfigActivity.this, R.string.usb_text_check_params, Toast.LENGTH_LONG).show();
				}
			}
		});
        usbConfigButtonDefaults = (Button) findViewById(R.id.usbConfigButtonDefaults);
        usbConfigButtonDefaults.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Position 5 moves the form to interface 6, while the descriptor sent is 18 bytes
				// of 0xFF, not the form's contents.
				usbConfigSpinnerInterfaces.setSelection(DEFAULT_SELECTION);
				descriptor = new byte[18];
				for (int i = 0; i < 18; i++) {
					descriptor[i] = (byte) 0xFF;
				}
				sendSetRequest();
			}
		});
        
        // A fresh start sets refreshInfo so the next onResume requests the descriptor and runs the
        // firmware check.
        if (savedInstanceState == null) {
        	refreshInfo = true;
        } else {
        	// The firmware check below runs once a visit, so its result is kept when the screen turns.
        	usbConfigButtonSet.setEnabled(savedInstanceState.getBoolean("set_enabled", true));
        }
        
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a Set button disabled by the firmware check stays disabled.
		outState.putBoolean("set_enabled", usbConfigButtonSet.isEnabled());
	}
	
	@SuppressLint("DefaultLocale")
	private void fillFields(int configurationId) {
		
		// Before anything is received, all entries are 0xFF, so the entry-0 check below skips the
		// device values.
		if (receivedDescriptorData == null) {
			receivedDescriptorData = new int[18];
			for (int i = 0; i < receivedDescriptorData.length; i++) {
				receivedDescriptorData[i] = 0xFF;
			}
		}

		//default edited descriptor:
		usbConfigRadioPacket8.setChecked(true);
		usbConfigRadioPacket64.setChecked(false);
		
		switch (configurationId) {
			case 1: 				
				usbConfigEditTextPID.setText("EEF1");
				break;
			case 2:
				usbConfigEditTextPID.setText("EEF2");
				break;
			case 3:
				usbConfigEditTextPID.setText("EEF3");
				break;
			case 4:
				usbConfigEditTextPID.setText("EEF4");
				break;
			case 5:
				usbConfigEditTextPID.setText("EEF5");
				break;				
			default:
				usbConfigEditTextPID.setText("0D3C");
				break;
		}
		usbConfigEditTextVID.setText("16D0");
		usbConfigEditTextDevRelease.setText("0100");
		usbConfigCheckBoxHideStrings.setChecked(false);
		
		//firmware info:
		if (receivedDescriptorData[0] != 0xFF) {  //check if information is available
			if (receivedDescriptorData[1] == configurationId) {   //check if the same descriptor type (interface)
				// Packet sizes other than 8 and 64 leave the preset 8-byte choice.
				if (receivedDescriptorData[7] == 8) {
					usbConfigRadioPacket8.setChecked(true);
					usbConfigRadioPacket64.setChecked(false);					
				}
				if (receivedDescriptorData[7] == 64) {
					usbConfigRadioPacket8.setChecked(false);
					usbConfigRadioPacket64.setChecked(true);					
				}

				// Words are stored low byte first: 0xD0 at 8 and 0x16 at 9 give 0x16*256+0xD0 =
				// 0x16D0, shown as "16D0".
				int vid = receivedDescriptorData[9] * 256 + receivedDescriptorData[8];
				int pid = receivedDescriptorData[11] * 256 + receivedDescriptorData[10];
				int rel = receivedDescriptorData[13] * 256 + receivedDescriptorData[12];
				
				usbConfigEditTextVID.setText( getHex(vid).toUpperCase() );				
				usbConfigEditTextPID.setText( getHex(pid).toUpperCase() );
				usbConfigEditTextDevRelease.setText( getHex(rel).toUpperCase() );
				
				// Strings count as hidden only when the manufacturer, product and serial indices
				// are all zero, as getDescriptor writes them with the box checked.
				if ((receivedDescriptorData[14] == 0) && (receivedDescriptorData[15] == 0) && (receivedDescriptorData[16] == 0)) {
					usbConfigCheckBoxHideStrings.setChecked(true);
				} else {
					usbConfigCheckBoxHideStrings.setChecked(false);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ConfigurationHelper.setListener(this, this);
		// Closes the screen at once unless the connection is already in state 4.
		manageUI( ConfigurationHelper.getState() );
		
		// Reset before the request so that a later resume in the same visit does not ask again.
		// The answer arrives as command 0x17 in onRaldeFenData.
		if (refreshInfo) {
			refreshInfo = false;
			ConfigurationHelper.getDeviceDescriptor();
			// The firmware check runs right after the request, without waiting for its reply; a
			// missing DeviceInfo or a firmware version below 99 disables Set.
			DeviceInfo deviceInfo = ConfigurationHelper.getDeviceInfo();
			
			if (deviceInfo != null) {				
				if (deviceInfo.getFirmwareVersion() < 99) {  //firmware update required
					SecurityDialogs.displaySimpleErrorDialog(USBConfigActivity.this, R.string.usb_text_update_required);
					usbConfigButtonSet.setEnabled(false);
				}
			} else {
				//fatal error: no device info available
				SecurityDialogs.displaySimpleErrorDialog(USBConfigActivity.this, R.string.usb_text_fatal_error);
				usbConfigButtonSet.setEnabled(false);
			}
		}
		
		if (usbConfigCheckBoxShowAdvanced.isChecked()) {
			usbConfigLinearLayoutAdvanced.setVisibility(View.VISIBLE);
		} else {
			usbConfigLinearLayoutAdvanced.setVisibility(View.GONE);		
		}
	}

	@Override
	protected void onPause() {
		// While paused no replies or state changes reach this screen; onResume registers it again.
		ConfigurationHelper.removeListener();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with Back makes the next visit fetch the descriptor and run the firmware check
		// again.
		refreshInfo = true;
		super.onBackPressed();		
	}

	@Override
	public void onRaldeFenData(byte[] data) {
		// data[0] is the command and data[1] its result; 1 means success in both branches.
		final byte cmd = data[0];
		final byte resp = data[1];
		if (cmd == (byte)0x14) {
			if (resp == 1) {
				SecurityDialogs.displaySimpleDialog(USBConfigActivity.this, R.string.info, R.string.security_text_action_success, null);
				// Keeps the written values as unsigned ints so fillFields shows them without a new
				// request.
				if (descriptor != null) {
					receivedDescriptorData = new int[18];
					for (int i = 0; i < descriptor.length; i++) {
						receivedDescriptorData[i] = 0xFF & descriptor[i]; 
					}
				}
			} else {
				SecurityDialogs.displaySimpleErrorDialog(USBConfigActivity.this, R.string.security_text_action_failed, resp);
			}
		}
		if (cmd == (byte)0x17) {
			if (resp == 1) {
				try {
					final byte valueID = data[2];
					final byte length = data[3];
					// Only value 2 with length 18 is used; the 18 bytes follow a 4-byte header, so
					// a shorter array throws into the catch below.
					if ((valueID == 2) && (length == 18)) {
						receivedDescriptorData = new int[18];
						for (int i = 0; i < receivedDescriptorData.length; i++) {
							receivedDescriptorData[i] = 0xFF & data[i + 4];
						}
						// No stored descriptor, so the default interface is selected and
						// fillFields shows presets.
						if (receivedDescriptorData[0] == 0xFF) {
							usbConfigSpinnerInterfaces.setSelection(DEFAULT_SELECTION);
						} else {
							// An id outside 1..6 is rewritten to 6, so it still matches the
							// spinner and fillFields applies the received values; e.g. 9 becomes 6
							// and selects position 5.
							if ((receivedDescriptorData[1] < 1) || (receivedDescriptorData[1] > 6)) {
								receivedDescriptorData[1] = DEFAULT_SELECTION + 1;
							}
							final int selection = receivedDescriptorData[1] - 1;
							usbConfigSpinnerInterfaces.setSelection(selection);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}

	private void manageUI(int state) {
		// Any state other than 4, whether read on resume or reported later, closes the activity.
		if (state != 4) {
			finish();
		}
	}
	
	private void sendSetRequest() {
		// Nothing is sent before a descriptor has been built.
		if (descriptor != null) {
			ConfigurationHelper.setDeviceDescriptor(descriptor);
		}
	}
	
	/**
	 * True when the form, apart from VID and PID, holds the presets for interface 6: 8-byte
	 * packets, release 0100, strings shown.
	 */
	private boolean isDefaultConfiguration() {
		return (
				(usbConfigRadioPacket8.isChecked()) && 
				(usbConfigEditTextDevRelease.getText().toString().equals("0100")) &&
				(!usbConfigCheckBoxHideStrings.isChecked()) &&
				(6 == usbConfigSpinnerInterfaces.getSelectedItemPosition()+1) );
	}
	
	/**
	 * Only checks that VID, PID and release are exactly four characters; hex validity is left to
	 * getDescriptor.
	 */
	private boolean checkInput() {
		boolean ok = true;
        
		String txt = usbConfigEditTextVID.getText().toString();
		if (txt.length() != 4) {
			ok = false;
		}
		
		txt = usbConfigEditTextPID.getText().toString();
		if (txt.length() != 4) {
			ok = false;
		}
		
		txt = usbConfigEditTextDevRelease.getText().toString();
		if (txt.length() != 4) {
			ok = false;
		}
		
		
		return (ok);
	}
	
	/**
	 * Builds the 18-byte descriptor from the form and returns false if any field is not valid hex.
	 * Bytes 2..6, 16 and 17 are fixed. Each 4-digit field is split into two bytes stored low byte
	 * first, e.g. PID "EEF3" gives 0xF3 at 10 and 0xEE at 11.
	 */
	private boolean getDescriptor() {
		boolean ok = true;
		try {			
			
			descriptor = new byte[18];
			
			descriptor[2] = 0x00; //USB version: 0x0200
			descriptor[3] = 0x02;
			
			descriptor[4] = 0x00;  //class
			descriptor[5] = 0x00;  //subclass
			descriptor[6] = 0x00;  //protocol
			
			descriptor[7] = 0x08; //packet
			if (usbConfigRadioPacket64.isChecked()) {
				descriptor[7] = 0x40;
			}
			
			String txt = usbConfigEditTextVID.getText().toString();
			String tmp = txt.substring(0, 2); //first two hex digits
			descriptor[9] = (byte)Integer.parseInt(tmp, 16);
			
			tmp = txt.substring(2, 4); //last two hex digits
			descriptor[8] = (byte)Integer.parseInt(tmp, 16);
			
			txt = usbConfigEditTextPID.getText().toString();
			tmp = txt.substring(0, 2); //first two hex digits
			descriptor[11] = (byte)Integer.parseInt(tmp, 16);
			
			tmp = txt.substring(2, 4); //last two hex digits
			descriptor[10] = (byte)Integer.parseInt(tmp, 16);
			
			txt = usbConfigEditTextDevRelease.getText().toString();
			tmp = txt.substring(0, 2); //first two hex digits
			descriptor[13] = (byte)Integer.parseInt(tmp, 16);
			
			tmp = txt.substring(2, 4); //last two hex digits
			descriptor[12] = (byte)Integer.parseInt(tmp, 16);
			
						
			descriptor[14] = 0x01; //manufacturer string index
			descriptor[15] = 0x02; //product string index
			if (usbConfigCheckBoxHideStrings.isChecked()) {
				descriptor[14] = 0x00; //manufacturer string index
				descriptor[15] = 0x00; //product string index
			}
			descriptor[16] = 0x00; //serial number string index
			descriptor[17] = 0x01; //number of configurations

			descriptor[0] = 0x00;  //major descriptor version
			descriptor[1] = (byte) ( usbConfigSpinnerInterfaces.getSelectedItemPosition() + 1);  //descriptor id number
			
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Lower-case hex padded with leading zeros to four digits, e.g. 0x100 gives "0100"; callers
	 * upper-case it.
	 */
	private String getHex(int num) {
		String tmp = Integer.toHexString(num);
		while (tmp.length() < 4) {
			tmp = "0" + tmp;
		}
		return tmp;
		
	}

}
