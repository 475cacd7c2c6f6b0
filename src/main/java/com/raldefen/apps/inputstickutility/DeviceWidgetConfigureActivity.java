/*
 * Lets the user pick a device for one of two callers: the widget host configuring a widget,
 * identified by a widget id extra, or a plug-in host, identified by a breadcrumb extra. The
 * plug-in host may also pass a name saved earlier. Tapping a list item only records the choice.
 * Pressing back commits it through saveAndPressBack, which either stores the name under the widget
 * id and redraws the widget, or returns a plug-in result bundle. The static save, load and delete
 * helpers share one private preferences file with DeviceWidget.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.apps.inputstickutility.adapters.DeviceListAdapter;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class DeviceWidgetConfigureActivity extends Activity {

	private static final String PREFS_NAME = "com.raldefen.apps.inputstickutility.DeviceWidget";
	private static final String PREF_PREFIX_KEY = "appwidget_";

	/**
	 * Stays INVALID_APPWIDGET_ID in plug-in mode, where no widget is involved.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ListView listViewWidgetConfig;
	private TextView textViewWidgetConfigActionName;

	/**
	 * Null until a list item is tapped; while null, back leaves without saving anything.
	 */
	private DeviceData deviceData;
	/**
	 * True only in plug-in mode when the incoming intent already carries a name, meaning an
	 * existing action is being edited.
	 */
	private boolean isEditing;
	private String bundleName;
	private boolean widgetMode;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Set first so that any finish or back before a pick reports cancel; for the widget host
		// that means the widget is not added.
		setResult(RESULT_CANCELED);		
		setContentView(R.layout.device_widget_configure);
				
		textViewWidgetConfigActionName = (TextView) findViewById(R.id.textViewWidgetConfigActionName);
		isEditing = false;
		

		Intent intent = getIntent();
		String breadcrumb;
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The breadcrumb extra selects plug-in mode; without it a valid widget id is required,
			// else the screen closes.
			breadcrumb = extras.getString("com.twofortyfouram.locale.intent.extra.BREADCRUMB");		
			if (breadcrumb != null) {
				bundleName = intent.getStringExtra(DeviceWidget.KEY_NAME);
				if (bundleName != null) {
					isEditing = true;					
				}	
				widgetMode = false;
				setTitle(getString(R.string.edit) + ": Tasker Action");
			} else {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					finish();
					return;
				}
				widgetMode = true;
				setTitle(getString(R.string.edit) + ": Widget");				
			}			
		} else {
			finish();
		}
		
		listViewWidgetConfig = (ListView) findViewById(R.id.listViewWidgetConfig);
		listViewWidgetConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
				// Relies on list position matching the index DeviceDatabase.getDevice uses, since
				// the adapter is filled from DeviceDatabase.getDevices.
				deviceData = DeviceDatabase.getDevice(DeviceWidgetConfigureActivity.this, pos);
				if (deviceData != null) {
					setSelected(deviceData.getName());
				}
			}
		});
		// Starts with the "none" text until a device is tapped.
		setSelected(null);
		deviceData = null;
	}
	
	/**
	 * Text is the mode's info line, a newline, then "Selected: " and the name, or the "none"
	 * string when name is null.
	 */
	private void setSelected(String name) {
		String msg;		
		if (widgetMode) {		
			msg = getString(R.string.widget_text_widget_info);
		} else {
			msg = getString(R.string.widget_text_tasker_info);
		}
		msg += "\n" + getString(R.string.selected) + ": ";
		
		if (name == null) {
			name = getString(R.string.none);
		}
		
		msg += name;
		textViewWidgetConfigActionName.setText(msg);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refilling on each resume picks up devices added while this screen was paused.
		fillData();
	}

	private void fillData() {		
		DeviceListAdapter adapter = new DeviceListAdapter(this, DeviceDatabase.getDevices(this));
		listViewWidgetConfig.setAdapter(adapter);   	
	}
	
	private void saveAndPressBack(String name) {	
		if (widgetMode) {		
			// Saving must come first, because updateAppWidget reads the name back from preferences
			// rather than taking it as an argument.
			saveTitlePref(this, mAppWidgetId, name);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			DeviceWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

			Intent resultValue = new Intent();
			// The widget host expects the widget id echoed back with RESULT_OK.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
		} else {
			Intent resultIntent = new Intent();
			Bundle resultBundle = new Bundle();
								
			resultBundle.putInt("com.raldefen.apps.usbremote.tasker.INT_VERSION_CODE", 1); // version							
			resultBundle.putString("com.raldefen.apps.usbremote.tasker.STRING_MESSAGE", name);
			
			// Uses the same KEY_SOURCE and KEY_NAME keys as the widget's broadcast, with source
			// "tasker" instead of "mywidget".
			resultBundle.putString(DeviceWidget.KEY_SOURCE, "tasker");
			resultBundle.putString(DeviceWidget.KEY_NAME, name);
			
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", name);
			
			setResult(RESULT_OK, resultIntent);
		}		
		// Calls the superclass directly; calling this class's onBackPressed would run the save
		// logic again.
		super.onBackPressed();
	}
	

	/**
	 * Key is "appwidget_" + id + KEY_NAME. For example, id 7 gives
	 * "appwidget_7com.raldefen.apps.inputstickutility.NAME". Load and delete must build the same
	 * key.
	 */
	static void saveTitlePref(Context context, int appWidgetId, String name) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId + DeviceWidget.KEY_NAME, name);
		// commit writes synchronously, so the name is stored before the caller redraws the widget.
		prefs.commit();
	}
	
	static Bundle loadTitlePref(Context context, int appWidgetId) {
		Bundle b = new Bundle();
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String name = prefs.getString(PREF_PREFIX_KEY + appWidgetId + DeviceWidget.KEY_NAME, context.getString(R.string.appwidget_text));
		b.putString(DeviceWidget.KEY_NAME, name);		
		return b;
	}
	
	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId + DeviceWidget.KEY_NAME);
		prefs.commit();
	}
	
	/**
	 * True only when editing and the new pick differs from the saved name; for example, saved "A"
	 * and picked "B" asks, while picking "A" again saves without asking.
	 */
	private boolean askToOverwrite(String name) {		
		return (isEditing && (name != null) && (bundleName != null) && (!name.equals(bundleName)));
	}

	@Override
	public void onBackPressed() {
		// With no pick the result stays RESULT_CANCELED; the toast appears only for a new
		// configuration, not when editing.
		if (deviceData == null) {
			if (!isEditing) {			
				Toast.makeText(DeviceWidgetConfigureActivity.this, R.string.widget_text_must_select, Toast.LENGTH_SHORT).show();
			}
			super.onBackPressed();
		} else {
			final String name = deviceData.getName();				
			if (askToOverwrite(name)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(DeviceWidgetConfigureActivity.this);
				alert.setTitle(R.string.dialog_title_save_changes);
				alert.setMessage(R.string.dialog_text_save_changes);													
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveAndPressBack(name);	
					}
				});					
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel closes with RESULT_CANCELED, so the earlier configuration is left
						// as it was.
						finish();
					}
				});
				alert.show();
			} else {
				saveAndPressBack(name);
			}
		}
	}
}
