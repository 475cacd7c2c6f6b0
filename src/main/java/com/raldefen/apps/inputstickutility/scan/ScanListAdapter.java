/*
 * Feeds a ListView with section-header rows and device rows from a list it shares with its caller.
 * The adapter keeps the exact ArrayList it was given, so when ScanData.updateArrayList refills
 * that list, the rows change. getView picks the header or device layout from isSection. For device
 * rows it builds the MAC and Bluetooth-type line and a name line that may be highlighted.
 */
package com.raldefen.apps.inputstickutility.scan;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raldefen.api.connection.RaldeFenPeripheralInfo;
import com.raldefen.apps.inputstickutility.R;

import java.util.ArrayList;

public class ScanListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ScanListItem> items;


    public ScanListAdapter(Context context, ArrayList<ScanListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever the list is rebuilt.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report as disabled, so they cannot be clicked or selected.
        return !items.get(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // The cast in this branch assumes that every item reporting isSection is a
        // ScanListSectionItem.
        if (items.get(position).isSection()) {
            rowView = inflater.inflate(R.layout.item_scan_section, parent,false);
            TextView textViewTitle   = (TextView) rowView.findViewById(R.id.textViewItemScanSectionTitle);

            textViewTitle.setText(((ScanListSectionItem)items.get(position)).getTitle());

        } else {
            rowView = inflater.inflate( R.layout.item_scan_device, parent,false);

            TextView textViewName   = (TextView) rowView.findViewById(R.id.textViewItemScanDeviceName);
            TextView textViewMAC   = (TextView) rowView.findViewById(R.id.textViewItemScanDeviceMac);

            ScanListDeviceItem item = (ScanListDeviceItem)items.get(position);

            RaldeFenPeripheralInfo peripheralInfo = item.getPeripheralInfo();
            String text = context.getString(R.string.scan_text_mac) + " " + peripheralInfo.getMacAddress();
            // The suffix shows whether the peripheral uses Bluetooth LE or classic Bluetooth.
            if (peripheralInfo.isBluetoothLE()) {
                text = text + " (BT4.0)";
            } else {
                text = text + " (BT2.0)";
            }
            textViewMAC.setText(text);

            String name = context.getString(R.string.scan_text_name) + " ";
            int nameStart = name.length();

            String peripheralName = peripheralInfo.getName();
            // A null or empty name is replaced with the unknown-state string, so the span range
            // and the name comparison below never get null.
            if ((peripheralName == null) || (peripheralName.length() == 0)) {
                peripheralName = context.getString(R.string.state_unknown);
            }
            name = name + peripheralName;

            // nameEnd is taken before the database name is added, so the highlight covers only the
            // peripheral name. For example, with the label "Name:", nameStart is 6. The name
            // "RaldeFen" then gives nameEnd 14, and the " (Desk)" added after it stays uncolored.
            int nameEnd = name.length();
            String dbName = item.getDbName();
            if (dbName != null) {
                name = name + " (" + dbName + ")";
            }

            Spannable spannable = new SpannableString(name);
            // The match ignores case, so "raldefen" is colored too.
            if (peripheralName.equalsIgnoreCase("RaldeFen")) {
                int color = ContextCompat.getColor(context, R.color.colorAccent);
                spannable.setSpan(new ForegroundColorSpan(color), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textViewName.setText(spannable, TextView.BufferType.SPANNABLE);

        }

        return rowView;
    }

}
