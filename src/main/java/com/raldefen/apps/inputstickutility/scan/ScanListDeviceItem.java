/*
 * A device row that holds the peripheral info, whether the device is in the device database, and
 * its stored name, which is null when not saved, as ScanData builds it. No setters exist, so all
 * three values stay as the constructor set them, and the row never counts as a section.
 */
package com.raldefen.apps.inputstickutility.scan;

import com.raldefen.api.connection.RaldeFenPeripheralInfo;

public class ScanListDeviceItem implements ScanListItem {

    private RaldeFenPeripheralInfo mPeripheralInfo;
    private boolean mIsSaved;
    private String mDbName;

    public ScanListDeviceItem(RaldeFenPeripheralInfo peripheralInfo, boolean isSaved, String dbName) {
        mPeripheralInfo = peripheralInfo;
        mIsSaved = isSaved;
        mDbName = dbName;
    }

    public RaldeFenPeripheralInfo getPeripheralInfo() {
        return mPeripheralInfo;
    }

    public boolean isSaved() {
        return mIsSaved;
    }

    public String getDbName() {
        return mDbName;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
