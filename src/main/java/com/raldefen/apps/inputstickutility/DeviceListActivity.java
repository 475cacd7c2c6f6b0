/*
 * Lists the stored devices and lets the user act on one. Tapping a row takes its position as the
 * device id, shows that row's toolbar and hides the one shown before. The toolbar and its More
 * dialog start the manage, configuration, firmware, details and delete flows, each passing the
 * selected position as the "id" extra. The list is rebuilt from the database on every resume and
 * after each change. An empty list makes the add button's text pulse.
 */
package com.raldefen.apps.inputstickutility;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raldefen.apps.inputstickutility.adapters.DeviceListAdapter;
import com.raldefen.apps.inputstickutility.adapters.PopupListAdapter;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

/**
 * 
 * 
 * Devices list
 *
 */

@SuppressLint("NewApi")
public class DeviceListActivity extends Activity 
{
	private ListView deviceList;
	private Button buttonAddDevice;
	
	/**
	 * Built in the constructor, before onCreate. Its row order must match the item indexes handled
	 * in moreButtonListener.
	 */
	private PopupListAdapter popupListAdapter;
	private DeviceData deviceData;
	
	private ValueAnimator colorAnimator;
	/**
	 * positionSelected is the row last tapped and doubles as the database id, -1 before any tap.
	 * positionToDelete holds the row awaiting delete confirmation, -1 when none.
	 */
	private int positionSelected;
	private int positionToDelete;
	
	/**
	 * The toolbar last shown, kept so a tap on another row can hide it.
	 */
	private View prevToolbar;
	
