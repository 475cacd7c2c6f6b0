package com.raldefen.api.ui;

import android.app.Activity;
import android.content.Context;

public class RaldeFenAndroidUtils {

    public static boolean hasBluetoothPermission(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void requestBluetoothPermission(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasLocationPermission(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void requestLocationPermission(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLocationEnabled(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void enableBluetooth() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void enableLocation(Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasOverlayPermission(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

}
