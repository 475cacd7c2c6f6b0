/*
 * Draws home-screen widgets that each show one stored device, chosen by MAC, and turns a tap into
 * a broadcast carrying that MAC. Each widget's MAC lives in a private shared preferences file
 * under "widget_mac_" plus the widget id. The configuration activity writes it, updateAppWidget
 * reads it and onDeleted removes it. updateAppWidget looks the MAC up in the device database and
 * shows either the device name with an icon reflecting its default status, or an error label and
 * icon. updateAllWidgets redraws every placed instance of this provider.
 */
package com.raldefen.apps.inputstickutility.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;

import java.util.List;

public class DefaultDeviceWidgetProvider extends AppWidgetProvider {	
	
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
			deleteWidgetPref(context, appWidgetIds[i]);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		//called when 1st widget added
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		//called when last widget removed
		super.onDisabled(context);
	}

	
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RaldeFenDeviceData deviceData = null;
		Bundle bundle = loadWidgetPref(context, appWidgetId);
		// Null when nothing was saved for this id, which leads to the error view below.
		final String mac = bundle.getString("WIDGET_MAC"); //can be null
		// This bundle becomes the broadcast's extras, so the source tag travels with the MAC.
		bundle.putString("WIDGET_SOURCE", "widget");
		
		RaldeFenDeviceDatabase db = new RaldeFenDeviceDatabase(context);
		List<RaldeFenDeviceData> deviceList = db.getDevices();
		if (mac != null) {
			// Linear scan; the first device whose MAC equals the saved one wins.
			for (int i = 0; i < deviceList.size(); i++) {
				RaldeFenDeviceData data = deviceList.get(i);
				if (data.getMacAddress().equals(mac)) {
					deviceData = data;
					break;
				}
			}
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.device_widget);
		if (deviceData != null) {
			views.setTextViewText(R.id.textViewWidget, deviceData.getName());
			if (deviceData.isDefaultDevice()) {
				views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_widget_default);
			} else {
				views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_widget_non_default);
			}
			Intent intent = new Intent(context, FireReceiver.class);
			intent.setAction("com.raldefen.apps.inputstickutility.DEFAULT_DEVICE");
			intent.putExtras(bundle);
			
			PendingIntent pendingIntent;
			// The request code is the widget id, so each widget gets its own PendingIntent.
			// Intents differing only in extras would otherwise match and share one.
			// FLAG_UPDATE_CURRENT refreshes the extras on redraw, and FLAG_IMMUTABLE is added from
			// API 23.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			views.setOnClickPendingIntent(R.id.buttonWidget, pendingIntent);
		} else {
			// No click handler is attached here, so tapping a widget with no matching device sends
			// nothing.
			views.setTextViewText(R.id.textViewWidget, context.getString(R.string.widget_text_error));
			views.setInt(R.id.buttonWidget, "setImageResource", R.drawable.ic_widget_error);
		}
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	public static void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DefaultDeviceWidgetProvider.class));
        
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];
            
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
	}
	
	
	/**
	 * apply writes asynchronously, but later reads in this process already see the new value.
	 */
	static void saveWidgetPref(Context context, int appWidgetId, String mac) {	    
	    SharedPreferences.Editor prefs = context.getSharedPreferences(DefaultDeviceWidgetProvider.class.getName(), Context.MODE_PRIVATE).edit();
	    prefs.putString("widget_mac_" + appWidgetId, mac);
	    prefs.apply();
	}
	
	/**
	 * Returns a bundle whose WIDGET_MAC is null when no value is stored for this id.
	 */
	static Bundle loadWidgetPref(Context context, int appWidgetId) {
		Bundle bundle = new Bundle();
		
	    SharedPreferences prefs = context.getSharedPreferences(DefaultDeviceWidgetProvider.class.getName(), Context.MODE_PRIVATE);
	    String mac = prefs.getString("widget_mac_" + appWidgetId, null);
	    bundle.putString("WIDGET_MAC", mac);
	    return bundle;
	}
	
	static void deleteWidgetPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(DefaultDeviceWidgetProvider.class.getName(), Context.MODE_PRIVATE).edit();
		prefs.remove("widget_mac_" + appWidgetId);
		prefs.apply();
	}
	

	
}
