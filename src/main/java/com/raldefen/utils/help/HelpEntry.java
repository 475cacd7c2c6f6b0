/*
 * A help index entry that remembers its position among all entries and loads its body text through
 * a FormattedText keyed by its own tag.
 */
package com.raldefen.utils.help;

import android.content.Context;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.utils.text.FormattedText;

public class HelpEntry extends HelpItem {
	private FormattedText mFormattedText;
	private int mIndex;

	HelpEntry(String title, String tag) {
		super(title, tag, false);
		mFormattedText = new FormattedText(tag);		
	}	
	 
	void setIndex(int index) {
		mIndex = index;		
	} 
	
	int getIndex() {
		return mIndex;
	}
	
	/**
	 * Calls load on every call, so nothing is cached here; when load reports failure the caller
	 * gets the localized error message instead of content.
	 */
	String getContent(Context context) {
		if (mFormattedText.load(context)) {
			return mFormattedText.getContent();
		} else {
			return context.getString(R.string.help_text_error_could_not_load);
		}
	}
}
