/*
 * Supplies the rows of a popup menu, each made of an icon and a string resource. Row positions
 * index both the items and icons arrays, and the public constants name those positions for
 * callers. getCount hides the final entry unless DeviceDatabase.flashMode is set. getItem resolves
 * the label string through the stored Context, and getView fills a recycled or newly inflated row.
 */
package com.raldefen.apps.inputstickutility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;

public class PopupListAdapter extends BaseAdapter { 
	
	/**
	 * Callers compare a clicked position against these constants, so their values must follow the
	 * order of the items array.
	 */
	public static final int SECURITY = 1;
	public static final int SETTINGS = 0;
	public static final int DEFAULT = 2;
	public static final int FLASH = 3;
	public static final int ABOUT = 4;
	public static final int DELETE = 5;
	public static final int DELETE_ALL_BUT_1ST = 6;
	
	
    /**
     * Labels by position; the icons array below must have the same length and order, because
     * getView reads both with one index.
     */
    public static final int[] items = {
    	R.string.edit,
    	R.string.configuration_title_main,    	
    	R.string.database_text_default,
    	R.string.firmwareupgrade_title_main,
    	R.string.details_title_main,
    	R.string.delete,
    	R.string.delete_all_but_1st,
    	
    };
    
    public static final int[] icons = {
    	R.drawable.ic_settings,
    	R.drawable.ic_security,
    	R.drawable.ic_default,
    	R.drawable.ic_flash,
    	R.drawable.ic_about,
    	R.drawable.ic_delete,
    	R.drawable.ic_delete,
    };

    private Context ctx;

    public PopupListAdapter(Context ctx){
        super();
        this.ctx = ctx;
    }

    /**
     * Of the 7 entries, 7 are shown in flash mode and 6 otherwise, which drops DELETE_ALL_BUT_1ST
     * at position 6 because it is the last entry.
     */
    public int getCount() {
    	if (DeviceDatabase.flashMode){
    		return items.length;
    	} else {
    		return items.length - 1;
    	}
    }

    public Object getItem(int position) {
    	return (ctx.getString(items[position]));
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * The ViewHolder stored in the row's tag lets recycled rows skip findViewById; the icon and
     * title are still reset on every call, because the same row can be reused for a different
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderPattern viewHolder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item, parent, false);
            
            viewHolder = new ViewHolderPattern();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderPattern) convertView.getTag();
        }
        viewHolder.icon.setImageResource(icons[position]);
        viewHolder.title.setText(ctx.getString(items[position]));
        return convertView;
    }
	
    private class ViewHolderPattern {
    	TextView title;
        ImageView icon;
    }

    
}
