/*
 * Runs one Bluetooth device search at a time, either a BLE scan or classic discovery, and collects
 * each device found into a list, skipping repeats by MAC address. startScan always begins by
 * calling stopScan and clearing the list. stopScan is the one teardown path, reached from callers,
 * from the timeout runnable and from the discovery-finished broadcast. mLeScanner being non-null
 * marks a running BLE scan and mDiscovering a running discovery; both are cleared there. LE
 * results are handed to the main-thread handler before they touch the list.
 */
package com.raldefen.api.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.RaldeFenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds devices: a BLE scan, which stops itself after SCAN_TIMEOUT (ACTION_SCAN_TIMEDOUT), or
 * classic discovery, which ends by itself. Reports through local broadcasts: ACTION_SCAN_STARTED,
 * ACTION_SCAN_UPDATED for each new device (getDiscoveredPeripherals holds them all) and
 * ACTION_SCAN_FINISHED once the scan has stopped.
 */
public class DeviceScanner {

    private static final int SCAN_TIMEOUT = 15000;

    private final Context mCtx;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<RaldeFenPeripheralInfo> mPeripherals = new ArrayList<>();

    private BluetoothLeScanner mLeScanner;
    private boolean mDiscovering;

    public DeviceScanner(Context context) {
        mCtx = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void startScan(boolean bluetoothLE) {
        // Tears down any earlier scan first, so its timeout, callback or receiver cannot leak into
        // the new one; that also sends ACTION_SCAN_FINISHED if one was running.
        stopScan();
        mPeripherals.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, nothing is broadcast at all, not even
        // ACTION_SCAN_STARTED, and the list stays empty.
        if ((adapter == null) || !adapter.isEnabled()) {
            return;
        }
        sendBroadcast(RaldeFenManager.ACTION_SCAN_STARTED);
        if (bluetoothLE) {
            mLeScanner = adapter.getBluetoothLeScanner();
            // The timeout is posted before the scan starts and is removed by stopScan, so an early
            // stop cancels it.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    sendBroadcast(RaldeFenManager.ACTION_SCAN_TIMEDOUT);
                    stopScan();
                }
            }, SCAN_TIMEOUT);
            mLeScanner.startScan(mScanCallback);
        } else {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mCtx.registerReceiver(mDiscoveryReceiver, filter);
            mDiscovering = true;
            adapter.startDiscovery();
        }
    }

    public void stopScan() {
        // The null token removes every pending runnable on this handler: the timeout and any LE
        // results not yet handled.
        mHandler.removeCallbacksAndMessages(null);
        if (mLeScanner != null) {
            mLeScanner.stopScan(mScanCallback);
            mLeScanner = null;
            sendBroadcast(RaldeFenManager.ACTION_SCAN_FINISHED);
        }
        // The flag makes sure the receiver is unregistered only once; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mDiscovering) {
            mDiscovering = false;
            mCtx.unregisterReceiver(mDiscoveryReceiver);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            sendBroadcast(RaldeFenManager.ACTION_SCAN_FINISHED);
        }
    }

    public List<RaldeFenPeripheralInfo> getDiscoveredPeripherals() {
        // Returns a copy, so callers get a snapshot and cannot change the scanner's list.
        return new ArrayList<>(mPeripherals);
    }

    private void found(BluetoothDevice device, String name, boolean bluetoothLE) {
        // Linear search by MAC address, where the first report wins. If a device is first seen
        // with a null name and later with a name, the entry keeps null and no update is broadcast.
        for (RaldeFenPeripheralInfo info : mPeripherals) {
            if (info.getMacAddress().equals(device.getAddress())) {
                return;
            }
        }
        mPeripherals.add(new RaldeFenPeripheralInfo(name, device.getAddress(), bluetoothLE));
        sendBroadcast(RaldeFenManager.ACTION_SCAN_UPDATED);
    }

    private void sendBroadcast(String action) {
        mLocalBroadcastManager.sendBroadcast(new Intent(action));
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                public void run() {
                    // Drops results that were already queued when stopScan cleared mLeScanner.
                    if (mLeScanner != null) {
                        // Prefers the name from the advertisement and falls back to the device's
                        // cached name; both may be null.
                        String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
                        found(result.getDevice(), (name != null) ? name : result.getDevice().getName(), true);
                    }
                }
            });
        }
    };

    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                found(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME), device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
            } else {
                // Only ACTION_DISCOVERY_FINISHED can reach this branch, given the filter; stopScan
                // then unregisters this receiver and broadcasts ACTION_SCAN_FINISHED.
                stopScan();
            }
        }
    };
}
