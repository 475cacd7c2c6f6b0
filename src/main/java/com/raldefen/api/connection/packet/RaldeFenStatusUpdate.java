package com.raldefen.api.connection.packet;

import com.raldefen.api.RaldeFenManager;

/**
 * The status packet, command 47. Data: [0] USB state, [1] keyboard LEDs, [2] [3] [4] free report
 * slots of the keyboard, mouse and consumer interfaces.
 */
public class RaldeFenStatusUpdate {

    private final byte[] data;

    public RaldeFenStatusUpdate(RxPacket packet) {
        byte[] received = packet.getData();
        data = new byte[5];
        System.arraycopy(received, 0, data, 0, Math.min(received.length, data.length));
    }

    public int getUSBState() {
        return data[0];
    }

    public byte getKeyboardLEDs() {
        return data[1];
    }

    /**
     * Free report slots of the given interface (RaldeFenManager.HID_INTERFACE_*).
     */
    public int getFreeSlots(int hidInterface) {
        switch (hidInterface) {
            case RaldeFenManager.HID_INTERFACE_KEYBOARD:
                return data[2] & 0xFF;
            case RaldeFenManager.HID_INTERFACE_MOUSE:
                return data[3] & 0xFF;
            default:
                return data[4] & 0xFF;
        }
    }
}
