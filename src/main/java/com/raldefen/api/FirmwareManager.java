package com.raldefen.api;

import com.raldefen.api.connection.packet.RxPacket;

/**
 * Drives a connection from STATE_INITIALIZING to its working state. RaldeFenManager calls
 * startInitialization when the link is up (or at once when installed while ready), reset when the
 * link is gone, and processPacket with every packet the device sends.
 */
public interface FirmwareManager {

    void startInitialization();

    void reset();

    void processPacket(RxPacket packet);

    /**
     * A null password drops the stored key.
     */
    void updateDevicePassword(String password, boolean keepPlainText);
}
