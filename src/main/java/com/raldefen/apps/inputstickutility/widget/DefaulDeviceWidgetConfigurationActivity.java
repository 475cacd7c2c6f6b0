/*
 * Lets the user pick one stored device from a list and returns the choice in one of two ways. If
 * the launching intent carries the breadcrumb extra (taskerMode), it returns a plugin settings
 * bundle. Otherwise it saves the device's MAC for the given home-screen widget id and redraws that
 * widget. onCreate picks the mode, fills the parallel names and macs arrays through loadDevices
 * and sets an initial selection. List clicks then update selectedPosition and enable OK, and
 * saveSelected reads both arrays at that index.
 */
package com.raldefen.apps.inputstickutility.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

import java.util.List;

public class DefaulDeviceWidgetConfigurationActivity extends AppCompatActivity {
	
	/**
	 * Stays invalid in taskerMode; in widget mode it comes from the launching intent and keys the
	 * saved MAC preference.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private boolean taskerMode;
	private RaldeFenDeviceDatabase db;
	
	/**
	 * names and macs are parallel, so list row i maps to names[i] and macs[i]; both stay null when
	 * the database holds no devices.
	 */
	private String[] names;
	private String[] macs;
	/**
	 * -1 means no row is chosen; OK is enabled only while this is above -1.
	 */
	private int selectedPosition;
	
	private TextView textViewWidgetConfig;
	private ListView listViewWidgetConfig;
	private Button buttonWidgetConfigCancel;
	private Button buttonWidgetConfigOk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_default_device_widget_configuration);
		// Set before anything else so every exit other than a completed saveSelected reports
		// cancellation, which tells a widget host not to place the widget.
		setResult(Activity.RESULT_CANCELED);
		
	
		taskerMode = false;
		textViewWidgetConfig = (TextView) findViewById(R.id.textViewWidgetConfig);
		
		buttonWidgetConfigCancel = (Button) findViewById(R.id.buttonWidgetConfigCancel);
		buttonWidgetConfigCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buttonWidgetConfigOk = (Button) findViewById(R.id.buttonWidgetConfigOk);
		buttonWidgetConfigOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelected();
			}
		});
		
		listViewWidgetConfig = (ListView) findViewById(R.id.listViewWidgetConfig);
		listViewWidgetConfig.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				buttonWidgetConfigOk.setEnabled(true);
				selectedPosition = position;
			}
		});
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String info = "";
		if (extras != null) {			
			String breadCrumb = extras.getString("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
			// The breadcrumb extra alone decides the mode; any other extras lead to widget mode,
			// which needs a valid widget id.
			if (breadCrumb != null) { //Tasker mode
				taskerMode = true;				
				setTitle(R.string.widget_title_edit_tasker);
				info += getString(R.string.widget_text_info_tasker);
			} else { //widget
				taskerMode = false;
				setTitle(R.string.widget_title_edit_widget);
				info += getString(R.string.widget_text_info_widget);
				
				
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,  AppWidgetManager.INVALID_APPWIDGET_ID);
				if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					finish();
				}
			}
		} else {
			finish();
		}
		
		db = AndroidHelper.getRaldeFenManager(getApplication()).getPrivateAccess().getDeviceDatabase();
		List<RaldeFenDeviceData> devices = db.getDevices();
		if (devices.size() > 0) {
			loadDevices(devices);
		} else {
			info += getString(R.string.widget_text_info_devices_cnt);
		}
		
		//Tasker: set default mac, if possible
		selectedPosition = -1;
		String defaultMac = intent.getStringExtra("WIDGET_MAC");
		if ( (taskerMode) && (defaultMac != null) && (macs != null) ) {
			for (int i = 0; i < macs.length; i++) {
				if (defaultMac.equals(macs[i])) {
					selectedPosition = i;
					break;
				}
			}
		}
		
		
		// A position saved across recreation overrides the preset, so a choice made before
		// rotation survives.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
		}
		
		if (selectedPosition > -1) {
			buttonWidgetConfigOk.setEnabled(true);
		} else {
			buttonWidgetConfigOk.setEnabled(false);
		}		
		
		textViewWidgetConfig.setText(info);		
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("selectedPosition", selectedPosition);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * In taskerMode both arrays get one extra leading slot for a none entry, so device i lands at
	 * i + 1. For example, three devices give arrays of length 4. Rows use the platform
	 * single-choice layout showing names.
	 */
	private void loadDevices(List<RaldeFenDeviceData> deviceList) {
		int arrayOffset = 0;
		int size = deviceList.size();
		if (taskerMode) {
			size += 1;
			arrayOffset = 1;
		}
		names = new String[size];
		macs = new String[size];
		for (int i = 0; i < deviceList.size(); i++) {
			RaldeFenDeviceData device = deviceList.get(i);
			names[i + arrayOffset] = device.getName();
			macs[i + arrayOffset] = device.getMacAddress();
		}
		if (taskerMode) { //add additional none option
			names[0] = getString(R.string.widget_text_none);
			macs[0] = "00:00:00:00:00:00";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, names);		
		listViewWidgetConfig.setAdapter(adapter);
	}
	
	/**
	 * Does nothing while no row is chosen. Both branches set RESULT_OK and then finish.
	 */
	private void saveSelected() {		
		if (selectedPosition > -1) {
			String name = names[selectedPosition];
			String mac = macs[selectedPosition];
					
			if (taskerMode) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Name and MAC travel inside the plugin bundle, and the name is also the blurb.
				// The source is marked "tasker" so the receiving side handles the none
				// placeholder.
				bundle.putInt("com.raldefen.apps.usbremote.tasker.INT_VERSION_CODE", 1);				
				bundle.putString("com.raldefen.apps.usbremote.tasker.STRING_MESSAGE", name);
				bundle.putString("WIDGET_SOURCE", "tasker");
				bundle.putString("WIDGET_MAC", mac);
				intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
				intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", name);
				setResult(Activity.RESULT_OK, intent);				
			} else {
				// Must run before updateAppWidget, which reads the MAC back from preferences to
				// draw the widget.
				DefaultDeviceWidgetProvider.saveWidgetPref(this, mAppWidgetId, mac);
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				DefaultDeviceWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);
				
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(Activity.RESULT_OK, resultValue);							
			}
			finish();			
		}
	}
	
	
	
}
