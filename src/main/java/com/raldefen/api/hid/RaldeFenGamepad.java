package com.raldefen.api.hid;

import com.raldefen.api.RaldeFenManager;

public class RaldeFenGamepad {

    public RaldeFenGamepad(RaldeFenManager manager) {
    }

}
