/*
 * Builds the home-screen widget's view for each widget id. For each id it reads the device name
 * saved by DeviceWidgetConfigureActivity and shows it. It picks the button icon by whether
 * DeviceDatabase marks that device as default. It then attaches a click broadcast that carries the
 * name plus a source tag. DeviceWidgetConfigureActivity also calls updateAppWidget right after a
 * device is picked, and onDeleted removes each removed widget's saved name.
 */
package com.raldefen.apps.inputstickutility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class DeviceWidget extends AppWidgetProvider {

	public static final String KEY_SOURCE = "com.raldefen.apps.inputstickutility.SOURCE";
	public static final String KEY_NAME = "com.raldefen.apps.inputstickutility.NAME";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			// Drops the stored name of each deleted widget, so the preferences file keeps no
			// entries for ids that no longer exist.
			DeviceWidgetConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onEnabled(Context context) {

	}

	@Override
	public void onDisabled(Context context) {

	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The bundle holds only KEY_NAME, which is the saved name or the appwidget_text string
		// when nothing was saved for this id.
		Bundle b = DeviceWidgetConfigureActivity.loadTitlePref(context, appWidgetId);
		
		// Tags the broadcast as coming from the widget; the plug-in result built in
		// DeviceWidgetConfigureActivity puts "tasker" under the same key.
		b.putString(KEY_SOURCE, "mywidget");
				
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.device_widget);
		CharSequence widgetText = b.getString(KEY_NAME);
		views.setTextViewText(R.id.textViewWidget, widgetText);
		
		// Lookup is by name, so a name missing from the database, such as the fallback text, gets
		// the set-default icon just like a non-default device.
		DeviceData device = DeviceDatabase.getDevice(context, widgetText.toString());
		if (device != null) {
			if (device.isDefaultDevice()) {
				views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_default);
			} else {
				views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_set_default);
			}
		} else {
			views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_set_default);
		}		
		
		Intent intent = new Intent("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE");
		intent.setPackage(context.getPackageName()); //so that the app's receiver gets it on Android 8+
		intent.putExtras(b);
		// Using the widget id as request code gives each widget its own PendingIntent; intents
		// differing only in extras count as equal, so a shared code would let FLAG_UPDATE_CURRENT
		// overwrite another widget's name.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.buttonWidget, pendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

}
