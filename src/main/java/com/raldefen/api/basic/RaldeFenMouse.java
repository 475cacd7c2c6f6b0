/*
 * Static wrappers that pass mouse reports and clicks to RaldeFenManager's mouse interface. Before
 * RaldeFenHID.connect has run, getManager returns null and each call does nothing.
 */
package com.raldefen.api.basic;

import com.raldefen.api.RaldeFenManager;

/**
 * The older API's mouse: RaldeFenManager's mouse interface, through RaldeFenHID.
 */
public class RaldeFenMouse {

    public static void customReport(byte buttons, byte x, byte y, byte wheel) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenMouse().sendCustomReport(buttons, x, y, wheel, true);
        }
    }

    public static void click(byte buttons, int n) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenMouse().click(buttons, n);
        }
    }
}
