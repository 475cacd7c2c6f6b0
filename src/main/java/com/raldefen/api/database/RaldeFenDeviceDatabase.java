package com.raldefen.api.database;

import android.content.Context;
import java.util.List;

public class RaldeFenDeviceDatabase {

    public RaldeFenDeviceDatabase(Context context) {
    }

    public int getCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<RaldeFenDeviceData> getDevices() {
        throw new UnsupportedOperationException("not written yet");
    }

    public RaldeFenDeviceData getDeviceData(int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public RaldeFenDeviceData getDeviceData(String mac) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addDeviceData(RaldeFenDeviceData device) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNextAvailableName(String prefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean canUseName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public RaldeFenDeviceData getDefaultDevice() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDefaultDevice(RaldeFenDeviceData device) {
        throw new UnsupportedOperationException("not written yet");
    }

}
