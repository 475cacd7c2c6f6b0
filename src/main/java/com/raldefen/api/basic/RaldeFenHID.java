/*
 * A static facade over the RaldeFenManager singleton. The first connect binds the manager and
 * registers one receiver for connection-state broadcasts. Each connect installs a fresh
 * HIDFirmwareManager, and the receiver compares against it by identity. Connection state and the
 * last error live in static fields shared by every caller. The keyboard, mouse, consumer and
 * touch-screen facades reach the manager only through getManager.
 */
package com.raldefen.api.basic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.HIDFirmwareManager;
import com.raldefen.api.Packet;
import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.RaldeFenStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The older API's HID connection: the RaldeFenManager singleton, connected to the most recently
 * used device with a HIDFirmwareManager. Its state goes to the listeners in the older terms (see
 * RaldeFenStateListener) while that firmware manager is the manager's. Before the first connect
 * there is no manager: reports and packets are dropped then, and the buffers count as empty.
 */
public class RaldeFenHID {

    /**
     * Passed to setConnectionOptions as the time in milliseconds an attempt may take.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    private static final List<RaldeFenStateListener> sStateListeners = new CopyOnWriteArrayList<>();
    private static RaldeFenManager sManager;
    private static HIDFirmwareManager sFirmwareManager;
    /**
     * The older state last handed to listeners. It starts at 0, the disconnected value, so a
     * DISCONNECTED broadcast that arrives before any other state reaches no listener.
     */
    private static int sState;
    /**
     * Written only just before state 1 is sent, and kept afterwards, so it can still be read after
     * the 0 that follows.
     */
    private static int sErrorCode;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is translated to the older numbering first. A change between two states
            // that share an older number, such as INITIALIZING to USB_SUSPENDED (both 3),
            // therefore reaches no listener.
            int state = BTConnectionManager.getOldState(intent.getIntExtra(RaldeFenManager.EXTRA_CONNECTION_STATE, 0));
            // sManager is never null here, because the receiver is registered only after it is
            // set. Broadcasts are ignored while another firmware manager, such as a
            // BTConnectionManager, is installed.
            if ((sManager.getPrivateAccess().getFirmwareManager() == sFirmwareManager) && (state != sState)) {
                int errorCode = intent.getIntExtra(RaldeFenManager.EXTRA_ERROR_CODE, 0);
                // A DISCONNECTED broadcast with a code c other than 0 reaches listeners as two
                // calls: first 1, with getErrorCode returning c, then 0.
                if ((state == 0) && (errorCode != 0)) {
                    sErrorCode = errorCode;
                    setState(1);
                }
                setState(state);
            }
        }
    };

    /**
     * sState is written before the listeners run, so a call to getState inside onStateChanged
     * already returns the new value.
     */
    private static void setState(int state) {
        sState = state;
        for (RaldeFenStateListener listener : sStateListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * The manager once connect has run, else null.
     */
    public static RaldeFenManager getManager() {
        return sManager;
    }

    /**
     * app is used only on the first call. Later calls reuse the same manager and receiver.
     */
    public static void connect(Application app) {
        if (sManager == null) {
            sManager = RaldeFenManager.getInstance(app);
            LocalBroadcastManager.getInstance(app).registerReceiver(sReceiver, new IntentFilter(RaldeFenManager.ACTION_CONNECTION_STATE_UPDATE));
        }
        // A new instance on each call. Since the receiver compares by identity, broadcasts are
        // counted only while this newest instance is the one installed.
        sFirmwareManager = new HIDFirmwareManager(sManager);
        sManager.getPrivateAccess().setFirmwareManager(sFirmwareManager);
        sManager.setConnectionOptions(CONNECTION_TIMEOUT, 0);
        // The state changes that follow arrive later, through sReceiver.
        sManager.connectToLastRaldeFen();
    }

    public static void disconnect() {
        // Does nothing while another firmware manager has taken the manager over, so a link opened
        // by a BTConnectionManager is not cut from here.
        if ((sManager != null) && (sManager.getPrivateAccess().getFirmwareManager() == sFirmwareManager)) {
            sManager.disconnect();
        }
    }

    public static void addStateListener(RaldeFenStateListener listener) {
        sStateListeners.add(listener);
    }

    public static void removeStateListener(RaldeFenStateListener listener) {
        sStateListeners.remove(listener);
    }

    public static int getState() {
        return sState;
    }

    /**
     * The code of the last error (state 1).
     */
    public static int getErrorCode() {
        return sErrorCode;
    }

    public static void sendPacket(Packet packet) {
        if (sManager != null) {
            sManager.sendPacket(packet);
        }
    }

    public static boolean isKeyboardLocalBufferEmpty() {
        return isLocalBufferEmpty(RaldeFenManager.HID_INTERFACE_KEYBOARD);
    }

    public static boolean isMouseLocalBufferEmpty() {
        return isLocalBufferEmpty(RaldeFenManager.HID_INTERFACE_MOUSE);
    }

    public static boolean isConsumerLocalBufferEmpty() {
        return isLocalBufferEmpty(RaldeFenManager.HID_INTERFACE_CONSUMER);
    }

    private static boolean isLocalBufferEmpty(int hidInterface) {
        return (sManager == null) || sManager.getBuffersManager().isLocalBufferEmpty(hidInterface);
    }

    /**
     * Clearing the keyboard buffer also empties the mouse and consumer queues, and the same holds
     * for the other two clear methods.
     */
    public static void clearKeyboardBuffer() {
        clearBuffers();
    }

    public static void clearMouseBuffer() {
        clearBuffers();
    }

    public static void clearConsumerBuffer() {
        clearBuffers();
    }

    /**
     * RaldeFenManager keeps the queues of all interfaces together and clears them together.
     */
    private static void clearBuffers() {
        if (sManager != null) {
            sManager.getBuffersManager().clearBuffers();
        }
    }
}
