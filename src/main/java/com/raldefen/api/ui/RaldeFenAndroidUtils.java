/*
 * Stateless static helpers that an activity calls before it uses Bluetooth. Each check answers
 * from the running API level and the current grant state. Each request only starts a system
 * dialog, whose answer arrives later through the activity's permission callback with one of the
 * two request codes. A caller therefore learns the outcome from that callback or by checking
 * again.
 */
package com.raldefen.api.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission and setting checks and requests. The request codes are those that
 * RaldeFenUI.onRequestPermissionsResult tells apart.
 */
public class RaldeFenAndroidUtils {

    private static final int REQUEST_PERMISSION_LOCATION = 9003;
    private static final int REQUEST_PERMISSION_BLUETOOTH = 9004;

    /**
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN on API 31+; granted at install time below.
     */
    public static boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return isGranted(context, Manifest.permission.BLUETOOTH_CONNECT) && isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    public static void requestBluetoothPermission(Activity activity) {
        // Below API 31 nothing is requested, which matches hasBluetoothPermission returning true
        // there; no permission callback follows in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_PERMISSION_BLUETOOTH);
        }
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists from API 28. Older versions count location as
        // on when either the GPS provider or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Opens the system's location settings.
     */
    public static void enableLocation(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean hasOverlayPermission(Context context) {
        // Before API 23, drawing overlays needed no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
