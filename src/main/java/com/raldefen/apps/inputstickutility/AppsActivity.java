/*
 * Shows a dialog telling the user that some related apps installed on the device have updates, and
 * decides when that prompt is worth showing. performCheck runs at most once per hour per process.
 * It returns true only while the user setting and this class's own preference flag are both on,
 * and at least one of the version probes reports an outdated package. When no probe finds
 * anything, the flag is switched off so later checks stop. onCreate runs the same probes again to
 * add one message line for each outdated package. Yes opens the store search, Later just closes
 * the dialog, and "do not remind" clears the flag. All three buttons dismiss notification 1.
 */
package com.raldefen.apps.inputstickutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raldefen.apps.inputstickutility.service.UserInterface;

public class AppsActivity extends Activity {
	
	/**
	 * Preference key of the flag that keeps checks running. It defaults to true when absent, and
	 * disableCheck only ever sets it to false.
	 */
	private final static String PREF_CHECK_ID = "check_apps_1";

	/**
	 * Static, so the one-hour throttle is shared by every caller in the process and resets when
	 * the process restarts. Zero means no check has run yet.
	 */
	private static long lastCheckTime = 0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.apps_update_title);
		
		String message = getString(R.string.apps_update_message_1);		
		// The message is built as the first fragment, then one line for each outdated package,
		// then the closing fragment. If neither probe returns true, only the two fragments remain.
		if (updateUSBRemote(this)) {
			message = message + getString(R.string.apps_update_usbremote);
		}
		if (updateKP2APlugin(this)) {
			message = message + getString(R.string.apps_update_kp2a);
		}
		message = message + getString(R.string.apps_update_message_2);
		
		alert.setMessage(message);
		
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The store app URI is tried first. If nothing can handle it, the same search
				// opens as a web URL.
				try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:RaldeFen")));
			    } catch (ActivityNotFoundException anfe) {
			    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:RaldeFen")));
			    }
				UserInterface.cancelNotification(1);
				AppsActivity.this.finish();
			}
		});
		alert.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UserInterface.cancelNotification(1);
				AppsActivity.this.finish();
			}
		});
		alert.setNegativeButton(R.string.do_not_remind, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				disableCheck(PreferenceManager.getDefaultSharedPreferences(AppsActivity.this));
				UserInterface.cancelNotification(1);
				AppsActivity.this.finish();
			}
		});
		// Dismissing with back or an outside touch only finishes the activity. The notification
		// stays and the flag is left as it was.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener () {

			@Override
			public void onCancel(DialogInterface dialog) {
				AppsActivity.this.finish();
			}
			
		});
		alert.show();
	}

	private static void disableCheck(SharedPreferences sharedPref) {
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(PREF_CHECK_ID, false);
		edit.apply();			
	}
	
	/**
	 * Returns true if the first package is installed with versionCode above 1, or the second with
	 * versionCode below 6. A package that is not installed, or any other exception, just moves on
	 * to the next probe, so nothing installed gives false.
	 */
	public static boolean updateKP2APlugin(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo("keepass2android.plugin.raldefen", 0);
			if (pInfo.versionCode > 1) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			//app not found
		} catch (Exception e) {	
		}
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo("com.raldefen.apps.kp2aplugin", 0);
			if (pInfo.versionCode < 6) {
				return true;
			}			
		} catch (PackageManager.NameNotFoundException e) {
			//app not found
		} catch (Exception e) {			
		}
		
		return false;
	}
	
	/**
	 * True only when the package is installed with versionCode below 21, so 20 gives true and 21
	 * gives false. A missing package gives false.
	 */
	public static boolean updateUSBRemote(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo("com.raldefen.apps.usbremote", 0);
			if (pInfo.versionCode < 21) {
				return true;
			}			
		} catch (PackageManager.NameNotFoundException e) {
			//app not found
		} catch (Exception e) {			
		}
		return false;
	}
	
	public static boolean performCheck(Context ctx) {
		long now = System.currentTimeMillis();		
		// Example: a check at time T sets lastCheckTime to T. Any call before T plus 3,600,000 ms
		// returns false at once. The timestamp is updated before the context and settings are
		// examined, so a call with a null context or with checks disabled still uses up the hour.
		if ((lastCheckTime <= 0) || (now >= (lastCheckTime + 60 * 60 * 1000))) {
			lastCheckTime = now;
		} else {
			return false; //checked recently
		}
		if (ctx != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			
			if (sharedPref.getBoolean("settings_check_apps", true)) {
				if (sharedPref.getBoolean(PREF_CHECK_ID, true)) {
					if (updateKP2APlugin(ctx) || updateUSBRemote(ctx)) {
						return true;						
					} else {
						// Nothing is outdated, so the flag is turned off and later calls return
						// false without probing until the preference is reset.
						disableCheck(sharedPref);
					}
				}
			}
		}					
		return false;
	}
	
	
	
}
