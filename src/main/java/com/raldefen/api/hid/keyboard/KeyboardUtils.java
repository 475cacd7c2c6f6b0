package com.raldefen.api.hid.keyboard;

import java.util.List;

public class KeyboardUtils {

    public static List<String> getKeyboardLayoutCodes() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String> getKeyboardLayoutFullNames() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static KeyboardLayout getKeyboardLayout(String code) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String[]> getKeyLabelsLUT(KeyboardLayout layout) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getLabel(List<String[]> lut, byte key, byte modifiers) {
        throw new UnsupportedOperationException("not written yet");
    }

}
