package com.raldefen.api.database;

import com.raldefen.api.connection.packet.FirmwareInfo;

public class RaldeFenDeviceData {

    public RaldeFenDeviceData(String name, String mac, int hardwareType) {
    }

    public RaldeFenDeviceData(String name, String mac, int modeBitmap, int firmwareVersion, byte[] key, String plainText, int keyAvailable, String pairingPin) {
    }

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMacAddress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBluetoothDevice() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBluetoothLE() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getHardwareType() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getFirmwareVersion() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getFirmwareVersionString() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateDeviceInfo(FirmwareInfo info) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean supportsBTConfig() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean supportsUSBConfig() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean supportsKeygen() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean supportsHMAC() {
        throw new UnsupportedOperationException("not written yet");
    }

    public byte[] getKey() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setKey(byte[] key, String plainText) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPlainText() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setPlainText(String plainText) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getPasswordProtectionStatus() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setPasswordProtectionStatus(int status) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setPIN(String pin) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isDefaultDevice() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void postponeFirmwareUpdateReminder(int seconds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void disableFirmwareUpdateReminder() {
        throw new UnsupportedOperationException("not written yet");
    }

}
