/*
 * Feeds a list view with one row per device, built one of two ways. With MainActivity and
 * RaldeFenDeviceDatabase, rows get a default-device star and an overflow menu, and reloadData
 * re-reads the database. With a legacy Vector<DeviceData>, entries are converted into
 * RaldeFenDeviceData, mMainActivity and mDatabase stay null, and rows only show the name. getCount
 * and getView both read mDeviceData, and getView recycles rows through a holder kept in each row's
 * tag.
 */
package com.raldefen.apps.inputstickutility.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.MainActivity;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.utils.AndroidHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lists the devices held in RaldeFenDeviceDatabase. Each row shows the device name, a star
 * button for the default device and an overflow menu whose actions are passed on to MainActivity.
 */
public class DeviceListAdapter extends BaseAdapter {

    private Context mCtx;
    /**
     * Null in legacy mode; getView checks it to decide whether to wire the star and the menu.
     */
    private MainActivity mMainActivity;
    private TextView mTextViewInfo;
    /**
     * Rows in display order; getView reads it by position, so it must cover every position up to
     * getCount() - 1.
     */
    private List<RaldeFenDeviceData> mDeviceData;
    private RaldeFenDeviceDatabase mDatabase;
    /**
     * Only the legacy constructor sets this; elsewhere it stays null and no row is bold, since
     * equals(null) is false.
     */
    private String mActiveName;

    public DeviceListAdapter(MainActivity activity, RaldeFenDeviceDatabase database, TextView textViewInfo) {
        this.mCtx = activity;
        this.mMainActivity = activity;
        this.mTextViewInfo = textViewInfo;
        mDatabase = database;
        // Only reloadData toggles the info text, so it keeps whatever visibility it already had
        // until the first reload.
        mDeviceData = mDatabase.getDevices();
    }

    /**
     * For the older screens: the devices of the old app database, the active one's name in bold,
     * rows without buttons (those screens handle the rows themselves).
     */
    public DeviceListAdapter(Context context, Vector<DeviceData> devices, String activeName) {
        this.mCtx = context;
        mActiveName = activeName;
        mDeviceData = new ArrayList<>();
        for (DeviceData device : devices) {
            // Only name and MAC carry over; the hardware type is always unknown for converted
            // entries.
            mDeviceData.add(new RaldeFenDeviceData(device.getName(), device.getMacAddress(), RaldeFenManager.HARDWARE_TYPE_UNKNOWN));
        }
    }

    public DeviceListAdapter(Context context, Vector<DeviceData> devices) {
        this(context, devices, null);
    }

    /**
     * Needs the MainActivity constructor, because legacy mode leaves mDatabase and mTextViewInfo
     * null.
     */
    public void reloadData() {
        mDeviceData = mDatabase.getDevices();
        // The info text shows only for an empty list: 0 devices makes it VISIBLE, 3 devices makes
        // it GONE.
        if (mDeviceData.size() > 0) {
            mTextViewInfo.setVisibility(View.GONE);
        } else {
            mTextViewInfo.setVisibility(View.VISIBLE);
        }
        // Makes the list ask getCount and getView again, so the new data is drawn.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDeviceData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView deviceTextView;
        ImageButton imageButtonDefault;
        ImageButton imageButtonMore;

        ViewHolderPattern holder = null;
        // Inflates and looks up children only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_database, parent, false);

            holder = new ViewHolderPattern();
            holder.deviceTextView = (TextView) convertView.findViewById(R.id.deviceTextView);
            holder.imageButtonDefault = (ImageButton) convertView.findViewById(R.id.imageButtonDefault);
            holder.imageButtonMore = (ImageButton) convertView.findViewById(R.id.imageButtonMore);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolderPattern) convertView.getTag();
        }
        // Non-focusable buttons inside a list row let the row itself still receive list item
        // clicks.
        holder.imageButtonDefault.setFocusable(false);
        holder.imageButtonDefault.setFocusableInTouchMode(false);

        holder.imageButtonMore.setFocusable(false);
        holder.imageButtonMore.setFocusableInTouchMode(false);

        final RaldeFenDeviceData deviceData = mDeviceData.get(position);
        deviceTextView = holder.deviceTextView;
        deviceTextView.setText(deviceData.getName());
        // Bold marks the active device, for example a row named like mActiveName in legacy mode.
        deviceTextView.setTypeface(null, deviceData.getName().equals(mActiveName) ? Typeface.BOLD : Typeface.NORMAL);

        imageButtonDefault = holder.imageButtonDefault;

        // The star appears only with at least 2 devices and a MainActivity; 1 device or legacy
        // mode hides it.
        if ((mDeviceData.size() > 1) && (mMainActivity != null)) {
            imageButtonDefault.setVisibility(View.VISIBLE);
        } else {
            imageButtonDefault.setVisibility(View.GONE);
        }
        if (deviceData.isDefaultDevice()) {
            imageButtonDefault.setImageResource(R.drawable.ic_star);
        } else {
            imageButtonDefault.setImageResource(R.drawable.ic_star_border);
        }
        // Set again on every bind because rows are recycled, so the listener holds this position's
        // deviceData. A click clears the default (null) if this device is already the default, or
        // makes it the default, and then reports which of the two happened.
        imageButtonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceData.isDefaultDevice()) {
                    AndroidHelper.setDefaultDevice(mCtx, mDatabase, null);
                    mMainActivity.showDefaultDeviceInfoDialog(deviceData.getName(), false);
                } else {
                    AndroidHelper.setDefaultDevice(mCtx, mDatabase, deviceData);
                    mMainActivity.showDefaultDeviceInfoDialog(deviceData.getName(), true);
                }
            }
        });

        // Legacy rows return here, so no menu is built and no click listener is set on the
        // overflow button.
        if (mMainActivity == null) {
            return convertView;
        }
        imageButtonMore = holder.imageButtonMore;

        // A new popup is built on each bind and anchored to this row's button.
        final PopupMenu popup = new PopupMenu(mCtx, imageButtonMore);
        popup.inflate(R.menu.menu_device_item);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every action passes this row's device to MainActivity and returns true to mark
                // the item handled.
                if (item.getItemId() == R.id.action_item_manage) {
                    mMainActivity.openDeviceManagement(deviceData, 0);
                    return true;
                }
                if (item.getItemId() == R.id.action_item_remove) {
                    mMainActivity.showRemoveDeviceDialog(deviceData);
                    return true;
                }
                if (item.getItemId() == R.id.action_item_rename) {
                    mMainActivity.showEditNameDialog(deviceData);
                    return true;
                }
                // An id matching none of the three returns false and is left to other handling.
                return false;
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });

        return convertView;
    }

    /**
     * Caches the three child views of one row so later binds skip findViewById.
     */
    private class ViewHolderPattern {
        TextView deviceTextView;
        ImageButton imageButtonDefault;
        ImageButton imageButtonMore;
    }
}