	public DeviceListActivity() {
		super();
		popupListAdapter = new PopupListAdapter(this);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		
		buttonAddDevice = (Button)findViewById(R.id.buttonAddDevice);
		
		// The tips dialog appears until the user ticks its checkbox. The choice is saved and the
		// add screen opened on dismiss, so closing the dialog either way still leads to adding,
		// with verification on.
		buttonAddDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this); 
				if (sharedPref.getBoolean("show_add_device_tips", true)) {	
					AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
					builder.setTitle(R.string.devicelist_tips_title);
					builder.setMessage(R.string.devicelist_tips_text);
					LinearLayout lin = new LinearLayout(DeviceListActivity.this);
					lin.setOrientation(LinearLayout.VERTICAL);
					final CheckBox cb = new CheckBox(DeviceListActivity.this);
					cb.setChecked(false);
					cb.setText(R.string.devicelist_tips_dont_show_again);
					lin.addView(cb);
					builder.setView(lin);
					builder.setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					    @Override
					    public void onDismiss(DialogInterface dialog) {
					    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this); 
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("show_add_device_tips", !cb.isChecked());
							editor.apply();
					    	DeviceDatabase.skipVerification = false;
					    	Intent intent = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
					    	startActivity(intent);   
					    }
					});
				} else {
					DeviceDatabase.skipVerification = false;
					Intent intent = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
					startActivity(intent);   
				}

			}
		});
		
		Button buyButton = (Button)findViewById(R.id.buttonBuy);
		// In flash mode this opens the add screen with verification skipped; otherwise it opens
		// the store page in a browser.
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (DeviceDatabase.flashMode) {
					DeviceDatabase.skipVerification = true;
		    		Intent intent = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
		    		startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/buy"));
					startActivity(browserIntent);
				}
			}
		});
		if (DeviceDatabase.flashMode) {
			buyButton.setText("Add & flash");
		}
		

		deviceList = (ListView)findViewById(R.id.devicesListView);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				// The list position is used directly as the database id here and in every intent
				// below.
				positionSelected = pos; //update
				deviceData = DeviceDatabase.getDevice(DeviceListActivity.this, positionSelected);
				
				View toolbar = view.findViewById(R.id.toolbarLayout);
				// Tapping the same row again just shows its toolbar again. A different row's
				// toolbar is hidden first, so only one stays visible.
				if (prevToolbar != null) {
					if (prevToolbar != toolbar) {  //another toolbar currently visible (or other item already selected) 
						prevToolbar.setVisibility(View.GONE);
					}
					showToolbar(toolbar);
				} else {  //no toolbar visible
					showToolbar(toolbar);
				}
			}
		});
		
		fillData();
		
		positionSelected = -1;
		positionToDelete = -1;
	}

	@Override
	public void onPause() {
		// Ends the endless colour animation while paused. onResume builds a new one if the list is
		// still empty.
		if (colorAnimator != null) {
			colorAnimator.end();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		fillData();		
		
		// With no devices the add button text fades from blue (0, 128, 255) to black over 750 ms
		// and back, forever; before Honeycomb it is just set to that blue. Once a device exists
		// the text is reset to black.
		if (DeviceDatabase.getDevicesCount(this) == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {			
				int end = Color.rgb(0, 0, 0);
				int start = Color.rgb(0, 128, 255);
				colorAnimator = ObjectAnimator.ofInt(findViewById(R.id.buttonAddDevice), "textColor", new int[] { start, end });
				colorAnimator.setDuration(750);
				colorAnimator.setEvaluator(new ArgbEvaluator());
				colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
				colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
				colorAnimator.start();
			} else {
				buttonAddDevice.setTextColor(0xFF0080FF);
			}
		} else {
			buttonAddDevice.setTextColor(Color.BLACK);
		}
	}
	
	private View.OnClickListener moreButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);	
			builder.setTitle(deviceData.getName());
			builder.setAdapter(popupListAdapter, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int item) {
					// Indexes: 0 ManageDeviceActivity, 1 ConfigurationActivity, 2 toggle default,
					// 3 FirmwareUpgradeActivity, 4 DetailsActivity, 5 delete after confirmation, 6
					// remove all but the first. Only 2 and 6 change the list in place, so only
					// they refill it here.
					switch (item) {
						case 0:
							Intent intent = new Intent(DeviceListActivity.this, ManageDeviceActivity.class);
							intent.putExtra("id", positionSelected);
							startActivity(intent);
						break;

						case 1:
							intent = new Intent(DeviceListActivity.this, ConfigurationActivity.class);
							intent.putExtra("id", positionSelected);
							startActivity(intent);
						break;

						case 2: //make default, remove default
							DeviceDatabase.toggleDefaultDevice(DeviceListActivity.this, positionSelected, getApplication());
							fillData();
						break;
						
						case 3:
							intent = new Intent(DeviceListActivity.this, FirmwareUpgradeActivity.class);
							intent.putExtra("id", positionSelected);
							startActivity(intent);
						break;
						
						case 4:
							intent = new Intent(DeviceListActivity.this, DetailsActivity.class);
							intent.putExtra("id", positionSelected);
							startActivity(intent);
						break;
						
						case 5: //delete
							// The position is copied, so the confirm listener deletes this row
							// even if positionSelected changes. Whether the device is verified
							// (status above 0) goes to SecurityDialogs.deleteDevice with the
							// confirm and cancel listeners.
							positionToDelete = positionSelected;
							DeviceData device = DeviceDatabase.getDevice(DeviceListActivity.this, positionToDelete);
							boolean verified = (device.getVerificationStatus() > 0);
							SecurityDialogs.deleteDevice(DeviceListActivity.this, verified, new OkOnClickListener(), new NoOnClickListener());
						break;
						
						case 6: //delete all but first
							DeviceDatabase.removeAllBut1st(DeviceListActivity.this);
							fillData();
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();    
		}
	};
	
	private View.OnClickListener hideButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (prevToolbar != null) {
				prevToolbar.setVisibility(View.GONE);
			}
		}
	};
	
	private View.OnClickListener editButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DeviceListActivity.this, ManageDeviceActivity.class);
			intent.putExtra("id", positionSelected);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener securityButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DeviceListActivity.this, ConfigurationActivity.class);
			intent.putExtra("id", positionSelected);
			startActivity(intent);
		}
	};
	
	/**
	 * Builds a new adapter over the current database contents each time instead of updating the
	 * old one.
	 */
	private void fillData() {
		DeviceListAdapter adapter = new DeviceListAdapter(this, DeviceDatabase.getDevices(this));
		deviceList.setAdapter(adapter);
	}
	
	/**
	 * All four buttons are wired on each show because every row has its own toolbar. The listeners
	 * read positionSelected and deviceData at click time, so they act on the row tapped last.
	 */
	private void showToolbar(View toolbar) {
		View btn;
		btn = toolbar.findViewById(R.id.imageButtonHide);
		btn.setOnClickListener(hideButtonListener);
		btn = toolbar.findViewById(R.id.imageButtonEdit);
		btn.setOnClickListener(editButtonListener);
		btn = toolbar.findViewById(R.id.imageButtonSecurity);
		btn.setOnClickListener(securityButtonListener);
		btn = toolbar.findViewById(R.id.imageButtonMore);
		btn.setOnClickListener(moreButtonListener);
		toolbar.setVisibility(View.VISIBLE);
		prevToolbar = toolbar;
	}
	
	
	/**
	 *   Dialogs stuff: 
	 */
	private final class OkOnClickListener implements DialogInterface.OnClickListener 
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which ) { 
			// Deletes only while a row is pending, then clears the marker and reloads the list.
			if (positionToDelete > -1) {
				DeviceDatabase.removeDevice(DeviceListActivity.this, positionToDelete); 
				positionToDelete = -1;
				fillData();
			}
		}
	}
	
	private final class NoOnClickListener implements DialogInterface.OnClickListener 
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which ) {
			// Cancelling drops the pending delete and reloads the list.
			positionToDelete = -1;
			fillData();
		}
	}	
}
