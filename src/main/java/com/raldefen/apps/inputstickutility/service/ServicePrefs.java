/*
 * Reads service settings from one SharedPreferences with defaults and unit conversion. It also
 * keeps two once-only flags that are cached in memory and written back only the first time they
 * are set. Numeric settings are stored as strings and parsed by PreferencesUtils before scaling.
 */
package com.raldefen.apps.inputstickutility.service;

import android.content.SharedPreferences;

import com.raldefen.utils.other.PreferencesUtils;

class ServicePrefs {


    private SharedPreferences mSharedPrefs;
    private boolean mHasConnected;

    private boolean mHIDServiceUsage;


    ServicePrefs(SharedPreferences sharedPreferences) {
        mSharedPrefs = sharedPreferences;
        // Cached at construction, so onConnected writes the flag at most once per instance.
        mHasConnected = sharedPreferences.getBoolean("pref_has_connected", false);
    }

    /**
     * Writes to the preferences object passed in here, not to mSharedPrefs.
     */
    void onConnected(SharedPreferences sharedPreferences) {
        if (!mHasConnected) {
            mHasConnected = true;
            sharedPreferences.edit().putBoolean("pref_has_connected", true).apply();
        }
    }

    boolean isAutoEnableBluetoothEnabled() {
        return mSharedPrefs.getBoolean("settings_bt_auto_enable", true);
    }

    boolean isAutoReconnectEnabled() {
        return mSharedPrefs.getBoolean("settings_bt_auto_recover_lost", true);
    }

    int getConnectionTimeout() {
        // The setting is in seconds and is returned in ms, so the default 20 gives 20000.
        return PreferencesUtils.getIntFromStringPref(mSharedPrefs, "settings_bt_timeout", 20)*1000;
    }

    int getMaxInactivity() {
        // The setting is in minutes, so "5" gives 300000. The default 0 gives 0.
        return PreferencesUtils.getIntFromStringPref(mSharedPrefs, "settings_bt_idle_timeout", 0)*60*1000; //convert to ms
    }

    boolean getRebootOnDisconnect() {
        return mSharedPrefs.getBoolean("settings_reboot_on_disconnect", false);
    }

    /**
     * "always" gives true. "on_error" gives true only when failed is true. Any other value,
     * including the default "never", gives false.
     */
    boolean shouldRemindToUnplug(boolean failed) {
        String remind = mSharedPrefs.getString("settings_bt_remind", "never");
        if (remind.equalsIgnoreCase("always")) {
            return true;
        } else if ((failed == true) && (remind.equalsIgnoreCase("on_error"))) {
            return true;
        } else {
            return false;
        }
    }


    boolean isHIDEnabled() {
        return mSharedPrefs.getBoolean("settings_intentapi_enable", true);
    }

    String getHIDKeyboardLayout() {
        return mSharedPrefs.getString("settings_intentapi_layout", "en-US");
    }

    int getHIDTypingSpeed() {
        return PreferencesUtils.getIntFromStringPref(mSharedPrefs,"settings_intentapi_typing_speed", 1);
    }

    int getHIDMaxInactivity() {
        // Unlike getMaxInactivity, this value is used as it is, and HIDQueue compares it with its
        // loop-pass count.
        return PreferencesUtils.getIntFromStringPref(mSharedPrefs,"settings_intentapi_idle", 60000); //stored in ms
    }

    /**
     * markHIDUsage depends on this load. Without it the field starts false, and the first mark
     * writes the preference again.
     */
    void initHIDUsageCheck() {
        mHIDServiceUsage = mSharedPrefs.getBoolean("intentapi_usage_205chk", false);
    }

    void markHIDUsage() {
        if (!mHIDServiceUsage) {
            mHIDServiceUsage = true;
            mSharedPrefs.edit().putBoolean("intentapi_usage_205chk", true).apply();
        }
    }

}
