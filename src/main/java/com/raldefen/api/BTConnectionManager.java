package com.raldefen.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.init.InitManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection of the older API, made through the RaldeFenManager singleton, whose
 * FirmwareManager it is while it is connected. RaldeFenManager's local broadcasts, on the main
 * thread and in order, bring the states and the packets: the states go to the state listeners in
 * the older terms (see RaldeFenStateListener), the start of initialization to the InitManager,
 * and each packet, raw, to the InitManager and then to the data listeners. The InitManager's
 * result makes the connection ready or ends it with its error code.
 */
public class BTConnectionManager implements FirmwareManager, InitManager.InitManagerListener {

    private final InitManager mInitManager;
    private final RaldeFenManager mManager;
    private final LocalBroadcastManager mBroadcastManager;
    private final String mMac;
    private final boolean mBluetoothLE;
    private final List<RaldeFenStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<RaldeFenDataListener> mDataListeners = new CopyOnWriteArrayList<>();
    private FirmwareManager mPreviousFirmwareManager;
    private int mState;
    private int mErrorCode;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mManager.getPrivateAccess().getFirmwareManager() != BTConnectionManager.this) {
                return; //another connection's
            }
            if (RaldeFenManager.ACTION_PACKET_RECEIVED.equals(intent.getAction())) {
                RxPacket packet = intent.getParcelableExtra(RaldeFenManager.EXTRA_RX_PACKET);
                byte[] data = packet.getRawData();
                mInitManager.onData(data);
                for (RaldeFenDataListener listener : mDataListeners) {
                    listener.onRaldeFenData(data);
                }
                return;
            }
            int state = intent.getIntExtra(RaldeFenManager.EXTRA_CONNECTION_STATE, 0);
            int oldState = getOldState(state);
            if (oldState != mState) {
                if (state == RaldeFenManager.STATE_INITIALIZING) {
                    mInitManager.onConnected();
                }
                int errorCode = intent.getIntExtra(RaldeFenManager.EXTRA_ERROR_CODE, 0);
                if ((oldState == 0) && (errorCode != 0)) {
                    mErrorCode = errorCode;
                    setState(1);
                }
                setState(oldState);
            }
        }
    };

    /**
     * The key is the InitManager's (the callers give it the same one), so it is not kept here.
     */
    public BTConnectionManager(InitManager initManager, Application app, String mac, byte[] key, boolean bluetoothLE) {
        mInitManager = initManager;
        mManager = RaldeFenManager.getInstance(app);
        mBroadcastManager = LocalBroadcastManager.getInstance(app);
        mMac = mac;
        mBluetoothLE = bluetoothLE;
        initManager.setConnection(this);
    }

    /**
     * The older state for a RaldeFenManager state: 0 disconnected, 2 connecting, 4 ready and 3 for
     * the states between (initializing, USB host not ready or suspended).
     */
    public static int getOldState(int state) {
        switch (state) {
            case RaldeFenManager.STATE_DISCONNECTED:
                return 0;
            case RaldeFenManager.STATE_CONNECTING:
                return 2;
            case RaldeFenManager.STATE_READY:
                return 4;
            default:
                return 3;
        }
    }

    private void setState(int state) {
        mState = state;
        for (RaldeFenStateListener listener : mStateListeners) {
            listener.onStateChanged(state);
        }
    }

    public void addStateListener(RaldeFenStateListener listener) {
        mStateListeners.add(listener);
    }

    public void removeStateListener(RaldeFenStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void addDataListener(RaldeFenDataListener listener) {
        mDataListeners.add(listener);
    }

    public void removeDataListener(RaldeFenDataListener listener) {
        mDataListeners.remove(listener);
    }

    /**
     * RaldeFenManager's link has no reflection and no silent enabling of Bluetooth, so those two
     * arguments are not used. The timeout is in milliseconds.
     */
    public void connect(boolean reflection, int timeout, boolean silentEnable) {
        IntentFilter filter = new IntentFilter(RaldeFenManager.ACTION_CONNECTION_STATE_UPDATE);
        filter.addAction(RaldeFenManager.ACTION_PACKET_RECEIVED);
        mBroadcastManager.registerReceiver(mReceiver, filter);
        mPreviousFirmwareManager = mManager.getPrivateAccess().getFirmwareManager();
        mManager.getPrivateAccess().setFirmwareManager(this);
        mManager.setConnectionOptions(timeout, 0);
        mManager.connect(mMac, mBluetoothLE);
    }

    /**
     * Ends this connection, with no further callbacks, and gives the firmware manager back.
     */
    public void disconnect() {
        mBroadcastManager.unregisterReceiver(mReceiver);
        if (mManager.getPrivateAccess().getFirmwareManager() == this) {
            mManager.disconnect();
            mManager.getPrivateAccess().setFirmwareManager(mPreviousFirmwareManager);
        }
    }

    public void sendPacket(Packet packet) {
        mManager.sendPacket(packet);
    }

    public int getState() {
        return mState;
    }

    public boolean isReady() {
        return mState == 4;
    }

    /**
     * The code of the last error (state 1).
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public void onInitReady() {
        mManager.getPrivateAccess().setConnectionState(RaldeFenManager.STATE_READY);
    }

    @Override
    public void onInitFailure(int errorCode) {
        mManager.getPrivateAccess().disconnect(errorCode);
    }

    /**
     * The InitManager starts when the INITIALIZING state is broadcast, on the main thread, where
     * it makes its Handler.
     */
    @Override
    public void startInitialization() {
    }

    @Override
    public void reset() {
        mInitManager.onDisconnected();
    }

    /**
     * Packets come through the PACKET_RECEIVED broadcast, on the main thread.
     */
    @Override
    public void processPacket(RxPacket packet) {
    }

    /**
     * The older screens set passwords with their own packets.
     */
    @Override
    public void updateDevicePassword(String password, boolean keepPlainText) {
    }
}
