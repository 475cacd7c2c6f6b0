package com.raldefen.api.basic;

import com.raldefen.api.RaldeFenManager;

/**
 * The older API's keyboard: RaldeFenManager's keyboard interface, through RaldeFenHID.
 */
public class RaldeFenKeyboard {

    /**
     * One report (modifiers, up to six keys held down), sent at once.
     */
    public static void customReport(byte modifier, byte key1, byte key2, byte key3, byte key4, byte key5, byte key6) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            byte[] report = {modifier, 0, key1, key2, key3, key4, key5, key6};
            manager.getBuffersManager().addReport(RaldeFenManager.HID_INTERFACE_KEYBOARD, report, true);
        }
    }

    public static void pressAndRelease(byte modifier, byte key, int typingSpeed) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenKeyboard().pressAndRelease(modifier, key, typingSpeed, true);
        }
    }
}
