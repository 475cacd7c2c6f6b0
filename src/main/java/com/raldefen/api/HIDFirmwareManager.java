package com.raldefen.api;

import com.raldefen.api.connection.packet.RxPacket;

public class HIDFirmwareManager implements FirmwareManager {

    public HIDFirmwareManager(RaldeFenManager manager) {
    }

    public void setRebootOnDisconnect(boolean rebootOnDisconnect) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void startInitialization() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void processPacket(RxPacket packet) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void updateDevicePassword(String password, boolean keepPlainText) {
        throw new UnsupportedOperationException("not written yet");
    }

}
