package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

public class RaldeFenTouchScreen {

    public RaldeFenTouchScreen(RaldeFenManager manager) {
    }

    public void sendCustomReport(boolean tipSwitch, boolean inRange, int x, int y, boolean flush) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void click(int x, int y, int clicks) {
        throw new UnsupportedOperationException("not written yet");
    }

}
