package com.raldefen.api;

/**
 * Buffers of a HID interface (RaldeFenManager.HID_INTERFACE_*) that became empty.
 */
public interface OnEmptyBufferListener {

    void onLocalBufferEmpty(int interfaceId);

    void onRemoteBufferEmpty(int interfaceId);
}
