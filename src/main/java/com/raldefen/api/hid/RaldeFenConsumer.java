package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

/**
 * Consumer control (media keys) on the consumer interface: report id HID_REPORT_ID_CONSUMER, then
 * the 16-bit usage, LSB first.
 */
public class RaldeFenConsumer {

    private final RaldeFenManager mManager;

    public RaldeFenConsumer(RaldeFenManager manager) {
        mManager = manager;
    }

    /**
     * Presses and releases the usage (e.g. 0xE9 volume up, 0xCD play/pause).
     */
    public void consumerAction(int usage) {
        HIDBuffersManager buffers = mManager.getBuffersManager();
        byte[] press = {RaldeFenManager.HID_REPORT_ID_CONSUMER, (byte) usage, (byte) (usage >> 8)};
        byte[] release = {RaldeFenManager.HID_REPORT_ID_CONSUMER, 0, 0};
        buffers.addReport(RaldeFenManager.HID_INTERFACE_CONSUMER, press, false);
        buffers.addReport(RaldeFenManager.HID_INTERFACE_CONSUMER, release, true);
    }

}
