package com.raldefen.api.connection;

/**
 * A device found by DeviceScanner.
 */
public class RaldeFenPeripheralInfo {

    private final String name;
    private final String macAddress;
    private final boolean bluetoothLE;

    RaldeFenPeripheralInfo(String name, String macAddress, boolean bluetoothLE) {
        this.name = name;
        this.macAddress = macAddress;
        this.bluetoothLE = bluetoothLE;
    }

    /**
     * May be null or empty when the device did not tell its name.
     */
    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isBluetoothLE() {
        return bluetoothLE;
    }
}
