/*
 * Runs the handshake for a newly picked device. startInitialization sends a command-1 packet that
 * requires a response and arms a five-second timer. A command-1 reply while initializing adds the
 * device to the database, cancels the timer and sets the state to READY. If no reply comes, the
 * timer disconnects with code 769, which DeviceDiscoveryActivity handles. reset clears the flag
 * and the timer, and command-47 packets update the USB state at any time.
 */
package com.raldefen.apps.inputstickutility;

import android.os.Handler;

import com.raldefen.api.FirmwareManager;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;

public class DeviceVerificationFirmwareManager implements FirmwareManager {

    private static final int FW_INIT_TIMEOUT_PERIOD = 5000;


    private RaldeFenManager manager;
    private Handler handler;
    private boolean initializing;

    public DeviceVerificationFirmwareManager(RaldeFenManager manager) {
        this.manager = manager;
        handler = new Handler();
    }

    @Override
    public void startInitialization() {
        // initializing is set before sending, so a fast reply is already accepted.
        initializing = true;
        startInitTimeoutTimer();

        TxPacket packet = new TxPacket((byte) 1, (byte) 0);
        packet.setRequiresReponse(true);
        manager.sendPacket(packet);
    }

    @Override
    public void reset() {
        initializing = false;
        invalidateInitTimeoutTimer();
    }

    @Override
    public void processPacket(RxPacket packet) {
        if (packet != null) {
            if (packet.getCmd() == 47) { //status update: the screen that takes the link over reads it
                manager.getPrivateAccess().setUSBState(packet.getData()[0]);
            }
            // Outside initialization, command-1 packets are ignored, so a reply that arrives after
            // reset cannot set READY.
            if (initializing) {
                if (packet.getCmd() == 1) {
                    manager.getPrivateAccess().addConectedDeviceToDatabase();
                    invalidateInitTimeoutTimer();
                    manager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
                }
            }
        }
    }

    //timeout
    private void startInitTimeoutTimer() {
        // Re-arming cancels any earlier timer, so repeated starts leave one timeout counted from
        // the last start.
        invalidateInitTimeoutTimer(); //clear previous, if any
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.getPrivateAccess().disconnect(769);
            }
        }, FW_INIT_TIMEOUT_PERIOD);
    }

    private void invalidateInitTimeoutTimer() {
        // Clears every task on this object's own Handler; the timeout is the only task ever posted
        // there.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void updateDevicePassword(String newPassword, boolean savePasswordToDevice) {
    }
}
