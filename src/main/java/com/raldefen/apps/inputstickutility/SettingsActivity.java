/*
 * Settings screen that shows each list preference's chosen entry as its summary and enables
 * reminder options only when they apply. Summaries are set once in onCreate, then refreshed on
 * each change while the change listener is registered, from onResume to onPause. The
 * keyboard-layout list is filled at runtime from KeyboardLayout names and codes. On pause the HID
 * service reloads preferences so new values take effect.
 */
package com.raldefen.apps.inputstickutility;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.inputstickutility.service.HIDService;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private Preference prefRemindSound;
	private Preference prefRemindMethod;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings);
        setSummary("settings_dialog");
        setSummary("settings_remind");
        setSummary("settings_remind_method");
        setSummary("settings_remind_sound");
        setSummary("settings_toast");
        setSummary("settings_bt_timeout");
        setSummary("settings_bt_idle_timeout");
        // Entries and values are filled before setSummary so that getEntry can map the stored
        // layout code to a readable name.
        ListPreference listPref = (ListPreference) findPreference("settings_intentapi_layout");
        listPref.setEntries(KeyboardLayout.getLayoutNames(true));
        listPref.setEntryValues(KeyboardLayout.getLayoutCodes());
        setSummary("settings_intentapi_layout");
        setSummary("settings_intentapi_typing_speed");
        setSummary("settings_intentapi_idle");
        setSummary("settings_system_log");
        
        prefRemindSound = findPreference("settings_remind_sound");
        prefRemindMethod = findPreference("settings_remind_method");
        

        // LE scanning needs Lollipop (API 21); below that the option is shown greyed out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	//OK
        } else {
        	//disable unavailable API level option
        	getPreferenceManager().findPreference("settings_bt_use_le_scanning").setEnabled(false); 
        }
               
        Preference aboutHIDServicePref = findPreference("settings_hid_service_about");
        aboutHIDServicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				alert.setTitle(R.string.settings_intentapi_about_title);
				alert.setMessage(R.string.settings_intentapi_about_text);
				alert.setNeutralButton(R.string.ok, null);
				alert.show();
				// Returning true marks the click as handled.
				return true;
			}	
		});
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The change listener only reports later edits, so the enabled state for saved values is
        // set here. This relies on the two fields above already being set.
        manageRemindOptions(prefs);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);                        
    }

    @Override
    protected void onPause() { 
    	super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Runs after unregistering, so the service reads the final values once the screen is left.
		HIDService.reloadPreferences(this);
    }
    
    
    /* Updates the summary text of the changed preference (readout text, not the underlying value) and reacts to specific keys */ 
    @SuppressWarnings("deprecation")
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 
    	setSummary(key);
    	
    	if (key.equals("settings_system_log")) { 
            LogActivity.initLog(getApplicationContext());
        }
    	
    	if (key.equals("settings_remind_sound")) { 
    		// Plays the newly chosen sound as a preview.
    		MessageActivity.playNotificationSound(this, sharedPreferences);
        }
    	
    	if (key.equals("settings_remind")) { 
    		manageRemindOptions(sharedPreferences);
        }
    	
    	if (key.equals("settings_remind_method")) {
    		manageRemindOptions(sharedPreferences);
        }
    	  	
    } 
    
    @SuppressWarnings("deprecation")
	private void setSummary(String key){
    	Preference pref = findPreference(key);
    	if (pref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference) pref;
	        pref.setSummary(listPref.getEntry());
	    }
    }
    
    /**
     * With the default "NEVER", both method and sound are disabled. Otherwise the method is
     * enabled and the sound only when the method string contains "SOUND"; an empty method leaves
     * the sound disabled.
     */
    private void manageRemindOptions(SharedPreferences prefs){
    	String reminder = prefs.getString("settings_remind", "NEVER");
    	if (reminder.equals("NEVER")){
        	prefRemindMethod.setEnabled(false); 
        	prefRemindSound.setEnabled(false); 
    	} else {
    		prefRemindMethod.setEnabled(true);
    		String method = prefs.getString("settings_remind_method", "");
    		prefRemindSound.setEnabled(method.contains("SOUND")); 
    	}
    }
       
}
