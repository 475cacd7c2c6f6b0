package com.raldefen.api.connection;


public class RaldeFenPeripheralInfo {

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMacAddress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBluetoothLE() {
        throw new UnsupportedOperationException("not written yet");
    }

}
