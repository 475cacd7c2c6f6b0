package com.raldefen.api.connection;

import android.content.Context;
import java.util.List;

public class DeviceScanner {

    public DeviceScanner(Context context) {
    }

    public void startScan(boolean bluetoothLE) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void stopScan() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<RaldeFenPeripheralInfo> getDiscoveredPeripherals() {
        throw new UnsupportedOperationException("not written yet");
    }

}
