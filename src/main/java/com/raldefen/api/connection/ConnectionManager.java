package com.raldefen.api.connection;

import android.content.Context;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.TxPacket;

public class ConnectionManager {

    public ConnectionManager(Context context, RaldeFenManager manager) {
    }

    public void setConnectionOptions(int connectionTimeout) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void connect(String mac, boolean bluetoothLE) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void disconnect() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMacAddress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getConnectedHardwareType() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBluetoothSupported() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBluetoothEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendPacket(TxPacket packet) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasDataPending() {
        throw new UnsupportedOperationException("not written yet");
    }

}
