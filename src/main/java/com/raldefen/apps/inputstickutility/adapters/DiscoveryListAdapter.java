/*
 * Backs a list of discovered devices with two parallel vectors, one of names and one of addresses,
 * which stay index-aligned because add appends to both or to neither. add ignores null or
 * already-listed addresses and substitutes "Unknown" for a missing name. getItem returns the
 * address at a position, and getView shows both name and address, reusing inflated rows through a
 * holder stored in the view's tag. The constructor calls clear so both vectors exist before the
 * first add.
 */
package com.raldefen.apps.inputstickutility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldefen.apps.inputstickutility.R;

import java.util.Vector;

public class DiscoveryListAdapter extends BaseAdapter {

    private Context ctx;
    private Vector<String> names;
    private Vector<String> addresses;
    
    public DiscoveryListAdapter(Context ctx){
        super();
        clear();

        this.ctx = ctx;
    }
    
	public void clear() {
		names = new Vector<String>();
		addresses = new Vector<String>();
	}

    /**
     * Duplicate detection is a linear scan by address, so a device seen again keeps its first
     * name.
     */
    public void add(String name, String address) {
    	if (address != null){
    		//check if we already have that address
    		for (String a:addresses){
    			if (a.equals(address)){
    				return;
    			}
    		}
    		if (name == null) name = new String("Unknown");
    		names.add(name);
    		addresses.add(address);
    	}
    }

    public int getCount() {
        return names.size();
    }

    public Object getItem(int position) {
        return addresses.elementAt(position);
    }

    /**
     * Every row reports id 0, so callers must identify rows by position or by the address from
     * getItem.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderPattern viewHolder;
        // A fresh row is inflated only when the list has none to recycle; recycled rows carry
        // their holder in the tag, which avoids repeated findViewById lookups.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_discovery, parent, false);
            
            viewHolder = new ViewHolderPattern();
            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.textViewMac = (TextView) convertView.findViewById(R.id.textViewMac);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderPattern) convertView.getTag();
        }
        viewHolder.textViewName.setText(names.elementAt(position));
        viewHolder.textViewMac.setText(addresses.elementAt(position));
        return convertView;
    }
	
    private class ViewHolderPattern {
        TextView textViewName;
        TextView textViewMac;
    }

    
}
