/*
 * Reads a raw resource line by line and builds three lists from its marker lines: all items in
 * file order, sections only, and entries only. Each entry gets a running index equal to its
 * position in the entries list and is added to the latest section above it. Lines not starting
 * with "@" are skipped. Any exception is printed and leaves the lists holding whatever was parsed
 * before it.
 */
package com.raldefen.utils.help;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class HelpIndex {
	private static final String TAG_SECTION = "@section:";
	private static final String TAG_ENTRY = "@entry:";
	
	private List<HelpItem> mItems;
	private List<HelpSection> mSections;
	private List<HelpEntry> mEntries;	
	
	HelpIndex(Context context, String fileName) {
		mItems = new ArrayList<HelpItem>();
		mSections = new ArrayList<HelpSection>();
		mEntries = new ArrayList<HelpEntry>();
		
		try {
			// getIdentifier returns 0 when no raw resource has this name, and openRawResource then
			// throws, leaving all three lists empty.
			int rawId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
			InputStream is = context.getResources().openRawResource(rawId);
	
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			String data;
			String tag;
			String title;
			int index;
			HelpSection currentSect = null;
			int entryIndex = 0;
			
			while((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("@")) { 
					//line format: @section:tag<title> or @entry:tag<title>
					
					data = line.substring(line.indexOf(":"));
					index = data.indexOf("<");
					
					// Example: "@entry:keys<Key list>" gives data ":keys<Key list>", tag "keys"
					// and title "Key list"; the title drops the last character, expected to be
					// ">". A line with no "<" makes index -1, and substring then throws, ending
					// the parse.
					tag = data.substring(1, index);
					title = data.substring(index+1, data.length()-1);
					
					if (line.startsWith(TAG_SECTION)) { 
						currentSect = new HelpSection(title, tag);
						mItems.add(currentSect);
						mSections.add(currentSect);
					}

					if (line.startsWith(TAG_ENTRY)) {
						HelpEntry entry = new HelpEntry(title, tag);
						mEntries.add(entry);
						mItems.add(entry);
						// entryIndex counts entries only, so it matches the position in mEntries
						// that HelpEntryActivity uses for prev/next.
						entry.setIndex(entryIndex);
						entryIndex++;
						// Entries above the first section are still listed, but belong to no
						// section.
						if (currentSect != null) {
							currentSect.addEntry(entry);
						}
					}
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}	
	
	List<HelpSection> getSections() {
		return mSections;
	}
	
	List<HelpItem> getItems() {
		return mItems;
	}
	
	List<HelpEntry> getEntries() {
		return mEntries;
	}
	
	HelpEntry getEntry(String tag) {
		for (HelpEntry entry : mEntries) {
			// With duplicate tags, the first entry in file order wins.
			if (entry.getTag().equalsIgnoreCase(tag)) {
				return entry;
			}
		}
		return null;
	}
}
