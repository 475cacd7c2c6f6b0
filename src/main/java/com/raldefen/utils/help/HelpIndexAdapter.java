/*
 * Feeds the help index's mixed list of sections and entries to a list view. Sections and entries
 * are drawn with different layouts, and only entries can be selected; each row's id is its
 * position.
 */
package com.raldefen.utils.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldefen.apps.inputstickutility.R;

import java.util.List;

public class HelpIndexAdapter extends BaseAdapter {
	private List<HelpItem> helpItems;
	private Context context;
	
	HelpIndexAdapter(Context context, List<HelpItem> helpItems) {
		this.context = context; 
		this.helpItems = helpItems;
	}
	
	@Override
	public int getCount() {
		return helpItems.size();
	}

	@Override
	public Object getItem(int position) {
		return helpItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers are not clickable; only entries respond to taps.
		return !helpItems.get(position).isSection();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 		
		View view;
		TextView textView;

		// convertView is ignored and a fresh row is inflated on each call, so a recycled row never
		// has to be matched to the section or entry layout.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (helpItems.get(position).isSection()) {
			view = inflater.inflate(R.layout.item_help_secition, parent, false);
			textView = view.findViewById(R.id.textViewHelpSectionTitle);				
		} else {
			view = inflater.inflate(R.layout.item_help, parent, false);
			textView = view.findViewById(R.id.textViewHelpTitle);
		}

		textView.setText(helpItems.get(position).getTitle());				
		
		return view;
	}

}
