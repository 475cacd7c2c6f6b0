/*
 * Maps the manager's connection state to a string resource for display. Every state from
 * initializing through ready, including USB not ready and USB suspended, is shown as connected. A
 * value not listed gets the invalid-value string.
 */
package com.raldefen.apps.inputstickutility.utils;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.apps.inputstickutility.R;

public class BluetoothHelper {

    public static int getBluetoothConnectionStateResId(RaldeFenManager raldeFenManager) {
        int state = raldeFenManager.getConnectionState();
        switch (state) {
            case RaldeFenManager.STATE_CONNECTING:
                return R.string.state_bluetooth_connecting;
            case RaldeFenManager.STATE_INITIALIZING:
            case RaldeFenManager.STATE_USB_NOT_READY:
            case RaldeFenManager.STATE_USB_SUSPENDED:
            case RaldeFenManager.STATE_READY:
                return R.string.state_bluetooth_connected;
            case RaldeFenManager.STATE_DISCONNECTED:
                return R.string.state_bluetooth_disconnected;
            default:
                return R.string.state_invalid_value;
        }
    }

}
