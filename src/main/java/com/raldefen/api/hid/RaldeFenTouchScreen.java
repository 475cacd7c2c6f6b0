package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

/**
 * The touch screen on the consumer interface: report id HID_REPORT_ID_TOUCH_SCREEN, flags (1 tip
 * switch, 2 in range), x and y (unsigned 16-bit, LSB first).
 */
public class RaldeFenTouchScreen {

    private static final byte FLAG_TIP_SWITCH = 0x01;
    private static final byte FLAG_IN_RANGE = 0x02;

    private final RaldeFenManager mManager;

    public RaldeFenTouchScreen(RaldeFenManager manager) {
        mManager = manager;
    }

    public void sendCustomReport(boolean tipSwitch, boolean inRange, int x, int y, boolean flush) {
        byte flags = (byte) ((tipSwitch ? FLAG_TIP_SWITCH : 0) | (inRange ? FLAG_IN_RANGE : 0));
        byte[] report = {RaldeFenManager.HID_REPORT_ID_TOUCH_SCREEN, flags, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)};
        mManager.getBuffersManager().addReport(RaldeFenManager.HID_INTERFACE_CONSUMER, report, flush);
    }

    /**
     * Touches (x, y) the given number of times, then leaves the range.
     */
    public void click(int x, int y, int clicks) {
        for (int i = 0; i < clicks; i++) {
            sendCustomReport(true, true, x, y, false);
            sendCustomReport(false, true, x, y, false);
        }
        sendCustomReport(false, false, x, y, true);
    }

}
