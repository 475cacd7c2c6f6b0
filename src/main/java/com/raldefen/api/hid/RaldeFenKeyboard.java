package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.hid.keyboard.KeyboardLayout;

public class RaldeFenKeyboard {

    public RaldeFenKeyboard(RaldeFenManager manager) {
    }

    public void setLEDs(byte leds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void typeText(String text, KeyboardLayout layout, int typingSpeed) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void pressAndRelease(byte modifiers, byte key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void pressAndRelease(byte modifiers, byte key, int typingSpeed, boolean flush) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendCustomReport(byte modifiers, byte key, boolean flush) {
        throw new UnsupportedOperationException("not written yet");
    }

}
