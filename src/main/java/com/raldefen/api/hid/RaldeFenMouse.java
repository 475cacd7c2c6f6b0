package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

/**
 * The mouse interface: 4-byte reports (buttons, x, y, wheel; movement relative, signed), queued by
 * HIDBuffersManager like the keyboard's.
 */
public class RaldeFenMouse {

    private final RaldeFenManager mManager;

    public RaldeFenMouse(RaldeFenManager manager) {
        mManager = manager;
    }

    public void sendCustomReport(byte buttons, byte x, byte y, byte wheel, boolean flush) {
        byte[] report = {buttons, x, y, wheel};
        mManager.getBuffersManager().addReport(RaldeFenManager.HID_INTERFACE_MOUSE, report, flush);
    }

    /**
     * Presses and releases the buttons (1 left, 2 right, 4 middle) the given number of times.
     */
    public void click(byte buttons, int clicks) {
        for (int i = 0; i < clicks; i++) {
            sendCustomReport(buttons, (byte) 0, (byte) 0, (byte) 0, false);
            sendCustomReport((byte) 0, (byte) 0, (byte) 0, (byte) 0, i == clicks - 1);
        }
    }

}
