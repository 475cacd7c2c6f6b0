/*
 * Holds the help resource name and intent keys, and opens HelpEntryActivity on one entry by tag
 * with prev/next navigation turned off.
 */
package com.raldefen.utils.help;

import android.content.Context;
import android.content.Intent;

public class HelpUtils {
	static final String HELP_INDEX_FILE = "help_index"; 
	
	static final String EXTRA_HELP_TAG = "help_tag"; 
	static final String EXTRA_HELP_ALLOW_NAVIGATION = "help_allow_navigation";
	
 
	public static void showHelpEntry(Context context, String entry) {
		Intent intent = new Intent(context, HelpEntryActivity.class);
		intent.putExtra(HelpUtils.EXTRA_HELP_TAG, entry);
		intent.putExtra(HelpUtils.EXTRA_HELP_ALLOW_NAVIGATION, false);
		context.startActivity(intent);			
	}
	
}
