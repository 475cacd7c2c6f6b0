/*
 * A help section header that collects, in file order, the entries the index parser finds after it
 * and before the next section.
 */
package com.raldefen.utils.help;

import java.util.ArrayList;
import java.util.List;

class HelpSection extends HelpItem {
	private List<HelpEntry> mEntries;

	HelpSection(String title, String tag) {
		super(title, tag, true);
		mEntries = new ArrayList<>();		
	}

    public void addEntry(HelpEntry entry) {
		mEntries.add(entry);
	}
	
	public List<HelpEntry> getEntries() {
		return mEntries;
	}
}
