package com.raldefen.api;

import com.raldefen.api.connection.packet.RaldeFenStatusUpdate;
import com.raldefen.api.connection.packet.RxPacket;

/**
 * The USB host's keyboard LEDs, from the device's status packet (command 47, raw bytes).
 */
public class HIDInfo {

    private byte mLEDs;

    public void update(byte[] data) {
        mLEDs = new RaldeFenStatusUpdate(new RxPacket(data)).getKeyboardLEDs();
    }

    public boolean getNumLock() {
        return (mLEDs & 0x01) != 0;
    }

    public boolean getCapsLock() {
        return (mLEDs & 0x02) != 0;
    }

    public boolean getScrollLock() {
        return (mLEDs & 0x04) != 0;
    }
}
