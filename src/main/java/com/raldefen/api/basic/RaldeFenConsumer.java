package com.raldefen.api.basic;

import com.raldefen.api.RaldeFenManager;

/**
 * The older API's consumer control (media keys): RaldeFenManager's, through RaldeFenHID.
 */
public class RaldeFenConsumer {

    public static void consumerAction(int action) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenConsumer().consumerAction(action);
        }
    }
}
