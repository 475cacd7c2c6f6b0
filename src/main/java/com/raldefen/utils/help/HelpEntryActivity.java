/*
 * Shows one help entry as HTML in a WebView, with optional prev/next toolbar buttons that step
 * through every entry of the help index. onCreate builds the index, picks the entry by tag from
 * the launching intent or from saved state, and sets index to the entry's position, or to -1 to
 * turn navigation off. loadItem renders helpEntry, and manageMenuItems keeps the buttons in step
 * with index. manageMenuItems needs prevMenuItem and nextMenuItem, which are assigned only in
 * onCreateOptionsMenu.
 */
package com.raldefen.utils.help;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.raldefen.apps.inputstickutility.R;

import java.util.List;

public class HelpEntryActivity extends AppCompatActivity {
	private WebView wv;
	
	private MenuItem prevMenuItem;
	private MenuItem nextMenuItem;	
	
	private List<HelpEntry> helpEntries;
	private HelpEntry helpEntry;	
	private int index;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_item);
		setSupportActionBar(findViewById(R.id.toolbar));

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		wv = findViewById(R.id.webView);
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		HelpIndex helpIndex;
		helpIndex = new HelpIndex(this, HelpUtils.HELP_INDEX_FILE);
		helpEntries = helpIndex.getEntries();		

		String helpTag;
		boolean allowNavigation;
		if (savedInstanceState == null) {
			// Launching intents must carry extras, as showHelpEntry does; a missing tag only leads
			// to the error page.
			Bundle extras = getIntent().getExtras();
			helpTag = extras.getString(HelpUtils.EXTRA_HELP_TAG);
			allowNavigation = extras.getBoolean(HelpUtils.EXTRA_HELP_ALLOW_NAVIGATION);
		} else {
			helpTag = savedInstanceState.getString(HelpUtils.EXTRA_HELP_TAG);
			allowNavigation = savedInstanceState.getBoolean(HelpUtils.EXTRA_HELP_ALLOW_NAVIGATION);
		}

		// Lookup ignores case and yields null when no entry has the tag, which loadItem shows as
		// the error page.
		helpEntry = helpIndex.getEntry(helpTag);
		
		// An index of -1 means navigation is off, as it is for an unknown tag; otherwise the
		// entry's position in helpEntries drives prev/next.
		if (allowNavigation && (helpEntry != null)) {
			index = helpEntry.getIndex();
		} else {
			index = -1;
		}

		loadItem();			
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The navigation flag is written only while navigation is on; when it is left out,
		// getBoolean reads false on restore, so index comes back as -1.
		state.putString(HelpUtils.EXTRA_HELP_TAG, (helpEntry != null) ? helpEntry.getTag() : null);
		if (index > -1) {
			state.putBoolean(HelpUtils.EXTRA_HELP_ALLOW_NAVIGATION, true);
		}
		
		super.onSaveInstanceState(state);
	}	
	
	private void loadItem() {
		String content;
		if (helpEntry != null) {
			content = helpEntry.getContent(this);
			setTitle(helpEntry.getTitle());
		} else {
			content = getString(R.string.help_text_error_could_not_load);
			setTitle(R.string.help_title_page);
		}
		// The same call shows both real content and the error message, as an HTML string decoded
		// as UTF-8.
		wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);		
	}
	
	private void manageMenuItems() {
		if (index == -1) { //navigation disabled
			prevMenuItem.setVisible(false);
			nextMenuItem.setVisible(false);
			return;
		}
		// At the ends, a button stays in the menu but is disabled and its icon erased. Example:
		// with 5 entries, index 0 blanks prev and index 4 blanks next.
		if (index == 0) {
			prevMenuItem.setEnabled(false);
			showMenuItem(prevMenuItem, false);			
		} else {
			prevMenuItem.setEnabled(true);
			showMenuItem(prevMenuItem, true);						
		}

		if (index == (helpEntries.size() - 1)) {
			nextMenuItem.setEnabled(false);
			showMenuItem(nextMenuItem, false);
		} else {
			nextMenuItem.setEnabled(true);
			showMenuItem(nextMenuItem, true);			
		}
	}
	
	private void showMenuItem(MenuItem item, boolean enabled) {
		// mutate keeps the colour filter from spreading to other users of the same icon drawable;
		// CLEAR erases the icon, while SRC_ATOP paints it white.
		Drawable drawable = item.getIcon();
		drawable.mutate();
		if (enabled) {
			drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} else {
			drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.CLEAR);
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);

		// Relies on menu_help listing prev first and next second.
		prevMenuItem = menu.getItem(0);		
		nextMenuItem = menu.getItem(1);

		manageMenuItems();
		
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;

		} else if (id == R.id.action_help_prev) {
			// index > 0 also rejects -1, so prev does nothing while navigation is off.
			if (index > 0) {
				index--;
				// Scrolls back to the top so the new entry is not shown at the old entry's scroll
				// position.
				wv.scrollTo(0, 0);
				helpEntry = helpEntries.get(index);
				loadItem();
				manageMenuItems();
			}
			return true;

		}else if (id == R.id.action_help_next) {
			// The index > -1 check keeps next from moving off -1 into the list while navigation is
			// off.
			if ( (index < (helpEntries.size() - 1)) && (index > -1)) {
				index++;
				wv.scrollTo(0, 0);
				helpEntry = helpEntries.get(index);
				loadItem();
				manageMenuItems();
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

}
