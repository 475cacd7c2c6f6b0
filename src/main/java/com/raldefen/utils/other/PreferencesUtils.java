/*
 * Reads an int stored as a string preference: a missing key gives the default, and a value that is
 * not a whole number prints the error and also gives the default.
 */
package com.raldefen.utils.other;

import android.content.SharedPreferences;

public abstract class PreferencesUtils {
	
	public static int getIntFromStringPref(final SharedPreferences sharedPref, final String key, int defaultValue) {
		try {
			return Integer.parseInt(sharedPref.getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} 
		return defaultValue;
	}
}
