package com.raldefen.api.basic;

import com.raldefen.api.RaldeFenManager;

/**
 * The older API's touch screen: RaldeFenManager's, through RaldeFenHID. Note the older order of
 * click's arguments: the number of clicks first.
 */
public class RaldeFenTouchScreen {

    public static void customTouchPointerReport(boolean tipSwitch, boolean inRange, int x, int y) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenTouchScreen().sendCustomReport(tipSwitch, inRange, x, y, true);
        }
    }

    public static void click(int n, int x, int y) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenTouchScreen().click(x, y, n);
        }
    }
}
