package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;

/**
 * The keyboard interface: 8-byte reports (modifiers, 0, six key codes), queued by
 * HIDBuffersManager. A trailing flush argument sends the queue at once; without it reports wait for
 * the next flushed one. The typing speed is a multiplier, 1 fastest: each report is repeated that
 * many times.
 */
public class RaldeFenKeyboard {

    private static final byte LED_CAPS_LOCK = 0x02;
    private static final byte MODIFIER_LEFT_SHIFT = 0x02;

    private final RaldeFenManager mManager;
    private byte mLEDs;

    public RaldeFenKeyboard(RaldeFenManager manager) {
        mManager = manager;
    }

    /**
     * The host's keyboard LEDs (1 Num Lock, 2 Caps Lock, 4 Scroll Lock), from its status updates.
     */
    public void setLEDs(byte leds) {
        mLEDs = leds;
    }

    /**
     * Types the text as a host set to the given layout reads it. Characters the layout lacks are
     * skipped. While the host has Caps Lock on, Shift is inverted on letter keys, so the text
     * comes out as given. The whole text is queued, then sent.
     */
    public void typeText(String text, KeyboardLayout layout, int typingSpeed) {
        boolean capsLock = (mLEDs & LED_CAPS_LOCK) != 0;
        int[] strokes = KeyboardUtils.getStrokes(text, layout);
        for (int i = 0; i < strokes.length; i++) {
            byte modifiers = (byte) (strokes[i] >> 8);
            byte key = (byte) strokes[i];
            if (capsLock && ((modifiers & ~MODIFIER_LEFT_SHIFT) == 0) && layout.isCapsLockKey(key)) {
                modifiers ^= MODIFIER_LEFT_SHIFT;
            }
            pressAndRelease(modifiers, key, typingSpeed, i == strokes.length - 1);
        }
    }

    public void pressAndRelease(byte modifiers, byte key) {
        pressAndRelease(modifiers, key, 1, true);
    }

    /**
     * The press report, then the release report, each typingSpeed times (at least once).
     */
    public void pressAndRelease(byte modifiers, byte key, int typingSpeed, boolean flush) {
        HIDBuffersManager buffers = mManager.getBuffersManager();
        byte[] press = getReport(modifiers, key);
        byte[] release = new byte[8];
        int repeat = Math.max(typingSpeed, 1);
        for (int i = 0; i < repeat; i++) {
            buffers.addReport(RaldeFenManager.HID_INTERFACE_KEYBOARD, press, false);
        }
        for (int i = 0; i < repeat; i++) {
            buffers.addReport(RaldeFenManager.HID_INTERFACE_KEYBOARD, release, flush && (i == repeat - 1));
        }
    }

    /**
     * One report: the modifiers and one key held down (0 for none).
     */
    public void sendCustomReport(byte modifiers, byte key, boolean flush) {
        mManager.getBuffersManager().addReport(RaldeFenManager.HID_INTERFACE_KEYBOARD, getReport(modifiers, key), flush);
    }

    private static byte[] getReport(byte modifiers, byte key) {
        byte[] report = new byte[8];
        report[0] = modifiers;
        report[2] = key;
        return report;
    }

}
