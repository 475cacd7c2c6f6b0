package com.raldefen.api.hid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.RaldeFenStatusUpdate;

public class HIDBuffersManager {

    public HIDBuffersManager(LocalBroadcastManager broadcastManager, RaldeFenManager manager) {
    }

    public void setup(int firmwareVersion) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateState(RaldeFenStatusUpdate statusUpdate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clearBuffers() {
        throw new UnsupportedOperationException("not written yet");
    }

}
