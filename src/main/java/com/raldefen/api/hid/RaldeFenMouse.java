package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

public class RaldeFenMouse {

    public RaldeFenMouse(RaldeFenManager manager) {
    }

    public void sendCustomReport(byte buttons, byte x, byte y, byte wheel, boolean flush) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void click(byte buttons, int clicks) {
        throw new UnsupportedOperationException("not written yet");
    }

}
