package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

public class RaldeFenConsumer {

    public RaldeFenConsumer(RaldeFenManager manager) {
    }

    public void consumerAction(int usage) {
        throw new UnsupportedOperationException("not written yet");
    }

}
