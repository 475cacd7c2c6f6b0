/*
 * Collects scanned peripherals and marks each as saved or not by looking up its MAC address in the
 * device database. It then rebuilds a flat adapter list grouped under section headers. addDevice
 * appends devices in arrival order. updateArrayList clears the caller's list and writes a saved
 * section and then an available section, adding each header only if that section has at least one
 * device. The database is fetched once, at construction.
 */
package com.raldefen.apps.inputstickutility.scan;

import android.content.Context;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.RaldeFenPeripheralInfo;
import com.raldefen.api.database.RaldeFenDeviceData;
import com.raldefen.api.database.RaldeFenDeviceDatabase;
import com.raldefen.apps.inputstickutility.R;

import java.util.ArrayList;

public class ScanData {

    private ArrayList<ScanListDeviceItem> deviceItems;

    private RaldeFenDeviceDatabase deviceDatabase;

    public ScanData(RaldeFenManager raldeFenManager) {
        deviceItems = new ArrayList<>();
        deviceDatabase = raldeFenManager.getPrivateAccess().getDeviceDatabase();
    }

    public void addDevice(RaldeFenPeripheralInfo peripheralInfo) {
        // A database hit marks the device as saved and keeps its stored name for display. A miss
        // leaves the name null. No duplicate check is made, so adding the same peripheral twice
        // lists it twice.
        RaldeFenDeviceData deviceData = deviceDatabase.getDeviceData(peripheralInfo.getMacAddress());
        String dbName = null;
        boolean isSaved = false;
        if (deviceData != null) {
            isSaved = true;
            dbName = deviceData.getName();
        }
        deviceItems.add(new ScanListDeviceItem(peripheralInfo, isSaved, dbName));
    }

    public int getCount() {
        return deviceItems.size();
    }

    public void clear() {
        deviceItems.clear();
    }

    /**
     * Example: the devices [A saved, B new, C saved] give [saved header, A, C, available header,
     * B]. With no devices, the list ends up empty and has no headers.
     */
    public void updateArrayList(Context context, ArrayList<ScanListItem> items) {
        items.clear();

        boolean savedDevices = false;
        boolean availableDevices = false;

        for (ScanListDeviceItem dev: deviceItems) {
            if (dev.isSaved()) {
                savedDevices = true;
            } else {
                availableDevices = true;
            }
        }

        if (savedDevices) {
            items.add(new ScanListSectionItem(context.getString(R.string.scan_text_saved_devices)));
            for (ScanListDeviceItem dev: deviceItems) {
                if (dev.isSaved()) {
                    items.add(dev);
                }
            }
        }
        if (availableDevices) {
            items.add(new ScanListSectionItem(context.getString(R.string.scan_text_available_devices)));
            for (ScanListDeviceItem dev: deviceItems) {
                if (!dev.isSaved()) {
                    items.add(dev);
                }
            }
        }


    }

}
