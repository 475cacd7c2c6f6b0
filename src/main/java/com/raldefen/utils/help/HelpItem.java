/*
 * Shared base for help sections and entries: a title, a tag used for lookup and content loading,
 * and a flag that tells the two kinds apart.
 */
package com.raldefen.utils.help;

class HelpItem {
	private String mTitle;
	private String mTag;
	private boolean mIsSection;

	HelpItem(String title, String tag, boolean isSection) {
		mTitle = title;
		mTag = tag;
		mIsSection = isSection;
	}
	
	String getTitle() {
		return mTitle;
	}
	
	String getTag() {
		return mTag;
	}
	
	boolean isSection() {
		return mIsSection;
	}	
}
