package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

/**
 * The gamepad on the consumer interface (report id HID_REPORT_ID_GAMEPAD, 7 bytes). The manager
 * creates it; nothing sends gamepad reports yet.
 */
public class RaldeFenGamepad {

    public RaldeFenGamepad(RaldeFenManager manager) {
    }

}
