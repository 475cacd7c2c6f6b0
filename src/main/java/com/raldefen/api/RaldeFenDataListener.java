package com.raldefen.api;

/**
 * Each packet from the device, raw: [0] cmd, [1] response code, then the data (RxPacket.getRawData).
 */
public interface RaldeFenDataListener {

    void onRaldeFenData(byte[] data);
}
