package com.raldefen.api.hid.keyboard;


public class KeyboardLayout {

    public String getLayoutCode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLayoutFullName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getKeyboardType() {
        throw new UnsupportedOperationException("not written yet");
    }

}
